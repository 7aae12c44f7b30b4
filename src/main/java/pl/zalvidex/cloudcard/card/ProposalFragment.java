package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.model.ApiCall;
import pl.zalvidex.cloudcard.model.Db;

/**
 * Shows a proposal card as ContactFragment does, with accept, decline and accept-and-send. Type 1
 * rows are propositions of other users' cards, type 2 rows widget requests named by specialid.
 */
public class ProposalFragment extends ContactFragment {
	private Cursor cardRowset;
	private String userId;
	private Activity activity;
	private Integer type;

	public ProposalFragment(Integer position, String userId, Cursor cardRowset, String[] design, String table, Integer viewId, Activity activity, Integer type) {
		super(position, userId, cardRowset, design, table, viewId, activity, type);
		this.cardRowset = cardRowset;
		this.userId = userId;
		this.activity = activity;
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// super left the shared cursor on this fragment's row
		int cardId = cardRowset.getInt(0);
		int specialId = cardRowset.getInt(19);
		setAction(v, R.id.AcceptButton, ApiCall.C_ACCEPT_PROPOSITION, ApiCall.C_ACCEPT_REQUEST, cardId, specialId);
		setAction(v, R.id.DeclineButton, ApiCall.C_DECLINE_PROPOSITION, ApiCall.C_DECLINE_REQUEST, cardId, specialId);
		setAction(v, R.id.ASendButton, ApiCall.C_ACCEPTSEND_PROPOSITION, ApiCall.C_ACCEPTSEND_REQUEST, cardId, specialId);
		return v;
	}

	private void setAction(View v, int buttonId, final String propositionCommand, final String requestCommand, final int cardId, final int specialId) {
		v.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				// ApiCall reads only the ids that its command needs
				ApiCall api = new ApiCall();
				api.command = type == 2 ? requestCommand : propositionCommand;
				api.specialId = specialId;
				api.userCardId = cardId;
				if (api.command.equals(ApiCall.C_ACCEPTSEND_PROPOSITION)) {
					api.userCardId = ownCardId();
					api.propositionCardId = cardId;
				}
				((ICard) activity).serverApiStart(type);
				new ServerApi(activity, type).execute(api);
			}
		});
	}

	// the user's own card, sent back to the proposer; 0 when the user has none
	private int ownCardId() {
		Db dbModel = new Db(userId, activity);
		dbModel.openConnection();
		Cursor userCard = dbModel.getRowsetCardToGenerateCard(Db.T_USER_CARD, Db.NONE_CARD_TYPE, null);
		int id = userCard.moveToFirst() ? userCard.getInt(0) : 0;
		userCard.close();
		dbModel.closeConnection();
		return id;
	}
}
