/*
 * Tests the contacts screen after logging in: synced cards sorted by surname with their images
 * saved under the user's folder, letter jumps through the pagination gallery, the search, firm,
 * all and phone-book buttons that restart the screen, action buttons started from long fields,
 * refreshing after a late media result, images kept queued when their path is blocked, and a
 * restored screen sent back to MainActivity.
 */
package pl.zalvidex.cloudcard.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zalvidex.cloudcard.Screens.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.zalvidex.cloudcard.MainActivity;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.filemanager.FileManager;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/**
	 * Waits for every collection card's images, so page HTML already holds their file paths.
	 */
	private ContactActivity openContacts() {
		UserActivity user = login("anna@firma.example", "haslo123");
		user.findViewById(R.id.ContactButton).performClick();
		ContactActivity contacts = next(user, ContactActivity.class);
		waitForMedia(contacts, Db.T_COLLECTION_CARD);
		return contacts;
	}

	private ViewPager pager(ContactActivity contacts) {
		return (ViewPager) contacts.findViewById(R.id.pager);
	}

	@Test
	public void syncShowsCardsBySurnameWithTheirImagesAndLetterIndexJumps() {
		ContactActivity contacts = openContacts();
		ViewPager pager = pager(contacts);
		assertEquals(6, pager.getAdapter().getCount());
		// Expected page order, sorted by surname.
		String[] surnames = { "Bąk", "Kowalski", "Nowak", "Urbańska", "Wiśniewska", "Zieliński" };
		for (int i = 0; i < surnames.length; i++) {
			assertTrue(page(pager, i).contains(surnames[i]));
		}
		// Images for card 10 are stored under moderncard, the user id, collectionCard and the card
		// id.
		String folder = new FileManager().getFileRoot(contacts) + "/moderncard/1/collectionCard/10/";
		assertTrue(new File(folder + "bg.JPEG").length() > 0);
		assertTrue(new File(folder + "logo.PNG").length() > 0);
		assertTrue(new File(folder + "avatar.PNG").length() > 0);
		String nowak = page(pager, 2);
		// The page refers to the downloaded background by a file URL, not a remote address.
		assertTrue(nowak.contains("file://" + folder + "bg.JPEG"));
		assertTrue(nowak.contains("600100200"));
		assertTrue(!nowak.contains("%%"));

		// Page 0 first, so a letter selection must move the pager to reach its card.
		page(pager, 0);
		Gallery letters = (Gallery) contacts.findViewById(R.id.pagination);
		letters.setSelection(27, false); // N
		// idleFor moves the looper clock two seconds so work the selection posted gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Each letter jumps to the first card whose surname starts with it: index 2 for the first,
		// 3 for the second.
		assertEquals(2, pager.getCurrentItem());
		letters.setSelection(39, false); // U
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, pager.getCurrentItem());

		// Moving away and back to page 3 makes the gallery mark that card's letter.
		page(pager, 0);
		page(pager, 3);
		// Tag 39 autoboxes to the Integer position PaginatorAdapter sets on each view, so it finds
		// that letter's view.
		TextView u = (TextView) letters.findViewWithTag(39).findViewById(R.id.paginationChar);
		assertEquals("U", u.getText().toString());
		assertEquals(Color.rgb(255, 255, 100), u.getCurrentTextColor());
	}

	@Test
	public void searchFirmAndAllRestartWithTheirCards() {
		ContactActivity contacts = openContacts();
		// Search, firm and all each start a new ContactActivity, which next follows.
		type(contacts, R.id.editText1, "kow");
		contacts.findViewById(R.id.SearchButton).performClick();
		ContactActivity found = next(contacts, ContactActivity.class);
		assertEquals(1, pager(found).getAdapter().getCount());
		assertTrue(page(pager(found), 0).contains("Kowalski"));

		found.findViewById(R.id.FirmButton).performClick();
		ContactActivity firm = next(found, ContactActivity.class);
		assertEquals(2, pager(firm).getAdapter().getCount());
		assertTrue(page(pager(firm), 1).contains("Firma Zalvidex"));

		firm.findViewById(R.id.AllButton).performClick();
		assertEquals(6, pager(next(firm, ContactActivity.class)).getAdapter().getCount());
	}

	@Test
	public void actionButtonsShowForLongFieldsAndStartTheirIntents() {
		ContactActivity contacts = openContacts();
		ViewPager pager = pager(contacts);
		View nowak = pageWith(pager, "Nowak");
		// Parallel arrays of button, expected action and expected data; the mail intent has no
		// data URI, and the fourth button's address is form-encoded, spaces as plus signs and
		// non-ASCII letters as UTF-8 percent escapes.
		String[] actions = { Intent.ACTION_CALL, Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_VIEW };
		String[] data = { "tel:600100200", "sms:600100200", null, "geo:0,0?q=ul.+D%C5%82uga+5+Gda%C5%84sk" };
		int[] buttons = { R.id.PhoneButton, R.id.SmsButton, R.id.MailButton, R.id.SkypeButton };
		for (int i = 0; i < buttons.length; i++) {
			View button = nowak.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			Intent intent = shadowOf(contacts).getNextStartedActivity();
			assertEquals(actions[i], intent.getAction());
			assertEquals(data[i], intent.getDataString());
		}

		// The card checked second has all four action buttons gone.
		View zielinski = pageWith(pager, "Zieliński");
		for (int button : buttons) {
			assertEquals(View.GONE, zielinski.findViewById(button).getVisibility());
		}
	}

	@Test
	public void aMediaResultAfterLeavingAndComingBackRefreshesTheCards() throws Exception {
		login("anna@firma.example", "haslo123");
		// Built directly rather than through the menu; login has already saved the user id it
		// reads.
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
		ContactActivity contacts = controller.get();
		waitForMedia(contacts, Db.T_COLLECTION_CARD);
		// Waits again after resume, since resuming may start another download.
		controller.pause().resume();
		waitForMedia(contacts, Db.T_COLLECTION_CARD);
		ViewPager pager = pager(contacts);
		Object shown = pager.getAdapter().instantiateItem(pager, 0);
		// get blocks until the background part ends; its result then reaches the screen on the
		// main looper, which waitUntil drives until page 0 is a new object.
		new ServerMedia("1", contacts).execute(Db.T_COLLECTION_CARD).get();
		waitUntil(() -> pager.getAdapter().instantiateItem(pager, 0) != shown);
	}

	@Test
	public void imagesThatCannotBeWrittenAreDownloadedAgainLater() throws Exception {
		UserActivity user = login("anna@firma.example", "haslo123");
		String folder = new FileManager().getFileRoot(user) + "/moderncard/1/";
		// A folder where an image file belongs makes that write fail, for card 10's background and
		// design 1's preface.
		assertTrue(new File(folder + "collectionCard/10/bg.JPEG").mkdirs());
		assertTrue(new File(folder + "d1/preface.JPEG").mkdirs());
		user.findViewById(R.id.ContactButton).performClick();
		ContactActivity contacts = next(user, ContactActivity.class);
		waitUntil(() -> pager(contacts) != null);
		// ServerMedia runs once more for designs after the screen's own download.
		new ServerMedia("1", contacts).execute(Db.T_DESIGN).get(); // after the screen's own download
		Db db = new Db("1", contacts);
		db.openConnection();
		Cursor[] left = { db.getRowsetToUpload(Db.T_COLLECTION_CARD, new String[] { "id" }),
				db.getRowsetDesignToUpload(Db.T_DESIGN, new String[] { "id" }) };
		// Exactly the two rows whose image paths were blocked must still be waiting for download.
		int[] ids = { 10, 1 };
		for (int i = 0; i < left.length; i++) {
			assertEquals(1, left[i].getCount());
			left[i].moveToFirst();
			assertEquals(ids[i], left[i].getInt(0));
			left[i].close();
		}
		db.closeConnection();
	}

	@Test
	public void aRestoredCardScreenRestartsFromTheMainScreen() {
		login("anna@firma.example", "haslo123");
		Class<?>[] screens = { ContactActivity.class, ProposalActivity.class };
		String[] tables = { Db.T_COLLECTION_CARD, Db.T_PROPOSAL_CARD };
		for (int i = 0; i < screens.length; i++) {
			// Each screen is set up, its media awaited and its state saved; a new instance created
			// from that state must start MainActivity and finish.
			ActivityController<? extends Activity> shown = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
			waitForMedia(shown.get(), tables[i]);
			Bundle saved = new Bundle();
			shown.saveInstanceState(saved);
			Activity restored = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).create(saved).get();
			assertEquals(MainActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
			assertTrue(restored.isFinishing());
		}
	}

	@Test
	public void contactButtonImportsThePhoneBook() {
		// Registered under the contacts authority before the screen opens, so the phone-book query
		// reaches this provider.
		Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
		ContactActivity contacts = openContacts();
		contacts.findViewById(R.id.ContactButton).performClick();
		ContactActivity phone = next(contacts, ContactActivity.class);
		ViewPager pager = pager(phone);
		assertEquals(2, pager.getAdapter().getCount());
		// Two contacts give two pages, the first showing a name and the second a phone number.
		assertTrue(page(pager, 0).contains("Zofia Kamińska"));
		assertTrue(page(pager, 1).contains("501222333"));
	}

	/** A phone book holding two contacts. */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and order and returns both rows; the projection must list
		 * exactly three columns, in the order id, name, number, or MatrixCursor.addRow throws.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor phones = new MatrixCursor(projection);
			phones.addRow(new Object[] { 7, "Zofia Kamińska", "500111222" });
			phones.addRow(new Object[] { 8, "Leon Zając", "501222333" });
			return phones;
		}

		/**
		 * The other provider methods return empty answers; the test only queries.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
