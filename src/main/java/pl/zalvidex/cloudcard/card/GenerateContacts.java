/*
 * Copies the device phone book into the phone-card table on a background thread, then reports
 * completion to the launching activity. doInBackground empties Db.T_PHONE_CARD and turns each
 * phone-number row (id, display name, number) into a card JSON object with blank other fields,
 * inserted with type 3. onPostExecute runs on the UI thread and calls serverApiFinish on the
 * activity, which is cast to ICard.
 */
package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

import pl.zalvidex.cloudcard.model.Db;

public class GenerateContacts extends AsyncTask<Boolean, Integer, Boolean> {

	private Activity activity;
	private String userId;
	private int type;

	public GenerateContacts(Activity activity, int type, String userId) {

		this.activity = activity;
		this.type = type;
		this.userId = userId;

	}

	@Override
	protected Boolean doInBackground(Boolean... params) {

		// This URI lists phone-number rows, so a contact with two numbers becomes two cards.
		Cursor phones = this.activity.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		phones.moveToFirst();
		JSONObject obj;
		Db dbModel = new Db(this.userId, this.activity);
		dbModel.openConnection();
		// The table is cleared first, so a rerun replaces earlier imports instead of adding
		// duplicates.
		dbModel.deleteTable(Db.T_PHONE_CARD);
		while (!phones.isAfterLast()) {
			obj = new JSONObject();
			try {
				// The id of the phone row becomes the card id.
				obj.put("idbusinesscard", phones.getInt(0));
				obj.put("iddesign", 1);
				obj.put("templateedit", 0);
				obj.put("field_name", phones.getString(1));
				obj.put("field_phone", phones.getString(2));
				obj.put("ctr_date", 0);
				obj.put("code", 0);
				obj.put("field_position", "");
				obj.put("field_uphone", "");
				obj.put("field_email", "");
				obj.put("field_skype", "");
				obj.put("field_font", "");
				obj.put("field_theme", "");
				obj.put("field_firmname", "");
				obj.put("field_address1", "");
				obj.put("field_address2", "");
				obj.put("field_page", "");
				obj.put("field_uphone", "");
				obj.put("field_fb", "");
				obj.put("field_citation", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// Type 3 marks cards imported from the phone book
				dbModel.insertCardRow(obj, Db.T_PHONE_CARD, 3);
			} catch (SQLException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			phones.moveToNext();
		}
		phones.close();
		dbModel.closeConnection();

		return true;
	}

	protected void onPostExecute(Boolean result) {

		// The type given to the constructor is handed back so the activity can tell which action
		// finished; 0 is passed as the success code.
		ICard iCard = (ICard) this.activity;
		iCard.serverApiFinish(type, 0);

	}

}
