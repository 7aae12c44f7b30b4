/*
 * Shows the card creator's logo and avatar step: it renders the current card as HTML in a web view
 * and offers buttons that open a file browser. The logo button works only when the CREATOR
 * preferences hold CAN_TEMPLATE equal to 1; otherwise it is hidden. Both buttons start the browser
 * through the host activity, so the chosen file is delivered to that activity's result handling,
 * not to this fragment. change re-renders the preview with new content once the view exists.
 */
package pl.zalvidex.cloudcard.creator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class LogoAvatarFragment extends Fragment {
	
	private Cursor designRowset;
	public Activity activity;
	private String userId;
	private CreatorAdapter adapter;
	private String table;
	
	/**
	 * Keeps the references it is given; the cursor must already be positioned on a design row,
	 * because onCreateView reads its column 0.
	 */
	public LogoAvatarFragment(Cursor designRowset, Activity activity, String userId, CreatorAdapter adapter) {
		this.designRowset = designRowset;
		this.activity = activity;
		this.userId = userId;
		this.adapter = adapter;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.creator_logoavatar, container, false);
		
		// CAN_TEMPLATE defaults to 0 when it was never stored, so logo upload stays disabled
		// unless something has saved 1.
		SharedPreferences preferences = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
		int can_template = preferences.getInt("CAN_TEMPLATE", 0);
		
		FileManager fileManager = new FileManager();
		
		String baseUrl = "file://"+fileManager.getFileRoot(activity).getAbsolutePath()+"/moderncard/"+userId+"/d/"+designRowset.getInt(0)+"/";
		String content = adapter.prepareContent();
		ZalvidexWebView webView = (ZalvidexWebView) v.findViewById(R.id.webView1);
			
		webView.clearCache(true);
		// The HTML comes from Card.generate applied to the adapter's prepared content; the base
		// URL and history URL are both null.
		webView.loadDataWithBaseURL(null, Card.generate(activity,webView,content), "text/html", "UTF-8", null);
		Button startLogoBrowserButton = (Button) v.findViewById(R.id.UploadLogoButton);
		
		if(can_template == 1){
		
			startLogoBrowserButton.setOnClickListener(new View.OnClickListener() {
			@Override
					public void onClick(View v) {
						Intent fileExploreIntent = new Intent(
								"ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
										null,
									    activity,
									    FileBrowserActivity.class
									);
						// Request code 1 differs from the avatar button's 2, so the result the
						// activity receives can tell which picture was chosen.
						activity.startActivityForResult(
											    fileExploreIntent,
											    1
											);
					}
				});
		}
		else{
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			startLogoBrowserButton.setVisibility(Button.INVISIBLE);
		}
		Button startAvatarBrowserButton = (Button) v.findViewById(R.id.UploadAvatarButton);
		
		
		startAvatarBrowserButton.setOnClickListener(new View.OnClickListener() {
			@Override
					public void onClick(View v) {
						Intent fileExploreIntent = new Intent(
								"ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
										null,
									    activity,
									    FileBrowserActivity.class
									);
						activity.startActivityForResult(
											    fileExploreIntent,
											    2
											);
					}
				});
		
		
		return v;
	}
	
	public void change(String content) {
		View v = this.getView();
		// getView is null before onCreateView has run or after the view is destroyed; the new
		// content is then dropped without error.
		if(v != null) {
			ZalvidexWebView webView = (ZalvidexWebView) v.findViewById(R.id.webView1);
			webView.clearCache(true);
			webView.loadDataWithBaseURL(null,Card.generate(activity,webView,content), "text/html", "UTF-8", null);
		}
	}

	
}
