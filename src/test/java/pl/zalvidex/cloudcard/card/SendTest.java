/*
 * Checks the user's own cards screen: sending a card by email, editing it through the creator and
 * deleting it. Each action ends in a result dialog, whose text is asserted before the next screen
 * is followed. After a success, SendActivity starts again and is waited on for the user-card
 * table. A refusal goes back to the main menu instead.
 */
package pl.zalvidex.cloudcard.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.zalvidex.cloudcard.Screens.*;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.creator.CreatorActivity;
import pl.zalvidex.cloudcard.model.Db;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	private static SendActivity myCards(UserActivity user) {
		user.findViewById(R.id.SendButton).performClick();
		SendActivity send = next(user, SendActivity.class);
		waitForMedia(send, Db.T_USER_CARD);
		return send;
	}

	private static ViewPager pager(SendActivity send) {
		return (ViewPager) send.findViewById(R.id.pager);
	}

	private static AlertDialog press(View page, int button) {
		// The dialog shown before the click is recorded, so that dialogAfter returns the one this
		// click raises rather than an older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(button).performClick();
		return dialogAfter(before);
	}

	/**
	 * Always works on Jan Kos's card. It types the address into that page's email field, then
	 * presses that page's send button and returns the resulting dialog.
	 */
	private static AlertDialog sendTo(SendActivity send, String email) {
		View kos = pageWith(pager(send), "Jan Kos");
		((EditText) kos.findViewById(R.id.sendEmail)).setText(email);
		return press(kos, R.id.SendButton);
	}

	@Test
	public void sendingACardMakesItAProposalAndAnUnknownEmailIsRefused() {
		SendActivity send = myCards(login("jan@firma.example", "haslo123"));
		AlertDialog sent = sendTo(send, "anna@firma.example");
		assertEquals("Operacja zakończona powodzeniem", message(sent));
		ok(sent);
		send = next(send, SendActivity.class);
		waitForMedia(send, Db.T_USER_CARD);

		// An address with no account is refused. After OK the app returns to the menu rather than
		// reloading the cards.
		AlertDialog refused = sendTo(send, "nikt@firma.example");
		assertEquals("Operacja nie powiodła się", message(refused));
		ok(refused);
		next(send, UserActivity.class);

		UserActivity anna = login("anna@firma.example", "haslo123");
		anna.findViewById(R.id.ProposalButton).performClick();
		ProposalActivity proposals = next(anna, ProposalActivity.class);
		waitForMedia(proposals, Db.T_PROPOSAL_CARD);
		// The first send made Jan Kos's card a proposal for Anna.
		assertTrue(shows((ViewPager) proposals.findViewById(R.id.pager), "Jan Kos"));
	}

	@Test
	public void editOpensTheCreatorFilledAndSavingChangesTheCard() {
		SendActivity send = myCards(login("jan@firma.example", "haslo123"));
		pageWith(pager(send), "Igor Lipa").findViewById(R.id.EditButton).performClick();
		CreatorActivity creator = next(send, CreatorActivity.class);
		waitForMedia(creator, Db.T_DESIGN);
		ViewPager pages = (ViewPager) creator.findViewById(R.id.pager);
		// Page 4 of the creator holds the form fields, which Edit fills from the chosen card.
		View form = pageView(pages, 4);
		assertEquals("Igor Lipa", ((EditText) form.findViewById(R.id.field_name)).getText().toString());
		assertEquals("Asystent", ((EditText) form.findViewById(R.id.field_position)).getText().toString());
		((EditText) form.findViewById(R.id.field_position)).setText("Kierownik");

		creator.findViewById(R.id.saveButton).performClick();
		// No dialog was taken before the save click here, unlike in press, so null is passed.
		AlertDialog saved = dialogAfter(null);
		assertEquals("Operacja zakończona powodzeniem", message(saved));
		ok(saved);
		send = next(creator, SendActivity.class);
		waitForMedia(send, Db.T_USER_CARD);
		// Saving leads back to the cards screen, which must show the new position and no longer
		// the old one.
		assertTrue(shows(pager(send), "Kierownik"));
		assertFalse(shows(pager(send), "Asystent"));
	}

	@Test
	public void deleteRemovesTheCard() {
		SendActivity send = myCards(login("jan@firma.example", "haslo123"));
		AlertDialog deleted = press(pageWith(pager(send), "Ala Wrona"), R.id.DeleteButton);
		assertEquals("Operacja zakończona powodzeniem", message(deleted));
		ok(deleted);
		send = next(send, SendActivity.class);
		waitForMedia(send, Db.T_USER_CARD);
		assertFalse(shows(pager(send), "Wrona"));
		// Only the chosen card goes; the other card, Jan Kos, stays.
		assertTrue(shows(pager(send), "Jan Kos"));
	}
}
