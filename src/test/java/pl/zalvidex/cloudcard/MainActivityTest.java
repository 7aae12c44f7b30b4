/*
 * Checks MainActivity's first start and its saved-login start. On a fresh start it writes a
 * background JPEG into the chosen storage and its buttons lead to login and registration. With
 * LAST_LOGIN, EMAIL and PASSWORD already saved it starts AuthorizationActivity itself, passing the
 * email on.
 */
package pl.zalvidex.cloudcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.zalvidex.filemanager.FileManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startWritesBackgroundAndOffersLoginAndRegister() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		File bg = new File(new FileManager().getFileRoot(main), "moderncard/bg.JPEG");
		// Only the first two bytes are compared; decodeFile below then checks the whole file
		// decodes to an image.
		byte[] start = new byte[2];
		new FileInputStream(bg).read(start);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, start); // JPEG
		assertTrue(BitmapFactory.decodeFile(bg.getPath()).getWidth() > 0);

		main.findViewById(R.id.loginButton).performClick();
		// Each click's intent is taken off the queue right after it, so the two checks cannot pick
		// up each other's intent.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.registerButton).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(((Button) main.findViewById(R.id.loginButton)).getText().length() > 0);
	}

	@Test
	public void savedLoginGoesOnToAuthorization() {
		// The preferences are committed before MainActivity is built, because it reads them during
		// creation.
		RuntimeEnvironment.getApplication().getSharedPreferences("AUTHORIZATION", 0).edit()
				.putBoolean("LAST_LOGIN", true).putString("EMAIL", "anna@firma.example").putString("PASSWORD", "haslo123").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("anna@firma.example", next.getStringExtra("AUTHORIZATION_EMAIL"));
	}
}
