package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONObject;

import pl.zalvidex.cloudcard.model.ApiCall;

/**
 * Runs one ApiCall in the background and reports to the activity, which must implement ICard:
 * serverApiFinish when the service answers status ok, serverApiError otherwise.
 */
public class ServerApi extends AsyncTask<ApiCall, Integer, JSONObject> {

	private Activity activity;
	private int type;

	public ServerApi(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	protected JSONObject doInBackground(ApiCall... apiCall) {
		try {
			return apiCall[0].process();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		ICard activity = (ICard) this.activity;
		if (result != null && "ok".equals(result.optString("status"))) {
			activity.serverApiFinish(type, 0);
		} else {
			activity.serverApiError(type, 0);
		}
	}
}
