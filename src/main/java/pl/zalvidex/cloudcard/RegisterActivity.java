/*
 * Shows a registration form with an email field, two password fields and a terms checkbox, and
 * checks them locally. If they pass, it sends the credentials to AuthorizationActivity with a
 * register flag. If the activity is opened with email and password extras, it refills the fields
 * from them and shows the error extra. The terms button and back navigation replace this screen
 * instead of stacking on top of it.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
			final EditText email = (EditText)findViewById(R.id.emailField);
			final EditText password = (EditText)findViewById(R.id.passwordField);
			final EditText password2 = (EditText)findViewById(R.id.password2Field);
			final CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox1);
			// Refilling needs both the email and the password extras, but the error extra may be
			// missing.
			if(getIntent().getExtras() != null)
				if(getIntent().getExtras().getString("AUTHORIZATION_EMAIL") != null && getIntent().getExtras().getString("AUTHORIZATION_PASSWORD") != null){
					String emailS = getIntent().getExtras().getString("AUTHORIZATION_EMAIL");
					String passwordS = getIntent().getExtras().getString("AUTHORIZATION_PASSWORD");
					String messageS = getIntent().getExtras().getString("AUTHORIZATION_ERROR");
					email.setText(emailS);
					password.setText(passwordS);
					// Both password fields get the same value, so the equality check passes when
					// the user submits again.
					password2.setText(passwordS);
					TextView message = (TextView)findViewById(R.id.messageField);
					message.setText(messageS);				
			}
			Button statut = (Button) findViewById(R.id.button1);
			statut.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, StatutActivity.class);
				startActivity(intent);
				// Finishing here means the user returns from StatutActivity through its button,
				// which starts a new RegisterActivity with empty fields.
				finish();
			}
			});
		Button enter = (Button) findViewById(R.id.enterButton);
		enter.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				String message = null;
				boolean error = false;
				// later checks override the message of earlier ones
				if (checkEmail(email.getText().toString())==false) {message = getString(R.string.MessageItIsNotEmailFormat); error=true;}
				if (email.getText().length()>30) {message = getString(R.string.MessageToLongEmail); error=true;}
				if (password.getText().length()>30) {message = getString(R.string.MessageToLongPassword); error=true;}
				if (password.getText().length()<5) {message = getString(R.string.MessageToShortPassword); error=true;}
				if (checkBox.isChecked()==false) {message = getString(R.string.MessageCheckTermsOfUse); error=true;}
				// This check runs last, so its message wins: a 3-character password that differs
				// from the confirmation reports the mismatch, not the short length.
				if (password.getText().toString().equals(password2.getText().toString())==false) {message = getString(R.string.MessagePasswordsDifferent); error=true;}
				if(error){ 
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
					builder.setMessage(message)
						   .setTitle(R.string.message_title_info);
					builder.setPositiveButton(R.string.message_positive, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   
					           }
					       });
					AlertDialog dialog = builder.create();
		            dialog.show();
				} else {
				// This activity is not finished, so it stays underneath AuthorizationActivity.
				Intent intent = new Intent(RegisterActivity.this, AuthorizationActivity.class);				
				intent.putExtra("AUTHORIZATION_EMAIL",email.getText().toString());
				intent.putExtra("AUTHORIZATION_PASSWORD",password.getText().toString());
				intent.putExtra("AUTHORIZATION_REGISTER", true);
				startActivity(intent);
				}
			}
		});
	}
	@Override
	public void onStart() {
		super.onStart();
		// The tracker calls are paired with onStart and onStop so each visible period of the
		// screen is recorded.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	public Boolean checkEmail(String email) {
		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
		}
	@Override
	public void onBackPressed() {
	    // Back opens MainActivity with MAIN_BACK set and finishes this screen, instead of
	    // returning to whatever came before.
	    Intent start= new Intent(this, MainActivity.class);
	    start.putExtra("MAIN_BACK", true);
	    startActivity(start);
	    finish();
	}
}
