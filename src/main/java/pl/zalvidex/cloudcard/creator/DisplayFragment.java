/*
 * Acts as the creator's start page: it renders the current card preview and offers buttons that
 * jump the pager straight to the other pages. Jump targets depend on CAN_TEMPLATE from the CREATOR
 * preferences, because page positions differ between the six-page and three-page layouts that
 * CreatorAdapter sets up. change re-renders the preview when another page edits the card.
 */
package pl.zalvidex.cloudcard.creator;

import android.content.Context;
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

public class DisplayFragment extends Fragment {
	private Cursor designRowset;
	public CreatorActivity activity;	
	private String table;
	private String userId;
	
	private CreatorAdapter adapter;
	
	public DisplayFragment(Cursor rowset, CreatorActivity activity, String userId, CreatorAdapter adapter){
		this.designRowset = rowset;
		this.activity = activity;
		this.userId = userId;
		this.adapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.creator_display, container, false);
				
		SharedPreferences sharedPref = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE); 
		// Read once per view creation and captured by the click handlers; the default 0 means
		// three-page mode if the key is missing.
		final int can_template = sharedPref.getInt("CAN_TEMPLATE", 0);
		
		FileManager f = new FileManager();
		String muid = "file://"+f.getFileRoot(activity).getAbsolutePath()+"/moderncard/"+this.userId+"/d/"+designRowset.getInt(0)+"/";
		
		/* KONTENT */
		String cnt = adapter.prepareContent();
		
		ZalvidexWebView webView = (ZalvidexWebView) rootView.findViewById(R.id.webView1);	
		webView.clearCache(true);	
		cnt = Card.generate(activity, webView, cnt);
		
		webView.loadDataWithBaseURL(null, cnt, "text/html", "UTF-8", null);
		/* KONTENT */
		
		Button design = (Button) rootView.findViewById(R.id.DesignButton);
		// Design, background and colour pages exist only in six-page mode; otherwise their buttons
		// get no click handler and are hidden with INVISIBLE, which keeps their space in the
		// layout.
		if(can_template == 1){
		design.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Target indices must stay in step with CreatorAdapter.getItem: design 1,
				// background 2, logo/avatar 3, form 4, colour 5.
				activity.pager.setCurrentItem(1, false);			
			}
		});
		}else{
			design.setVisibility(View.INVISIBLE);
		}
		
		Button background = (Button) rootView.findViewById(R.id.BackgroundButton);
		if(can_template == 1){
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.pager.setCurrentItem(2, false);			
			}
		});
		}else{
			background.setVisibility(View.INVISIBLE);
		}
		
		Button avatar = (Button) rootView.findViewById(R.id.AvatarButton);
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logo/avatar page is at 3 with six pages and at 1 with three.
				if(can_template == 1){
					activity.pager.setCurrentItem(3, false);
				}else{
					activity.pager.setCurrentItem(1, false);
				}
			}
		});
		
		Button form = (Button) rootView.findViewById(R.id.FormButton);
		form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form page is at 4 with six pages and at 2 with three.
				if(can_template == 1){
					activity.pager.setCurrentItem(4, false);
				}else{
					activity.pager.setCurrentItem(2, false);
				}				
			}
		});
		
		Button color = (Button) rootView.findViewById(R.id.ColorButton);
		if(can_template == 1){
		color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.pager.setCurrentItem(5, false);			
			}
		});
		}else{
			color.setVisibility(View.INVISIBLE);
		}
		
		return rootView;
	}
	
	public void change(String cnt){
		View rootView = getView();
		// Skipped while the page has no view, since rendering needs its WebView; the next
		// onCreateView renders current content.
		if(rootView != null){
			ZalvidexWebView webView = (ZalvidexWebView) rootView.findViewById(R.id.webView1);	
			webView.clearCache(true);
			
			cnt = Card.generate(activity, webView, cnt);
			
			webView.loadDataWithBaseURL(null, cnt, "text/html", "UTF-8", null);
		}
	}
}
