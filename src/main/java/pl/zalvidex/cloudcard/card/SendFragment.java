/*
 * Adds three actions to a card page that ContactFragment builds: send the card to a typed email,
 * open it in CreatorActivity for editing, and delete it. Send and delete call serverApiStart(1)
 * and then run an ApiCall through ServerApi, which reports back to the activity, so that activity
 * must implement ICard. The edit intent is filled when the view is built, so it carries the row's
 * values of that moment.
 */
package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.creator.CreatorActivity;
import pl.zalvidex.cloudcard.model.ApiCall;

/**
 * One of the user's own cards, shown as ContactFragment does, with send to an email, edit in the
 * creator and delete.
 */
public class SendFragment extends ContactFragment {
	private Cursor cardRowset;
	private Activity activity;

	public SendFragment(Integer position, String userId, Cursor cardRowset, String[] design, String table, Integer viewId, Activity activity, Integer type) {
		super(position, userId, cardRowset, design, table, viewId, activity, type);
		this.cardRowset = cardRowset;
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// super left the shared cursor on this fragment's row
		final int cardId = cardRowset.getInt(0);
		// The email is read at click time, so what the user types after the page is built is sent;
		// an empty field is sent as an empty string.
		final EditText email = (EditText) v.findViewById(R.id.sendEmail);

		v.findViewById(R.id.SendButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				ApiCall api = new ApiCall();
				api.command = ApiCall.C_SEND_PROPOSITION;
				api.userCardId = cardId;
				api.email = email.getText().toString();
				execute(api);
			}
		});

		// the extras that CreatorAdapter reads in edit mode
		final Intent edit = new Intent(activity, CreatorActivity.class);
		edit.putExtra("ID_EDIT", cardId);
		// Columns 18, 16, 1 and 17 are read by position, so they depend on the column order of the
		// query behind the cursor.
		edit.putExtra("CAN_TEMPLATE", cardRowset.getInt(18));
		edit.putExtra("design_id", cardRowset.getInt(16));
		// Copies every column whose name starts with field_ under that same name, read as a string
		// whatever its stored type.
		for (String column : cardRowset.getColumnNames()) {
			if (column.startsWith("field_")) {
				edit.putExtra(column, cardRowset.getString(cardRowset.getColumnIndex(column)));
			}
		}
		// Joins columns 1 and 17 with a space and trims, so "A" and "" give "A" rather than "A ".
		edit.putExtra("field_name", (cardRowset.getString(1) + " " + cardRowset.getString(17)).trim());
		v.findViewById(R.id.EditButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				// The list screen is finished after the creator starts, so back from the creator
				// does not land on a stale list.
				activity.startActivity(edit);
				activity.finish();
			}
		});

		v.findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				ApiCall api = new ApiCall();
				api.command = ApiCall.C_DELETE_CARD;
				api.userCardId = cardId;
				execute(api);
			}
		});
		return v;
	}

	/**
	 * The type is always 1 here, while ProposalFragment passes its own type to both calls.
	 */
	private void execute(ApiCall api) {
		((ICard) activity).serverApiStart(1);
		new ServerApi(activity, 1).execute(api);
	}
}
