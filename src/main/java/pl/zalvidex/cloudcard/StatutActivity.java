/*
 * Shows the terms screen. Its button starts a new RegisterActivity and finishes this one. Back
 * instead opens MainActivity with MAIN_BACK set, as the registration screen does.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class StatutActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statut);
		Button statut = (Button) findViewById(R.id.button1);
		statut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// No extras are passed, so the registration fields start empty.
				Intent intent = new Intent(StatutActivity.this, RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	    @Override
	    public void onBackPressed() {
	        Intent start= new Intent(this, MainActivity.class);
	        start.putExtra("MAIN_BACK", true);
	        startActivity(start);
	        finish();
	    }
}
