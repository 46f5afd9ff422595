/*
 * Shows two text fields filled from playerInfo. Their text is copied back into playerInfo only
 * when the title bar's done button is pressed; leaving any other way keeps the old values.
 */
package welviren.janggidosa;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the user's name and site in game.playerInfo. Option saves them on its done button and
 * restores them on back.
 */
public class UserInfo extends BaseActivity {

	EditText userNameField;
	EditText siteField;

	/**
	 * The id check means only the done view saves and closes.
	 */
	View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.done) {
				game.playerInfo.userName = userNameField.getText().toString();
				game.playerInfo.siteName = siteField.getText().toString();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no board view the screen closes at once, before any layout is set.
		if (game.boardView == null) {
			finish();
			return;
		}

		setContentView(R.layout.userinfo);
		game.setupTitleBar(this, doneListener, R.string.gibo_user_info, -1, R.string.done);

		userNameField = (EditText) findViewById(R.id.username);
		userNameField.setText(game.playerInfo.userName);
		siteField = (EditText) findViewById(R.id.site);
		siteField.setText(game.playerInfo.siteName);
	}
}
