/*
 * Start screen: on each resume it settles where files are stored and prepares the moderncard
 * folder and background image. It then either logs in again automatically with saved credentials
 * or wires the login and register buttons. The STORAGE_MODE and LAST_LOGIN preferences it reads
 * live in the AUTHORIZATION file shared with the other activities. The back flag, set by the
 * MAIN_BACK extra or by any pause, limits the automatic login to the first resume of a launch
 * without that extra.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pl.zalvidex.cloudcard.model.ProjectHttpClient;
import pl.zalvidex.filemanager.FileManager;

public class MainActivity extends Activity {

	private boolean back = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ProjectHttpClient.context = this;
		
		// The layout and every check below run in onResume, so they are redone each time the
		// activity returns to the foreground.
		setContentView(R.layout.activity_main);

		SharedPreferences shared = getSharedPreferences("AUTHORIZATION", Activity.MODE_PRIVATE);
		final FileManager fileManager = new FileManager();

		
	    // 0 means no mode has been chosen yet; the first run fixes it to external or internal
	    // depending on whether external storage is mounted then. Later, a stored external mode
	    // with no mounted card stops here with a message, while a stored internal mode is kept
	    // even after a card is mounted.
	    int mode = shared.getInt("STORAGE_MODE", 0);
	    // Set storage mode
	    String state = Environment.getExternalStorageState();
	    final TextView message =  (TextView)findViewById(R.id.messageField);
	    // External storage
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (mode==0) {
		    	SharedPreferences.Editor editor = shared.edit();   
		    	editor.putInt("STORAGE_MODE", FileManager.EXTERNAL);
		    	editor.commit();
	    	}
	    // Internal storage
	    } else {
	    	if (mode==0) {
		    	SharedPreferences.Editor editor = shared.edit();   
		    	editor.putInt("STORAGE_MODE", FileManager.INTERNAL);
		    	editor.commit();
	    	} else if (mode==FileManager.EXTERNAL) {
		    	message.setText("Aplikacja do działania wymaga karty SD");
		    	return;
	    	}
	    }
		
		// SD write abilities check
		boolean result_directory = true;
		// This folder must exist before AuthorizationActivity creates the per-user folder inside
		// it with mkdir.
		File folder = new File(fileManager.getFileRoot(this)+"/moderncard");
		if(!folder.exists()) {
			result_directory = folder.mkdir();
		}
		if (result_directory==false) {
        	message.setText("Nie udało się zapisać danych na karcie SD");
        } else {
        	final String imagePath = fileManager.getFileRoot(this).getAbsolutePath()+"/moderncard/";
        	// Get and save background
			String name = "bg.JPEG";
			// The background is rewritten on every resume from the bg drawable as JPEG at quality
			// 85. If writing fails, the method returns before any button is wired.
			File file = new File(imagePath + name);
			FileManager.delete(file);
        	Bitmap background = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg);
    		try {
				OutputStream fOut = new FileOutputStream(file);
				background.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.flush();
	            fOut.close();
				background.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			SharedPreferences paginationSP = getSharedPreferences("PAGINATION", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = paginationSP.edit();
			// Contact pagination restarts from 0 each time this screen is resumed.
			editor.putInt("CONTACT", 0);
			editor.commit();
        
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().getBoolean("MAIN_BACK")) {
					back = true;
				}
			}
        
			Boolean status = shared.getBoolean("LAST_LOGIN", false);
			// Example: a launch with LAST_LOGIN true and no MAIN_BACK extra opens
			// AuthorizationActivity. On coming back from it, onPause has already set back, so the
			// buttons are shown instead.
			if (status && !back) {
				String email = shared.getString("EMAIL", "");
				String password = shared.getString("PASSWORD", "");
				Intent intent = new Intent(MainActivity.this, AuthorizationActivity.class);
				intent.putExtra("AUTHORIZATION_EMAIL", email);
				intent.putExtra("AUTHORIZATION_PASSWORD", password);
				startActivity(intent);
			} else {
		        Button login = (Button)findViewById(R.id.loginButton);
				Button register = (Button)findViewById(R.id.registerButton);
				login.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				});	
				register.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
						startActivity(intent);
					}
				});
				Button facebook = (Button)findViewById(R.id.facebookButton);	
				facebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});	
			}
        }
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
	public void onPause() {
		super.onPause();
		// Once paused, the activity does not log in automatically on any later resume.
		if (back == false) {
			back = true;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
