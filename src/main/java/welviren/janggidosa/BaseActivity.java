/*
 * Base activity: stores the Dosa application in onCreate and registers itself with it on every
 * resume.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    protected Dosa game;
    protected Dosa dosa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // game and dosa hold the same object.
        game = dosa = (Dosa) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.setActivity(this);
    }
}
