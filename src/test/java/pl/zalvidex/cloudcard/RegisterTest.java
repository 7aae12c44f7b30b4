/*
 * Covers registration through the real form: a new address reaches the user menu with its folder
 * and database made, and the same address a second time is refused in AuthorizationActivity, which
 * reopens the form with what was typed. It also checks that each form mistake shows its dialog
 * without starting anything, and that the terms screen opens and returns to the form.
 */
package pl.zalvidex.cloudcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zalvidex.cloudcard.Screens.*;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.zalvidex.filemanager.FileManager;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Builds a fresh form for each call, so cases do not share typed text; the activity is
	 * returned so callers can see what it started.
	 */
	private RegisterActivity fill(String email, String password, String password2, boolean terms) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.emailField, email);
		type(register, R.id.passwordField, password);
		type(register, R.id.password2Field, password2);
		((CheckBox) register.findViewById(R.id.checkBox1)).setChecked(terms);
		register.findViewById(R.id.enterButton).performClick();
		return register;
	}

	@Test
	public void registrationReachesUserMenuAndRefusesTheSameEmailAgain() {
		// Built first so the storage mode is chosen before registration writes files.
		Robolectric.buildActivity(MainActivity.class).setup();
		String email = "r" + System.currentTimeMillis() % 1000000000 + "@test.example";
		UserActivity user = next(next(fill(email, "tajne1", "tajne1", true), AuthorizationActivity.class), UserActivity.class);
		String userId = user.getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE).getString("USER_ID", "");
		assertTrue(new File(new FileManager().getFileRoot(user), "moderncard/" + userId).isDirectory());
		// The database file name carries the new user's id, the same id as the folder above.
		assertTrue(user.getDatabasePath("ZalvidexBusinesscard_" + userId + ".db").exists());

		// Registering the same address again must be refused; the form it reopens keeps both
		// passwords and the email.
		AuthorizationActivity again = next(fill(email, "tajne1", "tajne1", true), AuthorizationActivity.class);
		AlertDialog refusal = dialogAfter(null);
		assertEquals("Ten adres email jest już zarejestrowany", message(refusal));
		ok(refusal);
		RegisterActivity form = next(again, RegisterActivity.class);
		assertEquals(email, ((EditText) form.findViewById(R.id.emailField)).getText().toString());
		assertEquals("tajne1", ((EditText) form.findViewById(R.id.password2Field)).getText().toString());
		assertEquals("Ten adres email jest już zarejestrowany", ((TextView) form.findViewById(R.id.messageField)).getText().toString());
	}

	@Test
	public void formMistakesShowTheirDialogAndSendNothing() {
		// Each row: email, password, repeated password, terms as text, expected message; the cases
		// are no at sign, a three-character password, unticked terms, and two different passwords.
		String[][] cases = {
				{ "bez-malpy.example", "tajne1", "tajne1", "true", "Niepoprawny format adresu email" },
				{ "a@b.pl", "taj", "taj", "true", "Hasło jest za krótkie (minimum 5 znaków)" },
				{ "a@b.pl", "tajne1", "tajne1", "false", "Zaakceptuj regulamin" },
				{ "a@b.pl", "tajne1", "tajne2", "true", "Hasła są różne" } };
		for (String[] c : cases) {
			RegisterActivity register = fill(c[0], c[1], c[2], Boolean.parseBoolean(c[3]));
			assertEquals(c[4], message(ShadowAlertDialog.getLatestAlertDialog()));
			// No intent started means nothing was sent.
			assertNull(shadowOf(register).getNextStartedActivity());
		}
	}

	@Test
	public void termsOpenFromRegistrationAndReturnToIt() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The same id, button1, opens the terms here and leads back on the terms screen.
		register.findViewById(R.id.button1).performClick();
		StatutActivity statut = next(register, StatutActivity.class);
		// Registration is finished, so the way back is a new RegisterActivity, not the old one.
		assertTrue(register.isFinishing());
		statut.findViewById(R.id.button1).performClick();
		next(statut, RegisterActivity.class);
	}
}
