/*
 * Shows contact cards in a pager with an alphabet pagination strip. Each onResume shows a loader.
 * When ProjectHttpClient.getMode() is true and NOSYNCHRONIZE is absent, it starts
 * ServerSynchronization; otherwise it calls serverSynchronizationFinish(true) directly.
 * serverSynchronizationFinish builds the card screen through process() from the intent's TYPE and
 * SEARCH extras, then starts ServerMedia, whose finish refreshes the pages. The filter, search and
 * sync buttons relaunch this activity with new extras and NOSYNCHRONIZE, so a relaunch skips the
 * server sync. The selected page is stored under "CONTACT" in the "PAGINATION" preferences and
 * restored on the next build.
 */
package pl.zalvidex.cloudcard.card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

import pl.zalvidex.cloudcard.MainActivity;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.ProjectHttpClient;
import pl.zalvidex.cloudcard.model.Synchronization;

public class ContactActivity extends FragmentActivity implements ICard {

	/**
	 * Settings used to build the screen: the table to show, the fragment class CardAdapter
	 * instantiates, and the layouts for the screen and each card.
	 */
	public String synchronizationType = Synchronization.COLLECTION_CARD;
    public String tableName = Db.T_COLLECTION_CARD;
    public Class fragmentClass = ContactFragment.class;
    public Integer viewId = R.layout.activity_contact;
    public Integer cardViewId = R.layout.card_contact;

    public CardView cardView;
    public ImageView loader;
	/**
	 * Set on resume and cleared by endProccess, so a late media result does not refresh an
	 * inactive screen.
	 */
	public Boolean activeFlag = true;   
	public Boolean switchFlag = true;
	
	/**
	 * Per-user flag read from "CONTACT_SYNCH" plus the user id; it decides what the contact button
	 * does.
	 */
	public Boolean isSynch = false;
	private String iduser;
    private ServerSynchronization serverSynchronization;
    private ServerMedia serverMedia;
    /**
     * Saved pager position, applied once after the cards are built.
     */
    private int startPage = 0;
    private Boolean flagSynchronize = true;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.gc();
		// Must run before any content view is set, so it comes before super.onCreate and before
		// anything calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// restored instance: restart from the main screen, without restoring its fragments
		if(savedInstanceState != null){
			super.onCreate(null);

			Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
		} else {
			super.onCreate(savedInstanceState);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		activeFlag = true;
		
        // The screen is rebuilt on each resume, starting from the loader layout until process()
        // replaces it.
        setContentView(R.layout.loader);
        loader = (ImageView) findViewById(R.id.loader);
        
        SharedPreferences settings = getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE);
        iduser = settings.getString("USER_ID", "");
        isSynch = settings.getBoolean("CONTACT_SYNCH" + iduser, false);   
                
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("NOSYNCHRONIZE")) {
        	// Only the activity's own relaunches set this extra, so a fresh entry always
        	// synchronizes when the mode allows it.
        	flagSynchronize = false;
        } 
        
        if(ProjectHttpClient.getMode() && flagSynchronize) {
        	serverSynchronization = new ServerSynchronization(this, synchronizationType);
            serverSynchronization.execute(iduser);
        }
        else {
        	// Passing true means no connection dialog appears; the cards are built from the local
        	// database.
        	serverSynchronizationFinish(true);
        }
	}	
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // The animation is reattached and started on every focus change, then stopped again if
        // focus was lost.
        this.loader.setBackgroundResource(R.anim.loader_animation);
        AnimationDrawable loaderAnimation = (AnimationDrawable) this.loader.getBackground();
        loaderAnimation.start();
        
        if(hasFocus) {
        	loaderAnimation.start();
        } else {
        	loaderAnimation.stop();
        }
    }
	
	@Override
	public void serverSynchronizationFinish(Boolean connectionFlag) {
		if(!connectionFlag) {
			// On a failed connection the dialog's only button returns to MainActivity, while
			// process() below still builds the cards from local data.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.message_connection)
	               .setTitle(R.string.message_title_info);
	        
	        builder.setPositiveButton(R.string.message_positive, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {       
			    	Intent intent = new Intent(ContactActivity.this, MainActivity.class);
				   	ContactActivity.this.startActivity(intent);
				   	ContactActivity.this.finish();
	            }
	        });

	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
		
		SharedPreferences pageSettings = getSharedPreferences("PAGINATION", Context.MODE_PRIVATE);
        startPage = pageSettings.getInt("CONTACT", 0);
       
        // Without a TYPE extra getInt returns 0, which is NONE_CARD_TYPE, and SEARCH is then null.
        if(this.getIntent().getExtras() != null) {
        	process(this.getIntent().getExtras().getInt("TYPE"), this.getIntent().getExtras().getString("SEARCH"));
        } else {
        	process();
        }
        
		// Media download starts only after process() has created cardView, which serverMediaFinish
		// refreshes.
		if(ProjectHttpClient.getMode() && flagSynchronize) {
	        serverMedia = new ServerMedia(iduser, this);
	        serverMedia.execute(tableName);
        }
	}
        
	public void process() {
		process(Db.NONE_CARD_TYPE, null);
	}
	
	public void process(Integer type) {
		process(type, null);
	}
	
	public void process(String search) {
		process(Db.NONE_CARD_TYPE, search);
	}
	
	public void process(Integer type, String search) {
    	// Replaces the loader layout, so every view lookup below refers to the card screen.
    	setContentView(viewId);
    	ViewPager pager = (ViewPager) findViewById(R.id.pager);
        
        // type 3 shows the phone contacts table
        if(type == 3) {
        	cardView = new CardView(pager, this.getSupportFragmentManager(), this, Db.T_PHONE_CARD, type, search, fragmentClass, cardViewId);
        } else {
        	cardView = new CardView(pager, this.getSupportFragmentManager(), this, tableName, type, search, fragmentClass, cardViewId);
        }
        
        // Forces the pages to rebuild against the freshly loaded cursor.
        cardView.refresh();
        final EditText searchText = (EditText) findViewById(R.id.editText1);
        // A null search leaves the field empty.
        searchText.setText(search);
        
        ImageButton searchButton = (ImageButton) findViewById(R.id.SearchButton);
    	searchButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) { 
    			// Search keeps the current type and relaunches instead of refiltering in place, so
    			// the adapter is rebuilt with the new query.
    			Intent intent = new Intent(ContactActivity.this, ContactActivity.class);
				intent.putExtra("NOSYNCHRONIZE", true);
				intent.putExtra("TYPE", type);
				intent.putExtra("SEARCH", searchText.getText().toString());
				startActivity(intent);
				finish();
    		}
        });
        
        Button allButton = (Button) findViewById(R.id.AllButton);
    	Button firmButton = (Button) findViewById(R.id.FirmButton);
    	Button contButton = (Button) findViewById(R.id.ContactButton);
    	    	
    	if(type == 3) {
    		// In the phone contacts view the contact button triggers contact generation instead of
    		// switching tables.
    		contButton.setText("Synchronizacja");
    		contButton.setTextSize(8);
    	}
    	
    	allButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(ContactActivity.this, ContactActivity.class);
				intent.putExtra("NOSYNCHRONIZE", true);
				intent.putExtra("TYPE", Db.NONE_CARD_TYPE);
				startActivity(intent);
		   		finish(); 
    		}
        });
    	
    	firmButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(ContactActivity.this, ContactActivity.class);
				intent.putExtra("NOSYNCHRONIZE", true);
				// Relaunches with TYPE 2, which the adapter passes to the card query.
				intent.putExtra("TYPE", 2);
				startActivity(intent);
				finish(); 
    		}
        });
    	
    	Button backButton = (Button) findViewById(R.id.BackButton);
    	backButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) { 
    			Intent intent = new Intent(ContactActivity.this, UserActivity.class);
	   			startActivity(intent);
	   			finish(); 
    		}
        });
    	
    	contButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {  
    			// Three cases: in the type 3 view, contacts are regenerated. On the first press
    			// for this user, the flag is stored and contacts are generated. Otherwise the type
    			// 3 view opens directly.
    			if(type == 3) {
    				serverApiStart(1);
    		        // The 1 matches the synchronization id that serverApiFinish answers by
    		        // relaunching in the type 3 view.
    		        GenerateContacts generateContacts = new GenerateContacts(ContactActivity.this, 1, iduser);
    		        generateContacts.execute(true);
			    } else if (!isSynch) {
			    	SharedPreferences settings = getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        // Committed before generation starts, so later presses skip straight to the
			        // type 3 view.
			        editor.putBoolean("CONTACT_SYNCH" + iduser, true);
			        editor.commit();
	    		    
	    		    serverApiStart(1);
    		        GenerateContacts generateContacts = new GenerateContacts(ContactActivity.this, 1, iduser);
    		        generateContacts.execute(true);
    		    } else {
	    			Intent intent = new Intent(ContactActivity.this, ContactActivity.class);
					intent.putExtra("NOSYNCHRONIZE", true);
					intent.putExtra("TYPE", 3);
					startActivity(intent);
					finish();
    		    }
    		}
    	});
        
        Pagination pagination = new Pagination(this, (Gallery) findViewById(R.id.pagination));
        String[] alphabet = pagination.getAlphabet();
        
        // Card position of the first card for each letter; needs cardView built with its cursor
        // loaded.
        final Map<Character, Integer> cardMap = cardView.getMap(alphabet);
        Map<Character, Integer> paginationMap = pagination.getMap();
        
        final Map<Integer, Integer> reverseMap = cardView.getReverseMap(cardMap, paginationMap); 
        
        // Selects the pagination letter for the first card; this is null if card 0 does not start
        // a mapped letter.
        pagination.changePosition(reverseMap.get(0));
        
        if(startPage > 0) {
        	cardView.changePosition(startPage);
        	// Reset after use, so later page jumps in this instance are not overridden by the
        	// stored value.
        	startPage = 0;
        }
        
        pagination.setOnPaginationChangeListener(new Pagination.OnPaginationChangeListener() {
			
			@Override
			public void onPaginationChange(String letter) {
				// Letters with no cards give null, which CardView.changePosition ignores; matching
				// is case-sensitive against the card data.
				cardView.changePosition(cardMap.get(letter.charAt(0)));
			} 
        });
        
        cardView.setOnPageChangeListener(new CardView.OnPageChangeListener() {
			
			@Override
			public void onPageChange(int position) {
			
				SharedPreferences pageSettings = getSharedPreferences("PAGINATION", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = pageSettings.edit();
		        // Stored on every selection and read back in serverSynchronizationFinish, so
		        // reopening the screen returns to this card.
		        editor.putInt("CONTACT", position);
		        editor.commit();

				// Only positions that start a letter have entries, so most pages give null here.
				pagination.changePosition(reverseMap.get(position));
			}
        });
	}
    
    @Override
    public void serverMediaProgress(Integer progress) {}
	
    @Override
    public void serverMediaFinish() {
    	// activeFlag is cleared in onPause and onStop and set again in onResume, so a late media
    	// result does not refresh a paused screen.
    	if(activeFlag) cardView.refresh(0);
    }
        
	@Override
	public void serverApiStart(int synchronization) {
	    
    }
    
    @Override
    public void serverApiError(int synchronization, int error) {
    	
    }
	
	@Override
	public void serverApiFinish(int synchronization, int response) {
        // Synchronization 1 is the contact generation started from the contact button; its result
        // is shown by reopening in the type 3 view without server sync.
        if(synchronization == 1) {
        	Intent intent = new Intent(ContactActivity.this, ContactActivity.class);
			intent.putExtra("NOSYNCHRONIZE", true);
			intent.putExtra("TYPE", 3);
			startActivity(intent);
			finish();
        }
	}

	@Override
	public void onPause() {
		// endProccess runs from both onPause and onStop; a second cancel of an already cancelled
		// AsyncTask only returns false.
		endProccess();
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		endProccess();
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	public void endProccess() {
		activeFlag = false;
		// Uses the same condition that created the tasks; the null checks cover tasks not yet
		// started.
		if(ProjectHttpClient.getMode() && flagSynchronize) {
        	if(serverMedia != null) serverMedia.cancel(true); 
            if(serverSynchronization != null) serverSynchronization.cancel(true);
		}
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy on the view tree still attached to the window, detaching
		// drawables so they no longer hold references to it.
		unbindDrawables(findViewById(R.id.Container));
	}
	
	@Override
	public void onBackPressed() {
	    // Back always leads to UserActivity instead of the previous screen, because the relaunches
	    // above finish each earlier instance.
	    Intent intent = new Intent(this, UserActivity.class);
	    startActivity(intent);
	    finish();
	}
	
	private void unbindDrawables(View view) {
		if(view != null){
			if(view.getBackground() != null ) {
				// Clearing the callback stops the drawable from keeping a reference to its view.
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
	
				// AdapterView subclasses such as Gallery throw UnsupportedOperationException from
				// removeAllViews, so that case is caught and the walk continues.
				try {
	      			((ViewGroup) view).removeAllViews();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
