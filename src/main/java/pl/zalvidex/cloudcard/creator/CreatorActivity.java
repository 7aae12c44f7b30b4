/*
 * Runs the card creator screen: it syncs designs and downloads media for the user, then shows a
 * pager of creator steps and uploads the finished card. onCreate clears the CREATOR preferences
 * and starts the sync task. Its callback, serverSynchronizationFinish, starts the media task, and
 * serverMediaFinish builds the pager and the save button. The step fragments and onActivityResult
 * write choices into CREATOR, and saving sends them all through ServerApi as a create or edit
 * call, with serverApiStart, serverApiError and serverApiFinish showing the loader and reporting
 * the outcome. onActivityResult checks, scales and saves picked images under fixed names in the
 * creator folder.
 */
package pl.zalvidex.cloudcard.creator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pl.zalvidex.cloudcard.MainActivity;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.cloudcard.UserActivity;
import pl.zalvidex.cloudcard.card.ICard;
import pl.zalvidex.cloudcard.card.SendActivity;
import pl.zalvidex.cloudcard.card.ServerApi;
import pl.zalvidex.cloudcard.card.ServerMedia;
import pl.zalvidex.cloudcard.card.ServerSynchronization;
import pl.zalvidex.cloudcard.model.ApiCall;
import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.cloudcard.model.Synchronization;
import pl.zalvidex.filemanager.FileManager;

public class CreatorActivity extends FragmentActivity implements ICreator , ICard{
	
	
	/**
	 * Built only in serverMediaFinish, so it is null until media loading has ended; the save
	 * button and onActivityResult both call into it.
	 */
	private CreatorAdapter adapter;
	public ViewPager pager;
	
	private ServerMedia serverMedia;
	private ServerSynchronization serverSynchronization;
	

	public Boolean activeFlag = true;
	
	
	/**
	 * These three public settings drive loading: the sync kind given to ServerSynchronization, the
	 * layout set once media has loaded, and the table name passed to ServerMedia.
	 */
	public String synchronizationType = Synchronization.ALL_DESIGN;
	public Integer viewId =  R.layout.activity_creator;
	public String tableName =  Db.T_DESIGN;
	
	/**
	 * Points at the loader image of the loader layout currently shown; onCreate and serverApiStart
	 * reassign it each time they set that layout.
	 */
	public ImageView loader;
	
	
	/**
	 * User id read from the AUTHORIZATION preferences, or an empty string when none is stored; it
	 * is passed to both server tasks.
	 */
	private String iduser;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		System.gc();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		// Every creator session starts with empty CREATOR preferences, so ID_EDIT reads as 0 and
		// earlier colours and image flags are gone.
		SharedPreferences creator = this.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
		creator.edit().clear().commit();
		
		// A restored instance is not resumed; go back to the main screen instead
		if (savedInstanceState != null) {
		    // Passing null keeps the framework from restoring saved fragments and views into an
		    // activity that is about to finish.
		    super.onCreate(null);
		    Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.loader);
	
			this.loader = (ImageView) this.findViewById(R.id.loader);
			
			SharedPreferences authorization=getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE);
			this.iduser = authorization.getString("USER_ID", "");
			
			serverSynchronization = new ServerSynchronization(this, this.synchronizationType);
			// The sync task reports back through serverSynchronizationFinish, and the loader
			// layout stays on screen until serverMediaFinish replaces it.
			serverSynchronization.execute(this.iduser);
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		

		// Setting the background yields a fresh AnimationDrawable; it is started here because an
		// AnimationDrawable started before the window has focus does not run.
		this.loader.setBackgroundResource(R.anim.loader_animation);
		AnimationDrawable loaderAnimation = (AnimationDrawable) this.loader.getBackground();
		loaderAnimation.start();

	    if (hasFocus) {
	    	loaderAnimation.start();
	    } else {
	    	loaderAnimation.stop();
	    }
	    
	}
	
	@Override
	public void serverSynchronizationFinish(Boolean result) {
		// On a failed sync, the dialog offers a way back to the main screen, but the media task
		// below is started in either case.
		if(!result) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.message_connection ).setTitle(R.string.message_title_info);
	    	builder.setPositiveButton(R.string.message_positive, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			Intent start =  new Intent(CreatorActivity.this, MainActivity.class);  
    		    	startActivity(start); 
    		    	finish();
	    		}
	    	});
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    }
		// ServerMedia reports to this activity through serverMediaProgress and serverMediaFinish;
		// the table name is its only execute argument.
		this.serverMedia = new ServerMedia(this.iduser, this);
		this.serverMedia.execute(this.tableName);

	}
	
	@Override
	public void serverMediaProgress(Integer position) {
		if(this.activeFlag) {
			
		}
		
	}
	
	@Override
	public void serverMediaFinish() {
		 // The loader is replaced by the layout from viewId, so the pager and its buttons exist
		 // only from this point on.
		 setContentView(this.viewId);
			
	         Button backButton = (Button) findViewById(R.id.BackButton);
	         
	         backButton.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {

	 		    	Intent start =  new Intent(CreatorActivity.this, UserActivity.class);  
	 		    	startActivity(start); 
	 		    	finish();
	 			}
	         });
			
	        pager = (ViewPager) findViewById(R.id.pager);
			// The step fragments read their preview content from this adapter through
			// prepareContent and are refreshed through changeContent.
			adapter = new CreatorAdapter(getSupportFragmentManager(), this);
			pager.setAdapter(adapter);
					    
			
			ImageButton upload = (ImageButton) findViewById(R.id.saveButton);
			
			upload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The form fragment may not exist yet if its page was never created;
					// updateData runs before the preferences are read below.
					if(adapter.formFragment != null) {
						adapter.formFragment.updateData();
					}
					
					FileManager fileManager = new FileManager();
					final File path = fileManager.getFileRoot(CreatorActivity.this);
					
					 SharedPreferences creator = CreatorActivity.this.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
					 
				
					 
					 // ID_EDIT absent or 0 means a new card; a positive id switches the call to
					 // editing that card.
					 Integer editId =  creator.getInt("ID_EDIT", 0);
					 
					 ApiCall api = new ApiCall();
					 
					 api.path = path;
					 
					 if(editId > 0  ) {
						 
						 api.userCardId = editId;
						 api.command = ApiCall.C_EDIT_CARD;

					 } else {
						 api.command = ApiCall.C_CREATE_CARD;
					 }
					 
					 // All CREATOR entries, such as the colours and the image type flags, go as
					 // the card map; path is the file root that the creator images are saved
					 // under.
					 api.map = creator.getAll();
										 
					 // The loader is shown before the task starts, and the same type 1 is given to
					 // the loader and to ServerApi.
					 CreatorActivity.this.serverApiStart(1);
					 
					 ServerApi serverApi = new ServerApi(CreatorActivity.this, 1);
					 
					 serverApi.execute(api);
					
				}
			});
		
	}
	
	@Override
	public void serverApiStart(int type) {
		// Replacing the layout removes the pager and its save button, so a second save cannot be
		// pressed while the call runs.
		setContentView(R.layout.loader);
		this.loader = (ImageView) this.findViewById(R.id.loader);
		this.loader.setBackgroundResource(R.anim.loader_animation);
		AnimationDrawable loaderAnimation = (AnimationDrawable) this.loader.getBackground();
		loaderAnimation.start();
	}

	@Override
	public void serverApiError(int type, int m) {
		
        
    	// Any API error ends the creator: confirming the dialog opens UserActivity and finishes
    	// this screen.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.message_action_error ).setTitle(R.string.message_title_error);
    	builder.setPositiveButton(R.string.message_positive, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			Intent start =  new Intent(CreatorActivity.this, UserActivity.class);  
    	    	startActivity(start); 
    	    	finish();
    		}
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
			
	}

	@Override
	public void serverApiFinish(int type, int m) {
		// On success the dialog is shown over the loader layout, and confirming moves on to
		// SendActivity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.message_action_success)
		       .setTitle(R.string.message_title_success);
		builder.setPositiveButton(R.string.message_action_success, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				  Intent intent = new Intent(CreatorActivity.this, SendActivity.class);
				  startActivity(intent);
				  finish(); 
			   }
		});
		AlertDialog dialog = builder.create();
		
		dialog.show();
			
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Called from onDestroy, so the tasks go on while the screen is paused or stopped. Cancels the
	 * running tasks and sets activeFlag to false.
	 * The null checks cover tasks not yet created: media only starts after sync finishes.
	 */
	public void endProccess() {
		this.activeFlag = false;
		
		if(this.serverMedia != null) this.serverMedia.cancel(true);
    	if(this.serverSynchronization != null) this.serverSynchronization.cancel(true);
	}


	// Carry the request code in the intent so the result tells which image was picked
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
	     intent.putExtra("requestCode", requestCode);
	     super.startActivityForResult(intent, requestCode);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  if(resultCode==RESULT_OK) {
		  
		  // The picked kind is read from the result intent's requestCode extra, giving 0 when it
		  // is absent: 0 is the background, 1 the logo and 2 the avatar, matching the file names
		  // chosen below.
		  int type = data.getIntExtra("requestCode", 0);
		  
		  // The file browser returns the chosen path in this extra.
		  String newFile = data.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet");
		  
		  File fileinfo = new File(newFile);
		  
		  // Directories, missing files and unreadable files are refused with an error dialog
		  // before any decoding takes place.
		  if(!fileinfo.isFile() || !fileinfo.canRead() ) {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
			    builder.setMessage(R.string.message_action_error).setTitle(R.string.message_title_error);
		     	builder.setPositiveButton(R.string.message_action_error, new DialogInterface.OnClickListener() {
		     			public void onClick(DialogInterface dialog, int id) {
		     				
		     			}
		     	});
		    
		     	builder.create().show();
		 	    
		 	    return;
		  }
		  
		  
		  // Byte limits are 500000 for a background and 200000 for a logo or avatar; any other
		  // kind keeps 0, so a non-empty file of that kind is refused as too large.
		  int maxSize = 0;
		  
		  if(type == 0) {
			  maxSize = 500000;
		  } else if(type == 1) {
			  maxSize = 200000;
		  } else if(type == 2) {
			  maxSize = 200000;
		  }
		  
		  if(fileinfo.length()> maxSize) {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
			  Resources res = getResources();
			  
			  // The limit is shown in megabytes, for example 500000 / 1000000 = 0.5, giving "...
			  // 0.5MB".
			  String message = res.getString(R.string.message_file_size_error) + " " + maxSize / 1000000F + "MB"; 
			  
			    builder.setMessage(message).setTitle(R.string.message_title_error);
		     	builder.setPositiveButton(R.string.message_action_error, new DialogInterface.OnClickListener() {
		     			public void onClick(DialogInterface dialog, int id) {
		     				
		     			}
		     	});
		    
		     	builder.create().show();
		 	    
		 	    return;
		  }
		  
		  FileManager fileManager = new FileManager();
		  String tempPath = fileManager.getFileRoot(this).getAbsolutePath() + "/moderncard/creator/";
		  
		  
		  
		  int dstWidth = 450;
		  int dstHeight = 450;

		  Bitmap in;
		  try{
			in = BitmapFactory.decodeFile(newFile);
			// decodeFile returns null for data it cannot read as an image, and that case returns
			// without a dialog.
			if(in == null) return;
		  } catch (Exception e) {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
			    builder.setMessage(R.string.message_action_error).setTitle(R.string.message_title_error);
		     	builder.setPositiveButton(R.string.message_action_error, new DialogInterface.OnClickListener() {
		     			public void onClick(DialogInterface dialog, int id) {
		     				
		     			}
		     	});
		    
		     	builder.create().show();
		 	    
		 	    return;
		  }
		  
		  int w = in.getWidth();
		  int h = in.getHeight();
		  String name;
		  Bitmap.CompressFormat format;
		  
		  
		  
		  // A background is scaled to a fixed 450x450 whatever its shape, while logos and avatars
		  // are fitted inside 150- or 100-pixel boxes.
		  if(type == 0) {
			  name = "bg.JPEG";
			  format = Bitmap.CompressFormat.JPEG;
		  } else if(type == 1) {
			  dstWidth = 150;
			  dstHeight = 150;
			  
			  // Keep the aspect ratio within the bounding box
			  if(w > h) {
				  dstHeight = dstWidth * h / w;
			  } else {
				  dstWidth = dstHeight * w / h;
			  }

			  name = "logo.PNG";
			  format = Bitmap.CompressFormat.PNG;
		  } else if(type == 2) {
			  dstWidth = 100;
			  dstHeight = 100;
			  
			  if(w > h) {
				  dstHeight = dstWidth * h / w;
			  } else {
				  dstWidth = dstHeight * w / h;
			  }
			  
			  name = "avatar.PNG";
			  format = Bitmap.CompressFormat.PNG;
		  } else {
			  return;
		  }
		  
		  // The old file is removed first, so the fixed name always holds the latest pick.
		  FileManager.delete(new File(tempPath + name));
		  
		  
		  in = Bitmap.createScaledBitmap(in, dstWidth, dstHeight, true);
		  File out = new File(tempPath + name);
		  OutputStream fOut;
		try {
			fOut = new FileOutputStream(out);
			// Quality 85 matters only for the JPEG background, since PNG output is lossless and
			// ignores it; recycle frees the scaled pixels once they are written.
			in.compress(format, 85, fOut);
		    fOut.flush();
		    fOut.close();
		    in.recycle();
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
	    
	    SharedPreferences creator = getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = creator.edit();
	    

	    // Here the request code passed to this method, not the extra, picks the flag: it sets that
	    // kind's TYPE_ entry to 1 in CREATOR, and changeContent refreshes page 1 for a background
	    // or page 2 for a logo or avatar.
	    if(requestCode == 0) {
	    	editor.putInt("TYPE_BACKGROUND", 1);
	    	editor.commit();
			adapter.changeContent(1);
	    } else if(requestCode == 1) {
	    	editor.putInt("TYPE_LOGO", 1);
	    	editor.commit();
			adapter.changeContent(2);
	    } else if(requestCode == 2) {
	    	editor.putInt("TYPE_AVATAR", 1);
	    	editor.commit();
			adapter.changeContent(2);
	    }
		
	
	  }
	  // super is called for every result, including cancelled ones, which skip all of the handling
	  // above.
	  super.onActivityResult(requestCode, resultCode, data);
	  
	}
	
	@Override
	protected void onDestroy(){
	    // Tasks are cancelled before teardown, and the Container views are unbound afterwards;
	    // findViewById returns null when the current layout lacks that id, and unbindDrawables
	    // allows for that.
	    endProccess();
	    super.onDestroy();
	    
	    unbindDrawables(findViewById(R.id.Container));
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to UserActivity and finishes this screen, the same as the Back button.
		Intent start =  new Intent(this, UserActivity.class);
		this.startActivity(start);
		finish();
	}
	
	/**
	 * Walks the view tree depth-first, clearing each background's callback so the drawables no
	 * longer hold their views, then empties every group.
	 */
	private void unbindDrawables(View view) {
		if(view != null) {
		    if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        try {
		    		((ViewGroup) view).removeAllViews();
		    	} catch (UnsupportedOperationException e) {
		    		e.printStackTrace();
		    	}
		    	
		    }
		}    
	}
	
	
}
