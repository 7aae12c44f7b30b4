/*
 * Builds the user menu: an icon shows online or offline by ProjectHttpClient.getMode(), and four
 * buttons each start their screen and close the menu, so the menu does not stay beneath them. Back
 * goes to MainActivity with the MAIN_BACK extra and closes the menu instead of just leaving it.
 * onStart and onStop report the screen to EasyTracker in pairs.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import pl.zalvidex.cloudcard.card.ContactActivity;
import pl.zalvidex.cloudcard.card.ProposalActivity;
import pl.zalvidex.cloudcard.card.SendActivity;
import pl.zalvidex.cloudcard.creator.CreatorActivity;
import pl.zalvidex.cloudcard.model.ProjectHttpClient;

/**
 * The user's menu: my cards, the creator, proposals and contacts, with the online/offline state.
 */
public class UserActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		ImageView online = (ImageView) findViewById(R.id.online);
		// The mode is read once here, so a later switch shows only when the menu is built again.
		online.setImageResource(ProjectHttpClient.getMode() ? R.drawable.online : R.drawable.offline);

		open(R.id.SendButton, SendActivity.class);
		open(R.id.CreatorButton, CreatorActivity.class);
		open(R.id.ProposalButton, ProposalActivity.class);
		open(R.id.ContactButton, ContactActivity.class);
	}

	/**
	 * A click also finishes the menu, so a screen that wants to return here must start
	 * UserActivity again, as SendActivity's back button does.
	 */
	private void open(int buttonId, final Class<? extends Activity> screen) {
		Button button = (Button) findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, screen));
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		Intent start = new Intent(this, MainActivity.class);
		start.putExtra("MAIN_BACK", true);
		startActivity(start);
		finish();
	}
}
