/*
 * Opens the settings from a launched PlayActivity, clicks row 21 to open UserInfo, and edits the
 * user's name and site there. UserInfo's done writes both into dosa.playerInfo. Closing the
 * settings then makes the name cho's player name and stores both under UserName and Site in the
 * Dosa preferences.
 */
package welviren.janggidosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static welviren.janggidosa.AppSupport.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user row of the settings opens UserInfo, which edits the user's name and site. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void userRowEditsNameAndSite() {
        Dosa dosa = dosa();
        Option option = OptionTest.openOption(launched(Robolectric.buildActivity(PlayActivity.class)));
        OptionTest.row(option, 21).performClick();
        UserInfo info = next(option, UserInfo.class).get();
        EditText name = info.findViewById(R.id.username);
        EditText site = info.findViewById(R.id.site);
        // Before any edit both boxes show the unknown text.
        assertEquals(info.getString(R.string.unknown), name.getText().toString());
        assertEquals(info.getString(R.string.unknown), site.getText().toString());
        name.setText("Kim");
        site.setText("Seoul");
        info.findViewById(R.id.done).performClick();
        assertTrue(info.isFinishing());
        assertEquals("Kim", dosa.playerInfo.userName);
        assertEquals("Seoul", dosa.playerInfo.siteName);

        // Only when the settings close does the name reach cho's player and the preferences;
        // UserInfo's done alone fills playerInfo.
        option.findViewById(R.id.done).performClick();
        // the user plays cho
        assertEquals("Kim", dosa.choPlayerName);
        SharedPreferences prefs = dosa.getSharedPreferences("Dosa", Context.MODE_PRIVATE);
        assertEquals("Kim", prefs.getString("UserName", null));
        assertEquals("Seoul", prefs.getString("Site", null));
    }
}
