/*
 * Shows the card preview for the background step and lets the user pick a background image.
 * onCreateView renders the adapter's current content into the web view and wires the upload button
 * to a file browser that is launched through the hosting activity, whose result handler stores the
 * picture. change re-renders the preview whenever new content is pushed to this fragment.
 */
package pl.zalvidex.cloudcard.creator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pl.zalvidex.cloudcard.Card;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.filemanager.FileManager;
import pl.zalvidex.object.ZalvidexWebView;

import ua.com.vassiliev.androidfilebrowser.FileBrowserActivity;

public class BackgroundFragment extends Fragment {
	
	private String table;
	private Cursor designRowset;
	public Activity activity;
	private String userId;
	private CreatorAdapter adapter;
	
	/**
	 * Keeps the cursor, activity, user id and adapter passed in by the caller; the adapter
	 * supplies the preview content each time a view is created.
	 */
	public BackgroundFragment(Cursor designRowset, Activity activity, String userId, CreatorAdapter adapter) {
		this.designRowset = designRowset;
		this.activity = activity;
		this.userId = userId;
		this.adapter = adapter;	
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.creator_background, container, false);
		
		
		final FileManager fileManager = new FileManager();
		
		String s = "file://" + fileManager.getFileRoot(this.activity).getAbsolutePath() +"/moderncard/"+ this.userId +"/d/"+ this.designRowset.getInt(0)+"/";
		String content = adapter.prepareContent();
		
		
		ZalvidexWebView w = (ZalvidexWebView) v.findViewById(R.id.webView1);
		
		// Clearing the cache, disk files included, keeps a file rewritten under the same name from
		// being shown from cache.
		w.clearCache(true);
		
		w.loadDataWithBaseURL(null,Card.generate(this.activity, w, content), "text/html", "UTF-8",null);
		
		Button startBrowserButton = (Button) v.findViewById(R.id.UploadBackgroundButton);
		
		startBrowserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  Intent fileExploreIntent = new Intent(
					    "ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
					    null,
					    activity,
					    FileBrowserActivity.class
					    );
				// Request code 0 marks a background pick; the result goes to the activity's
				// onActivityResult, not to this fragment, because the activity starts the browser.
				activity.startActivityForResult(
					    fileExploreIntent,
					    0
					    );
			}
		});
		
		return v;
	}
	
	public void change(String content) {
		View v = this.getView();
		
		// getView is null before onCreateView and after the view is destroyed; then nothing is
		// drawn, and the next onCreateView takes fresh content from adapter.prepareContent.
		if(v != null) {
			ZalvidexWebView w = (ZalvidexWebView) v.findViewById(R.id.webView1);
			w.clearCache(true);
			w.loadDataWithBaseURL(null,Card.generate(this.activity, w, content), "text/html", "UTF-8",null);
		} 
	}
	
	
}
