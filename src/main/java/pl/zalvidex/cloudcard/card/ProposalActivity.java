/*
 * Screen that shows the cards of one table in a ViewPager and keeps them in step with a server.
 * onCreate shows a loader and, when ProjectHttpClient.getMode() is true and the NOSYNCHRONIZE
 * extra is not set, starts a ServerSynchronization task; otherwise it calls
 * serverSynchronizationFinish directly. That method builds the pager through process and, under
 * the same condition, starts a ServerMedia download whose finish refreshes the pager. The ICard
 * callbacks swap in the loader or show dialogs, and tableName, fragmentClass, viewId and
 * cardViewId decide what process builds.
 */
package pl.zalvidex.cloudcard.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import pl.zalvidex.cloudcard.MainActivity;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.ProjectHttpClient;
import pl.zalvidex.cloudcard.model.Synchronization;

public class ProposalActivity extends FragmentActivity implements ICard {
	private ViewPager pager;
	public CardView cardView;
	public ImageView loader;
	private String iduser;

	private ServerSynchronization serverSynchronization;
	/**
	 * Passed to ServerSynchronization to choose what it synchronizes.
	 */
	public String synchronizationType = Synchronization.ALL;
	public String tableName = Db.T_PROPOSAL_CARD;
	public Class fragmentClass = ProposalFragment.class;
	public Integer viewId = R.layout.activity_proposal;
	public Integer cardViewId = R.layout.card_proposal;
	public Boolean activeFlag = true;
	public Boolean switchFlag = true;
	private ServerMedia serverMedia;
	/**
	 * Set to false by a true NOSYNCHRONIZE extra; together with getMode() it decides whether the
	 * background tasks start and whether they are cancelled.
	 */
	private Boolean flagSynchronize = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A restored instance is not rebuilt, nor are its fragments; the user is sent back to
		// MainActivity instead.
		if (savedInstanceState != null) {
			super.onCreate(null);
			Intent user = new Intent(this, MainActivity.class);
			this.startActivity(user);
			this.finish();
		} else {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.loader);
			this.loader = (ImageView) findViewById(R.id.loader);

			final SharedPreferences authorization = getSharedPreferences(
					"AUTHORIZATION", Context.MODE_PRIVATE);

			// A missing USER_ID reads as an empty string, which is still passed on as the user id.
			this.iduser = authorization.getString("USER_ID", "");
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().getBoolean("NOSYNCHRONIZE"))
					this.flagSynchronize = false;
			}

			if (ProjectHttpClient.getMode() && this.flagSynchronize) {
				this.serverSynchronization = new ServerSynchronization(this,
						this.synchronizationType);
				this.serverSynchronization.execute(this.iduser);
			} else
				this.serverSynchronizationFinish(true);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.loader.setBackgroundResource(R.anim.loader_animation);
		AnimationDrawable loaderAnimation = (AnimationDrawable) this.loader
				.getBackground();
		loaderAnimation.start();
		if (hasFocus)
			loaderAnimation.start();
		else {
			loaderAnimation.stop();
		}
	}

	public void serverSynchronizationFinish(Boolean flag) {
		// A failed synchronization only adds a dialog; the cards are still built below from local
		// data, and the dialog's button leads to MainActivity.
		if (!flag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_connection).setTitle(
					R.string.message_title_info);
			builder.setPositiveButton(R.string.message_positive,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							Intent activity = new Intent(
									ProposalActivity.this, MainActivity.class);
							ProposalActivity.this.startActivity(activity);
							ProposalActivity.this.finish();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// With extras present, a missing TYPE reads as 0 and a missing SEARCH as null; without
		// extras the default card type is used.
		if (getIntent().getExtras() != null)
			process(getIntent().getExtras().getInt("TYPE"), getIntent()
					.getExtras().getString("SEARCH"));
		else
			process(Db.DEFAULT_CARD_TYPE);

		// The media download starts only after process has created cardView, which
		// serverMediaFinish refreshes.
		if (ProjectHttpClient.getMode() && this.flagSynchronize) {
			this.serverMedia = new ServerMedia(this.iduser, this);
			this.serverMedia.execute(this.tableName);
		}
	}

	/**
	 * Each overload fills in Db.NONE_CARD_TYPE or a null search as needed and ends in
	 * process(type, search).
	 */
	public void process() {
		this.process(Db.NONE_CARD_TYPE, null);
	}

	public void process(Integer type) {
		this.process(type, null);
	}

	public void process(String search) {
		this.process(Db.NONE_CARD_TYPE, search);
	}

	public void process(Integer type, String search) {
		// The layout is replaced on each call, so the buttons and pager are looked up again and a
		// new CardView is built on the new pager.
		this.setContentView(this.viewId);

		// Find the ViewPager Component
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);

		Button btnProposition = (Button) findViewById(R.id.PropositionButton);
		Button btnWidget = (Button) findViewById(R.id.WidgetButton);
		btnProposition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnProposition) {
				Intent activity = new Intent(ProposalActivity.this,
						ProposalActivity.class);
				// Both tab buttons relaunch this activity with NOSYNCHRONIZE, so switching between
				// the default type and type 2 uses local data without a new server round.
				activity.putExtra("NOSYNCHRONIZE", true);
				activity.putExtra("TYPE", Db.DEFAULT_CARD_TYPE);
				ProposalActivity.this.startActivity(activity);
				ProposalActivity.this.finish();
			}
		});
		btnWidget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnWidget) {
				Intent activity = new Intent(ProposalActivity.this,
						ProposalActivity.class);
				activity.putExtra("NOSYNCHRONIZE", true);
				activity.putExtra("TYPE", 2);
				ProposalActivity.this.startActivity(activity);
				ProposalActivity.this.finish();
			}
		});
		Button backButton = (Button) findViewById(R.id.BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View backButton) {
				Intent activity = new Intent(ProposalActivity.this,
						UserActivity.class);
				ProposalActivity.this.startActivity(activity);
				ProposalActivity.this.finish();
			}
		});
		// CardView gets the table, type, search text and fragment class, and refresh fills the
		// pager from them.
		this.cardView = new CardView(pager, getSupportFragmentManager(), this,
				this.tableName, type, search, this.fragmentClass,
				this.cardViewId);
		this.cardView.refresh();
	}

	public void serverMediaProgress(Integer count) {
	}

	public void serverMediaFinish() {
		// activeFlag is cleared in endProccess, so a late media callback after the screen is
		// destroyed does not refresh the view.
		if (this.activeFlag) {
			this.cardView.refresh(0);
		}
	}

	@Override
	public void serverApiStart(int type) {
		// Replaces the card screen with the loader; the later error or finish dialog then moves on
		// to another activity.
		setContentView(R.layout.loader);
	}

	@Override
	public void serverApiError(int type, int errorCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_action_error).setTitle(
				R.string.message_title_error);
		builder.setPositiveButton(R.string.message_positive,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						Intent activity = new Intent(ProposalActivity.this,
								UserActivity.class);
						ProposalActivity.this.startActivity(activity);
						ProposalActivity.this.finish();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void serverApiFinish(int type, int successCode) {

		// On success the activity relaunches its own runtime class, so the new instance goes
		// through onCreate again, with synchronization if it is enabled.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_action_success).setTitle(
				R.string.message_title_success);
		builder.setPositiveButton(R.string.message_positive,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						Intent activity = new Intent(ProposalActivity.this,
								ProposalActivity.this.getClass());
						ProposalActivity.this.startActivity(activity);
						ProposalActivity.this.finish();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Important to call our tracker acitvityStart
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Important to call our tracker acitvityStop
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Back always opens UserActivity and finishes this screen instead of returning to whatever
		// screen came before.
		Intent user = new Intent(this, UserActivity.class);

		this.startActivity(user);
		this.finish();
	}

	public void endProccess() {
		this.activeFlag = false;
		// The tasks are only created under this same condition, so cancellation checks it as well
		// as null.
		if (ProjectHttpClient.getMode() && this.flagSynchronize) {
			if (this.serverMedia != null) {
				this.serverMedia.cancel(true);
			}
			if (this.serverSynchronization != null) {
				this.serverSynchronization.cancel(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		this.endProccess();
		super.onDestroy();
		// Clears drawable callbacks and child views under Container so the remaining views no
		// longer refer back to this activity.
		unbindDrawables(findViewById(R.id.Container));
	}

	private void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null) {
			// Clearing the callback detaches the drawable from the view that still holds it.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so
			// that case is logged and skipped; the loop above has already visited their children.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (java.lang.UnsupportedOperationException e) {
				e.printStackTrace();
			}

		}
	}

}
