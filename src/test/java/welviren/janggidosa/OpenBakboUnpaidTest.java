/*
 * Without a purchase the session stays inactive, and both a .pan of two positions bound for the
 * position list and a .pan of one position bound for the board finish at once with the
 * demo_nobakbo_open toast.
 */
package welviren.janggidosa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** The demo version refuses to open .pan files, from the position list and on the board. */
@RunWith(RobolectricTestRunner.class)
public class OpenBakboUnpaidTest {
    @Test
    public void positionsRefused() throws Exception {
        PlayActivity play = play();
        assertFalse(dosa().isSessionActive);
        write(file("p.pan"), PAN + " 초\r\n" + PAN + " 한\r\n");
        write(file("one.pan"), PAN + " 초\r\n");
        String refused = dosa().getString(R.string.demo_nobakbo_open);
        OpenFileActivity open = fileList(play).get();
        tap(open, open.fileNames.indexOf("p.pan"));
        assertTrue(started(open, OpenBakboActivity.class).get().isFinishing());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Cleared so the second assertion cannot pass on the toast from the first file.
        ShadowToast.reset();
        tap(open, open.fileNames.indexOf("one.pan"));
        assertTrue(started(open, BakboActivity.class).get().isFinishing());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
    }
}
