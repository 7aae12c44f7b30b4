/*
 * Shows the email and password form, checks the input locally, and passes valid credentials to
 * AuthorizationActivity for a login. When that activity reports a failure, it reopens this screen
 * with the entered values and the server message, which onCreate puts back into the fields. A user
 * who logged in successfully before also gets an offline button that skips the server.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.zalvidex.cloudcard.model.ProjectHttpClient;

public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		final EditText email = (EditText) findViewById(R.id.emailField);
		final EditText password = (EditText) findViewById(R.id.passwordField);
		
		// Fields are prefilled only when both the email and password extras are present; the error
		// message extra may be absent.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("AUTHORIZATION_EMAIL") != null && 
					getIntent().getExtras().getString("AUTHORIZATION_PASSWORD") != null) {
				String emailS = getIntent().getExtras().getString("AUTHORIZATION_EMAIL");
				String passwordS = getIntent().getExtras().getString("AUTHORIZATION_PASSWORD");
				String messageS = getIntent().getExtras().getString("AUTHORIZATION_ERROR");
				email.setText(emailS);
				password.setText(passwordS);
				TextView message = (TextView)findViewById(R.id.messageField);
				message.setText(messageS);			
			}
		}
		
		Button enter = (Button) findViewById(R.id.enterButton);
		enter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order and each failing one overwrites message, so only the
				// last failure is shown. With a malformed email and a 3-character password, the
				// dialog reports the short password.
				String message = null;
				boolean isError = false;
				if (checkEmail(email.getText().toString()) == false) {
					message = getString(R.string.MessageItIsNotEmailFormat);
					isError = true;
				}					
				if (email.getText().length() > 30) {
					message = getString(R.string.MessageToLongEmail);
					isError = true;
				}
				if (password.getText().length() > 30) {
					message = getString(R.string.MessageToLongPassword);
					isError = true;
				}
				if (password.getText().length() < 5) {
					message = getString(R.string.MessageToShortPassword);
					isError = true;
				}
				if (isError) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setMessage(message)
						   .setTitle(R.string.message_title_info);
					builder.setPositiveButton(R.string.message_positive, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				               }
				           });
				
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// No AUTHORIZATION_REGISTER extra is set, so AuthorizationActivity performs a
					// login.
					Intent intent = new Intent(LoginActivity.this, AuthorizationActivity.class);
					intent.putExtra("AUTHORIZATION_EMAIL", email.getText().toString());
					intent.putExtra("AUTHORIZATION_PASSWORD",password.getText().toString());
					startActivity(intent);
				}
			}
		});
		

		// AuthorizationActivity sets LAST_LOGIN to true after a successful login.
		SharedPreferences shared = getSharedPreferences("AUTHORIZATION", Activity.MODE_PRIVATE);
		Boolean status = shared.getBoolean("LAST_LOGIN", false);
		Button offline = (Button) findViewById(R.id.offlineButton);
		if (status) {
			offline.setVisibility(View.VISIBLE);
			offline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offline mode is set on the shared HTTP client, and the user screen then
					// opens without contacting the server.
					ProjectHttpClient.setMode(ProjectHttpClient.IS_OFFLINE);
					Intent intent = new Intent(LoginActivity.this, UserActivity.class);
					startActivity(intent);
				}
			});			
		}
		
	}
	
	public Boolean checkEmail(String email) {
		Pattern pattern;
		Matcher matcher;

		pattern = Pattern.compile(".+@.+\\.[a-z]+");
		matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}

	@Override
	public void onBackPressed() {
		// Returns to MainActivity with MAIN_BACK, so it shows its buttons instead of logging in
		// automatically.
		Intent start = new Intent(this, MainActivity.class);
		start.putExtra("MAIN_BACK", true);
        startActivity(start);
        finish();
	}
}
