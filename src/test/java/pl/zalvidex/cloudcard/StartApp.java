/*
 * Builds MainActivity under Robolectric and prints what it produced: the path and size of the
 * background file it wrote, then the text of every visible text view, found by walking the
 * window's view tree depth first.
 */
package pl.zalvidex.cloudcard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.zalvidex.filemanager.FileManager;

/** Run by start.sh, not by the test run: opens MainActivity and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File bg = new File(new FileManager().getFileRoot(main), "moderncard/bg.JPEG");
		System.out.println("MainActivity wrote " + bg + " (" + bg.length() + " bytes)");
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning early on a hidden group also skips everything inside it.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			// Buttons are TextViews too, so their labels are printed with their class name.
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
