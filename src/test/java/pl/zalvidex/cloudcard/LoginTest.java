/*
 * Drives login end to end under Robolectric through the Screens helpers: fill the form, click
 * enter, then follow each started intent to the next activity. The tests depend on the account's
 * data as the service returns it: user id 1, three designs and the contact cards. They check the
 * saved preferences, the storage folder, the local database, the refusal dialog and refilled form,
 * the online and offline icon, and where each menu button leads.
 */
package pl.zalvidex.cloudcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zalvidex.cloudcard.Screens.*;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.zalvidex.cloudcard.card.ContactActivity;
import pl.zalvidex.cloudcard.card.ProposalActivity;
import pl.zalvidex.cloudcard.card.SendActivity;
import pl.zalvidex.cloudcard.creator.CreatorActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.ProjectHttpClient;
import pl.zalvidex.filemanager.FileManager;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginReachesUserMenuWithDesigns() {
		UserActivity user = login("anna@firma.example", "haslo123");

		// The saved USER_ID names both the storage folder checked next and the local database
		// opened below.
		assertEquals("1", user.getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE).getString("USER_ID", ""));
		assertTrue(new File(new FileManager().getFileRoot(user), "moderncard/1").isDirectory());
		Db db = new Db("1", user);
		db.openConnection();
		Cursor designs = db.getRowsetDesignToGenerateCard(Db.T_DESIGN);
		// Three designs must have been downloaded into this user's database by the time the menu
		// shows.
		assertEquals(3, designs.getCount());
		designs.close();
		db.closeConnection();
	}

	@Test
	public void wrongPasswordShowsServiceMessageAndRefillsLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.emailField, "anna@firma.example");
		type(login, R.id.passwordField, "zlehaslo");
		login.findViewById(R.id.enterButton).performClick();
		// A wrong password still passes through AuthorizationActivity; the refusal appears there
		// as a dialog, and dialogAfter(null) accepts whichever dialog shows first.
		AuthorizationActivity authorization = next(login, AuthorizationActivity.class);
		AlertDialog refusal = dialogAfter(null);
		assertEquals("Nieprawidłowy email lub hasło", message(refusal));
		ok(refusal);
		// After OK the login form opens again holding the typed password and the service's
		// message.
		LoginActivity again = next(authorization, LoginActivity.class);
		assertEquals("zlehaslo", ((EditText) again.findViewById(R.id.passwordField)).getText().toString());
		assertEquals("Nieprawidłowy email lub hasło", ((TextView) again.findViewById(R.id.messageField)).getText().toString());
	}

	@Test
	public void leavingWhileTheServiceAnswersAndComingBackStillReachesTheUserMenu() {
		// The start screen is built first so the storage mode is chosen before login writes files.
		Robolectric.buildActivity(MainActivity.class).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.emailField, "anna@firma.example");
		type(login, R.id.passwordField, "haslo123");
		login.findViewById(R.id.enterButton).performClick();
		ActivityController<AuthorizationActivity> authorization = Robolectric
				.buildActivity(AuthorizationActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		// Leaves and returns to the authorization screen while the login request is still running;
		// the answer must still lead to the user menu.
		authorization.pause().stop().restart().start().resume();
		next(authorization.get(), UserActivity.class);
	}

	@Test
	public void loginFormMistakesShowTheirDialogAndSendNothing() {
		// Each case holds email, password and the expected dialog text: the first email has no at
		// sign, the second password has three characters.
		String[][] cases = { { "anna.firma.example", "haslo123", "Niepoprawny format adresu email" },
				{ "anna@firma.example", "has", "Hasło jest za krótkie (minimum 5 znaków)" } };
		for (String[] c : cases) {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.emailField, c[0]);
			type(login, R.id.passwordField, c[1]);
			login.findViewById(R.id.enterButton).performClick();
			assertEquals(c[2], message(ShadowAlertDialog.getLatestAlertDialog()));
			// No intent started means the form sent nothing on.
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void offlineButtonAfterSavedLoginOpensOfflineMenuAndALaterLoginIsOnlineAgain() {
		// A first login saves the credentials, and the offline button on the login form depends on
		// that.
		login("anna@firma.example", "haslo123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View offline = login.findViewById(R.id.offlineButton);
		assertEquals(View.VISIBLE, offline.getVisibility());
		offline.performClick();
		UserActivity user = next(login, UserActivity.class);
		// Choosing offline leaves the client in offline mode, which the menu icon shows.
		assertFalse(ProjectHttpClient.getMode());
		ImageView state = (ImageView) user.findViewById(R.id.online);
		// getCreatedFromResId tells which drawable resource the icon was loaded from.
		assertEquals(R.drawable.offline, shadowOf(state.getDrawable()).getCreatedFromResId());

		// A later normal login must switch back to online, and contacts must still show a synced
		// card.
		user = login("anna@firma.example", "haslo123");
		state = (ImageView) user.findViewById(R.id.online);
		assertEquals(R.drawable.online, shadowOf(state.getDrawable()).getCreatedFromResId());
		user.findViewById(R.id.ContactButton).performClick();
		ContactActivity contacts = next(user, ContactActivity.class);
		// Images download in the background, so pages are checked only once every row's media is
		// in.
		waitForMedia(contacts, Db.T_COLLECTION_CARD);
		assertTrue(shows((ViewPager) contacts.findViewById(R.id.pager), "Nowak"));
	}

	@Test
	public void userMenuOpensEachScreen() {
		UserActivity user = login("anna@firma.example", "haslo123");
		ImageView state = (ImageView) user.findViewById(R.id.online);
		assertEquals(R.drawable.online, shadowOf(state.getDrawable()).getCreatedFromResId());
		// Buttons and screens are parallel arrays; getNextStartedActivity removes one intent per
		// click, so each click is matched with its own screen.
		int[] buttons = { R.id.SendButton, R.id.CreatorButton, R.id.ProposalButton, R.id.ContactButton };
		Class<?>[] screens = { SendActivity.class, CreatorActivity.class, ProposalActivity.class, ContactActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			user.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
