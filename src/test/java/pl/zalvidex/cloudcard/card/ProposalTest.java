/*
 * Drives the proposals screen through Robolectric as a user would. It logs in, opens proposals or
 * their widget tab, and presses Accept, Decline or accept-and-send on the card that shows a given
 * name. It then checks the dialog text and follows the screen that opens next. Each action is also
 * checked from two other sides: the same user's contacts and the proposals of the account that
 * gets a card back. The helpers chain, so every step starts from the activity the step before it
 * returned.
 */
package pl.zalvidex.cloudcard.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.zalvidex.cloudcard.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.ProjectHttpClient;

@RunWith(RobolectricTestRunner.class)
public class ProposalTest {

	/**
	 * Generic over the screen class so that callers get the typed activity back. The waitForMedia
	 * call on the given table runs on the new screen before it is returned, so assertions only
	 * start after that wait.
	 */
	private static <T extends Activity> T open(UserActivity user, int button, Class<T> screen, String table) {
		user.findViewById(button).performClick();
		T activity = next(user, screen);
		waitForMedia(activity, table);
		return activity;
	}

	private static ViewPager pager(Activity activity) {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** Presses the button on the card that shows the text and returns the dialog it ends in. */
	private static AlertDialog press(Activity screen, String text, int button) {
		// The latest dialog is taken before the click and handed to dialogAfter, so that the
		// dialog this click raises can be told from one an earlier step left behind.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		pageWith(pager(screen), text).findViewById(button).performClick();
		return dialogAfter(before);
	}

	/**
	 * A successful action ends in this dialog. After OK, the proposals screen starts again as a
	 * new ProposalActivity, so the old reference is dropped and the new one is waited on before
	 * the next press.
	 */
	private static ProposalActivity restart(ProposalActivity screen, AlertDialog success) {
		assertEquals("Operacja zakończona powodzeniem", message(success));
		ok(success);
		ProposalActivity again = next(screen, ProposalActivity.class);
		waitForMedia(again, Db.T_PROPOSAL_CARD);
		return again;
	}

	private static UserActivity menu(Activity screen) {
		screen.findViewById(R.id.BackButton).performClick();
		return next(screen, UserActivity.class);
	}

	/**
	 * The widget tab comes up as a new ProposalActivity, not as a page of the current one. Unlike
	 * open, nothing is waited on here.
	 */
	private static ProposalActivity widgetTab(ProposalActivity proposals) {
		proposals.findViewById(R.id.WidgetButton).performClick();
		return next(proposals, ProposalActivity.class);
	}

	/** Logs in and goes straight to proposals, whose synchronisation brings the user's own card for accept-and-send. */
	private static ProposalActivity proposals(String email) {
		return open(login(email, "haslo123"), R.id.ProposalButton, ProposalActivity.class, Db.T_PROPOSAL_CARD);
	}

	@Test
	public void propositionsAcceptDeclineAndAcceptSend() {
		ProposalActivity proposals = proposals("ewa@firma.example");
		// Ewa starts with three proposal cards, one for each name pressed below.
		assertEquals(3, pager(proposals).getAdapter().getCount());

		proposals = restart(proposals, press(proposals, "Kowalski", R.id.AcceptButton));
		proposals = restart(proposals, press(proposals, "Nowak", R.id.DeclineButton));
		proposals = restart(proposals, press(proposals, "Wiśniewska", R.id.ASendButton));
		// All three were handled, so 3 - 3 leaves no page.
		assertEquals(0, pager(proposals).getAdapter().getCount());

		ContactActivity contacts = open(menu(proposals), R.id.ContactButton, ContactActivity.class, Db.T_COLLECTION_CARD);
		assertTrue(shows(pager(contacts), "Kowalski"));
		assertTrue(shows(pager(contacts), "Wiśniewska"));
		// Accept and accept-and-send both add the card to contacts; decline does not.
		assertFalse(shows(pager(contacts), "Nowak"));

		ProposalActivity sender = open(login("marek@firma.example", "haslo123"), R.id.ProposalButton, ProposalActivity.class, Db.T_PROPOSAL_CARD);
		// Accept-and-send is checked from the other side: Ewa's own card is expected among marek's
		// proposals as Ewa Lis.
		assertTrue(shows(pager(sender), "Ewa Lis"));
	}

	@Test
	public void widgetRequestsAcceptDeclineAcceptSendAndRefusal() throws Exception {
		ProposalActivity requests = widgetTab(proposals("ewa@firma.example"));
		assertEquals(4, pager(requests).getAdapter().getCount());

		// the service drops request 603 meanwhile, so accepting it is refused
		ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/declinerequest/i/603", new ArrayList<>());
		AlertDialog refusal = press(requests, "Zieliński", R.id.AcceptButton);
		assertEquals("Operacja nie powiodła się", message(refusal));
		ok(refusal);
		// A refused action ends on the main menu instead of reopening proposals, so proposals are
		// opened again from there.
		ProposalActivity proposals = open(next(requests, UserActivity.class), R.id.ProposalButton, ProposalActivity.class, Db.T_PROPOSAL_CARD);

		String[] shown = { "Mazur", "Wójcik", "Bąk" };
		int[] buttons = { R.id.AcceptButton, R.id.DeclineButton, R.id.ASendButton };
		// restart brings back the proposals screen, not the widget tab, so each pass reopens the
		// tab first. Pass 0 accepts Mazur, pass 1 declines Wójcik and pass 2 accepts and sends
		// Bąk.
		for (int i = 0; i < shown.length; i++) {
			requests = widgetTab(proposals);
			proposals = restart(requests, press(requests, shown[i], buttons[i]));
		}
		// Four requests, less the three handled and the one the service dropped, leave 4 - 3 - 1 =
		// 0.
		assertEquals(0, pager(widgetTab(proposals)).getAdapter().getCount());

		ContactActivity contacts = open(menu(proposals), R.id.ContactButton, ContactActivity.class, Db.T_COLLECTION_CARD);
		assertTrue(shows(pager(contacts), "Mazur"));
		assertTrue(shows(pager(contacts), "Bąk"));
		assertFalse(shows(pager(contacts), "Wójcik"));

		// The widget accept-and-send is checked from the other side: Ewa's card is expected in
		// biuro's proposals.
		ProposalActivity firm = open(login("biuro@firma.example", "haslo123"), R.id.ProposalButton, ProposalActivity.class, Db.T_PROPOSAL_CARD);
		assertTrue(shows(pager(firm), "Ewa Lis"));
	}
}
