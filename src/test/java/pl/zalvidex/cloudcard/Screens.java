package pl.zalvidex.cloudcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.zalvidex.cloudcard.model.Db;

/** Test helper: follows the app's own intents from screen to screen and waits for its tasks. */
public class Screens {

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds;
	 * AsyncTasks work on their own threads.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Waits for the activity to start the next screen, checks its class and starts it. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the newest dialog that shows after the given one. */
	public static AlertDialog dialogAfter(AlertDialog previous) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	public static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows page i of a card pager and returns its view. */
	public static View pageView(ViewPager pager, int i) {
		pager.setCurrentItem(i, false);
		shadowOf(Looper.getMainLooper()).idle();
		return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
	}

	/** Shows page i of a card pager and returns the HTML that its web view loaded. */
	public static String page(ViewPager pager, int i) {
		return shadowOf((WebView) pageView(pager, i).findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	/** The view of the page whose card shows the text. */
	public static View pageWith(ViewPager pager, String text) {
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (page(pager, i).contains(text)) return pageView(pager, i);
		}
		throw new AssertionError(text + " is not shown");
	}

	public static boolean shows(ViewPager pager, String text) {
		try {
			return pageWith(pager, text) != null;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** Waits until every row of the table has its images downloaded. */
	public static void waitForMedia(Activity activity, String table) {
		waitUntil(() -> activity.findViewById(R.id.pager) != null);
		Db db = new Db(activity.getSharedPreferences("AUTHORIZATION", 0).getString("USER_ID", ""), activity);
		db.openConnection();
		waitUntil(() -> {
			Cursor left = db.getRowsetToUpload(table, new String[] { "id" });
			int count = left.getCount();
			left.close();
			return count == 0;
		});
		db.closeConnection();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from the login form, as a user does, and returns the user menu. */
	public static UserActivity login(String email, String password) {
		// the start screen chooses the storage; after a saved login it also starts the saved one, not wanted here
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.emailField, email);
		type(login, R.id.passwordField, password);
		login.findViewById(R.id.enterButton).performClick();
		UserActivity user = next(next(login, AuthorizationActivity.class), UserActivity.class);
		assertNotNull(user);
		return user;
	}
}
