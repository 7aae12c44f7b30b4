/*
 * Exercises the card creator: its pages for design, background, logo and avatar, form and colours,
 * and the HTML preview each page loads into its WebView. Picks are made as a user would make them:
 * gallery clicks, the colour dialog with its sliders set directly, and the file browser. For the
 * browser, the intent the creator started is run as its own activity and its result is handed back
 * to the creator. Saving goes through the success dialog to the cards screen, where the stored
 * card is checked, and for images the files on disk. Test images are first written to external
 * storage's Pictures folder so the browser can list them.
 */
package pl.zalvidex.cloudcard.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zalvidex.cloudcard.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.card.ProposalActivity;
import pl.zalvidex.cloudcard.card.SendActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.filemanager.FileManager;
import ua.com.vassiliev.androidfilebrowser.FileBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {

	private static CreatorActivity open(String email) {
		UserActivity user = login(email, "haslo123");
		user.findViewById(R.id.CreatorButton).performClick();
		CreatorActivity creator = next(user, CreatorActivity.class);
		waitForMedia(creator, Db.T_DESIGN);
		return creator;
	}

	/**
	 * Reads the last HTML given to the page's WebView through Robolectric's shadow, so preview
	 * checks search that string instead of anything rendered.
	 */
	private static String html(View page) {
		return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Depth-first walk that appends sliders in layout order. pickColour depends on that order
	 * being red, green, blue, the order in which the colour dialog adds them.
	 */
	private static void seekBars(View view, List<SeekBar> found) {
		if (view instanceof SeekBar) found.add((SeekBar) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) seekBars(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/** Picks a colour in the picker that the button opens. */
	private static void pickColour(View page, int button, int red, int green, int blue) {
		page.findViewById(button).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<SeekBar> sliders = new ArrayList<SeekBar>();
		// The sliders sit inside the dialog's window, so the search starts at its decor view.
		seekBars(picker.getWindow().getDecorView(), sliders);
		sliders.get(0).setProgress(red);
		sliders.get(1).setProgress(green);
		sliders.get(2).setProgress(blue);
		ok(picker);
	}

	private static File picture(String name, int width, int height) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		// Writes a blank bitmap as a JPEG at quality 85; only its pixel size matters to the checks
		// below.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
		out.close();
		return file;
	}

	/**
	 * The list label must match exactly, so folders need the trailing slash the browser adds, as
	 * in "Pictures/". An entry that is not found fails the test.
	 */
	private static void click(FileBrowserActivity browser, String entry) {
		ListView list = browser.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(entry)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(entry + " not listed");
	}

	/** Opens the file browser from the button, chooses Pictures/name and hands the result back. */
	private static void pickFile(CreatorActivity creator, View page, int button, String name) {
		page.findViewById(button).performClick();
		// Takes the intent the creator started for a result and runs the browser with it. The
		// reply is then handed back to the creator against that same request.
		Intent request = shadowOf(creator).getNextStartedActivityForResult().intent;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, request).setup().get();
		click(browser, "Pictures/");
		click(browser, name);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		shadowOf(creator).receiveResult(request, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
	}

	private static BitmapFactory.Options size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so outWidth and outHeight are filled without loading any
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	private static SendActivity save(CreatorActivity creator) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		creator.findViewById(R.id.saveButton).performClick();
		AlertDialog saved = dialogAfter(before);
		assertEquals("Operacja zakończona powodzeniem", message(saved));
		ok(saved);
		SendActivity send = next(creator, SendActivity.class);
		waitForMedia(send, Db.T_USER_CARD);
		return send;
	}

	@Test
	public void designColoursAndFormReachThePreviewAndSaveCreatesTheCard() {
		CreatorActivity creator = open("ola@firma.example");
		// Image names are appended straight after "/d", so "1/bg.JPEG" gives
		// ".../moderncard/7/d1/bg.JPEG". Each of these must exist with a length above zero.
		String designs = new FileManager().getFileRoot(creator) + "/moderncard/7/d";
		for (String image : new String[] { "1/bg.JPEG", "2/logo.PNG", "3/avatar.PNG", "3/preface.JPEG" }) {
			assertTrue(image, new File(designs + image).length() > 0);
		}
		ViewPager pager = creator.pager;
		View display = pageView(pager, 0);
		int[] buttons = { R.id.DesignButton, R.id.BackgroundButton, R.id.AvatarButton, R.id.FormButton, R.id.ColorButton };
		// Each button on the display page moves the pager to its own page: DesignButton to 1, and
		// so on up to ColorButton at 5.
		for (int i = 0; i < buttons.length; i++) {
			display.findViewById(buttons[i]).performClick();
			assertEquals(i + 1, pager.getCurrentItem());
		}

		View design = pageView(pager, 1);
		assertTrue(html(design).contains("top:35%"));
		Gallery prefaces = (Gallery) design.findViewById(R.id.DesignPreface);
		// Gallery children are numbered from the first visible item, so 1 - firstVisible picks the
		// child for preface 1. Choosing it moves the text from top:35% to top:40%.
		prefaces.getChildAt(1 - prefaces.getFirstVisiblePosition()).findViewById(R.id.imageButton1).performClick();
		assertTrue(html(design).contains("top:40%"));

		View colours = pageView(pager, 5);
		// Sliders at 255, 0, 0 must appear as #ff0000 in the preview's text background.
		pickColour(colours, R.id.TextBackgroundButton, 255, 0, 0);
		assertTrue(html(colours).contains("background-color:#ff0000"));
		pickColour(colours, R.id.TextColorButton, 0, 0, 255);
		assertTrue(html(colours).contains("color:#0000ff"));

		View form = pageView(pager, 4);
		((EditText) form.findViewById(R.id.field_name)).setText("Ola Nowicka");
		((EditText) form.findViewById(R.id.field_position)).setText("Projektantka");
		// Text typed in the form reaches the preview on page 0.
		assertTrue(html(pageView(pager, 0)).contains("Ola Nowicka"));

		// The saved card, the first page on the cards screen, keeps the text, the chosen preface
		// and the background colour.
		String card = page((ViewPager) save(creator).findViewById(R.id.pager), 0);
		assertTrue(card.contains("Ola Nowicka"));
		assertTrue(card.contains("Projektantka"));
		assertTrue(card.contains("top:40%"));
		assertTrue(card.contains("background-color:#ff0000"));
	}

	@Test
	public void leavingWhileItDownloadsAndComingBackStillShowsTheScreen() {
		// Only the effect of logging in is needed here. Both screens are then built directly
		// rather than reached by buttons.
		login("anna@firma.example", "haslo123");
		Class<?>[] screens = { CreatorActivity.class, ProposalActivity.class };
		String[] tables = { Db.T_DESIGN, Db.T_PROPOSAL_CARD };
		for (int i = 0; i < screens.length; i++) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
			// The stop-and-return cycle runs right after setup; waitForMedia afterwards checks
			// that the screen still finishes loading its table.
			screen.pause().stop().restart().start().resume();
			waitForMedia(screen.get(), tables[i]);
		}
	}

	@Test
	public void pickedImagesAreScaledIntoTheCreatorFolderAndSavedWithTheCard() throws Exception {
		picture("photo.jpg", 800, 600);
		picture("wide.jpg", 600, 300);
		// A 10×10 JPEG padded to 300000 bytes: its size on disk, not its pixels, is what gets it
		// refused.
		RandomAccessFile big = new RandomAccessFile(picture("big.jpg", 10, 10), "rw");
		big.setLength(300000);
		big.close();
		CreatorActivity creator = open("zenon@firma.example");
		String folder = new FileManager().getFileRoot(creator) + "/moderncard/creator/";

		View background = pageView(creator.pager, 2);
		pickFile(creator, background, R.id.UploadBackgroundButton, "photo.jpg");
		// The 800×600 photo comes out 450×450 in the creator folder.
		assertEquals(450, size(folder + "bg.JPEG").outWidth);
		assertEquals(450, size(folder + "bg.JPEG").outHeight);
		assertTrue(html(background).contains("file://" + folder + "bg.JPEG"));

		View logoAvatar = pageView(creator.pager, 3);
		pickFile(creator, logoAvatar, R.id.UploadLogoButton, "wide.jpg");
		// The 600×300 picture gives a logo 75 high and an avatar 50 high. At the same 2:1 ratio
		// these are 150 and 100 wide, the widths checked after saving.
		assertEquals(75, size(folder + "logo.PNG").outHeight);
		pickFile(creator, logoAvatar, R.id.UploadAvatarButton, "wide.jpg");
		assertEquals(50, size(folder + "avatar.PNG").outHeight);
		assertTrue(html(logoAvatar).contains("file://" + folder + "logo.PNG"));
		assertTrue(html(logoAvatar).contains("file://" + folder + "avatar.PNG"));

		pickFile(creator, logoAvatar, R.id.UploadLogoButton, "big.jpg");
		// The refusal leaves the earlier logo in place, still 75 high.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Plik jest za duży"));
		assertEquals(75, size(folder + "logo.PNG").outHeight);

		SendActivity send = save(creator);
		// Saved cards go under moderncard/<USER_ID>/userCard, with the id read from the
		// AUTHORIZATION preferences. The first entry listed there is taken as the new card.
		String userId = send.getSharedPreferences("AUTHORIZATION", 0).getString("USER_ID", "");
		File cards = new File(new FileManager().getFileRoot(send), "moderncard/" + userId + "/userCard");
		File saved = cards.listFiles()[0];
		assertEquals(450, size(saved + "/bg.JPEG").outWidth);
		assertEquals(150, size(saved + "/logo.PNG").outWidth);
		assertEquals(100, size(saved + "/avatar.PNG").outWidth);
	}
}
