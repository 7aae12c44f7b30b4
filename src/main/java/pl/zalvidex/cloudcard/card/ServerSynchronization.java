/*
 * Runs one synchronization of the given type on a worker thread and passes its success flag to the
 * hosting ICard activity.
 */
package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.os.AsyncTask;

import pl.zalvidex.cloudcard.model.Synchronization;

/**
 * Klasa synchronizacja z serwerem
 */
public class ServerSynchronization extends AsyncTask<String, Integer, Boolean> {

	private String synchronizationType;
	private Activity activity;

	public ServerSynchronization(Activity activity, String synchronizationType) {
		this.activity = activity;
		this.synchronizationType = synchronizationType;
	}

	@Override
	protected Boolean doInBackground(String... iduser) {

		Boolean status = true;

		// The first argument is the user id.
		Synchronization synchModel = new Synchronization(iduser[0],this.activity);

		try {
			synchModel.process(synchronizationType);
		} catch (Exception e) {
			// Any exception marks the run as failed, and the model connection is closed here.
			status = false;
			synchModel.closeConnection();
			e.printStackTrace();
		}

		return status;
	}

	@Override
	protected void onPostExecute(Boolean status) {
		// The activity must implement ICard.
		ICard activity = (ICard) this.activity;
		activity.serverSynchronizationFinish(status);
	}
}
