/*
 * Signs a user in or registers them, then prepares local storage and runs a full synchronization
 * before opening UserActivity. onCreate reads the credentials from intent extras and starts
 * ServerLogin, whose background thread posts them to the login or register endpoint. Its
 * onPostExecute hands the JSON reply to serverAuthorizationFinish on the UI thread. On success
 * that method saves the session to the AUTHORIZATION preferences, creates the user's folder and
 * database, and starts ServerSynchronization, whose completion opens UserActivity. On failure a
 * dialog shows the server message and then returns to the login or register screen.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.ProjectHttpClient;
import pl.zalvidex.cloudcard.model.Synchronization;
import pl.zalvidex.filemanager.FileManager;

public class AuthorizationActivity extends Activity {

	public String email;
	public String password;
	public boolean authorizationRegister;
	/**
	 * Compared with the per-user VERSION preference after each successful login; a mismatch stores
	 * this value and clears that user's CONTACT_SYNCH flag.
	 */
	private int version = 15;

	private ServerLogin serverLoginThread;
	private ServerSynchronization serverSynchronization;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A recreated instance with restored state does not repeat the login; it hands control to
		// MainActivity and closes itself.
		if (savedInstanceState != null) {
			super.onCreate(null);
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onCreate(savedInstanceState);
			// Shared static context for the HTTP client, set before this activity makes the login
			// request.
			ProjectHttpClient.context = this;
			setContentView(R.layout.activity_authorization);

			// Get extra data about authorization
			email = getIntent().getExtras().getString("AUTHORIZATION_EMAIL");
			password = getIntent().getExtras().getString(
					"AUTHORIZATION_PASSWORD");
			if (getIntent().getExtras().getBoolean("AUTHORIZATION_REGISTER")) {
				authorizationRegister = true;
			} else {
				authorizationRegister = false;
			}

			// Login thread execute
			serverLoginThread = new ServerLogin();
			serverLoginThread.setCredentials(email, password,
					authorizationRegister);
			serverLoginThread.execute();
		}
	}

	public void serverAuthorizationFinish(JSONObject result) {
		TextView message = (TextView) findViewById(R.id.messageField);
		try {
			// Any status other than "ok" takes the failure branch. A reply without a status field
			// throws JSONException, which is only logged, and the screen stays as it is.
			if (result.getString("status").equals("ok")) {
				message.setText(R.string.AuthorizationFinish);
				ProjectHttpClient.setMode(ProjectHttpClient.IS_ONLINE);

				SharedPreferences authorization = getSharedPreferences("AUTHORIZATION", Activity.MODE_PRIVATE);
				String userId = result.getString("userid");
				// Example: for user id 42 with VERSION42 stored as 14 (or absent, read as 0),
				// VERSION42 becomes 15 and CONTACT_SYNCH42 is reset to false; if it already holds
				// 15, both keys stay untouched.
				int version = authorization.getInt("VERSION" + userId, 0);
				SharedPreferences.Editor editor = authorization.edit();
				if (version != this.version) {
                    editor.putInt("VERSION" + userId, this.version);
					editor.putBoolean("CONTACT_SYNCH" + userId, false);
				}
				// MainActivity reads these credentials and LAST_LOGIN to log in again
				// automatically on a later start; commit writes them synchronously before storage
				// setup continues.
				editor.putString("EMAIL", email);
				editor.putString("PASSWORD", password);
				editor.putBoolean("LAST_LOGIN", true);
				editor.putString("USER_ID", userId);
				editor.putString("USER_ROLE", result.getString("role"));
				editor.commit();

				// SD write abilities check
				boolean result_directory = true;
				FileManager fileManager = new FileManager();
				// mkdir creates only the last path segment, so this depends on the moderncard
				// folder that MainActivity creates first. An existing folder is kept and counts as
				// success.
				File folder = new File(fileManager.getFileRoot(this) + "/moderncard/" + userId);
				if (!folder.exists()) {
					result_directory = folder.mkdir();
				}
				if (result_directory == false) {
					message.setText("Nie udało się zapisać danych");
				} else {
					// The user's database is opened, created and closed here on the UI thread,
					// before the synchronization task is started.
					Db dbModel = new Db(userId, this);
					dbModel.openConnection();
					dbModel.createDb();
					dbModel.closeConnection();

					serverSynchronization = new ServerSynchronization();
					serverSynchronization.execute(userId);
				}
			} else {

				Intent intent;
				// The failed attempt goes back to the screen it came from, carrying the entered
				// email and password plus the server message so that screen can prefill its
				// fields.
				if (authorizationRegister) {
					intent = new Intent(this, RegisterActivity.class);
				} else {
					intent = new Intent(this, LoginActivity.class);
				}
				intent.putExtra("AUTHORIZATION_EMAIL", email);
				intent.putExtra("AUTHORIZATION_PASSWORD", password);
				intent.putExtra("AUTHORIZATION_ERROR", result.getString("message"));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(result.getString("message"))
						.setTitle(R.string.message_title_info);
				builder.setPositiveButton(R.string.message_positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Navigation waits for the dialog's positive button, so the
								// message is seen before the activity closes.
								startActivity(intent);
								finish();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result is ignored: the user screen opens whether or not synchronization succeeded.
	 */
	public void serverSynchronizationFinish(Boolean result) {
		Intent intent = new Intent(this, UserActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs the login or register request off the UI thread and delivers the JSON reply through
	 * onPostExecute.
	 */
	public class ServerLogin extends AsyncTask<Integer, Integer, JSONObject> {

		private String email;
		private String password;
		private boolean authorizationRegister;
		public String error;

		public void setCredentials(String email, String password,
				boolean authorizationRegister) {
			this.email = email;
			this.password = password;
			this.authorizationRegister = authorizationRegister;
		}

		@Override
		protected JSONObject doInBackground(Integer... params) {
			JSONObject jObject;
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("email", email));
			postParameters.add(new BasicNameValuePair("password", password));
			try {
				if (authorizationRegister) {
					jObject = ProjectHttpClient.executeHttpPost("https://cardservice.example/api/authorization/register",
							postParameters);
				} else {
					jObject = ProjectHttpClient.executeHttpPost("https://cardservice.example/api/authorization/login",
							postParameters);
				}
			} catch (Exception e) {
				// A failed request, for example with no connection, becomes a reply shaped like a
				// server error. serverAuthorizationFinish then shows the dialog and sends the user
				// back to the form.
				error = e.toString();			
				jObject = new JSONObject();
				try {
					jObject.put("status", "error");
					jObject.put("message", "Nie można nawiązać połączenia z serwerem");
				} catch (JSONException e1) {
					jObject = null;
				}
			}
			return jObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			serverAuthorizationFinish(result);
		}
	}

	public class ServerSynchronization extends AsyncTask<String, Integer, Boolean> {

		public String error;

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] must be the user id that serverAuthorizationFinish passes to execute.
			String iduser = params[0];
			Synchronization synchModel = new Synchronization(iduser, AuthorizationActivity.this);
			// Exceptions from the synchronization are caught and kept in error, and the task
			// always returns true, so a failed synchronization still leads to UserActivity.
			try {
				synchModel.process(Synchronization.ALL_DESIGN);
			} catch (Exception e) {
				error = e.getMessage();	
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			serverSynchronizationFinish(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// cancel(true) interrupts the background work, and a cancelled AsyncTask skips
			// onPostExecute, so no callback reaches this destroyed activity.
			if (serverLoginThread != null) {
				serverLoginThread.cancel(true);
			}
			if (serverSynchronization != null) {
				serverSynchronization.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// An AnimationDrawable can only run once the window is attached and focused, which is why
		// the loader is started here rather than in onCreate.
		ImageView loader = (ImageView) findViewById(R.id.imageView1);
		loader.setBackgroundResource(R.anim.loader_animation);

		AnimationDrawable loaderAnimation = (AnimationDrawable) loader
				.getBackground();
		loaderAnimation.start();

		if (hasFocus) {
			loaderAnimation.start();
		} else {
			loaderAnimation.stop();
		}
	}

	@Override
	public void onBackPressed() {
		// MAIN_BACK tells MainActivity not to log in again automatically with the stored
		// credentials.
		Intent start = new Intent(this, MainActivity.class);
		start.putExtra("MAIN_BACK", true);
        startActivity(start);
        finish();
	}

}
