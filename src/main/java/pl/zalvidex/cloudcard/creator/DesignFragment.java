/*
 * Shows a live card preview above a gallery of available designs, with back and forward buttons
 * that step the gallery selection within fixed bounds. The preview HTML comes from the adapter's
 * prepareContent and passes through Card.generate before loading; change repeats that render when
 * another page reports an edit.
 */
package pl.zalvidex.cloudcard.creator;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;

import pl.zalvidex.cloudcard.Card;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.filemanager.FileManager;
import pl.zalvidex.object.ZalvidexWebView;

public class DesignFragment extends Fragment {
	private Cursor designRowset;
	public Activity activity;	
	private String table;
	private String userId;
	
	public CreatorAdapter adapter;
	
	/**
	 * Bounds for the arrow buttons, fixed in the constructor from the design count.
	 */
	private final int minCount, maxCount;
	
	public DesignFragment(Cursor rowset, Activity activity, String userId, CreatorAdapter adapter){
		this.designRowset = rowset;
		this.activity = activity;
		this.userId = userId;
		this.adapter = adapter;
		
		// With more than two designs the buttons keep the selection within 1 to count-2; five
		// designs, for example, allow positions 1 to 3. With two or fewer the range is 0 to
		// count-1.
		int cnt = this.designRowset.getCount();
		if(cnt > 2){
			this.maxCount = cnt - 1;
			this.minCount = 1;
		}else{
			this.maxCount = cnt;
			this.minCount = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.creator_design, container, false);
		
		FileManager f = new FileManager();
		String muid = "file://"+f.getFileRoot(activity).getAbsolutePath()+"/moderncard/"+this.userId+"/d/"+designRowset.getInt(0)+"/";		
		
		/* KONTENT */
		String cnt = this.adapter.prepareContent();
		
		ZalvidexWebView webView = (ZalvidexWebView) rootView.findViewById(R.id.webView1);
		// The cache is cleared on each render so image files rewritten at the same path are loaded
		// fresh.
		webView.clearCache(true);
		
		cnt = Card.generate(activity, webView, cnt);
		
		webView.loadDataWithBaseURL(null, cnt, "text/html", "UTF-8", null);
		/* KONTENT */
		
		final Gallery g = (Gallery) rootView.findViewById(R.id.DesignPreface);
		// This local named adapter hides the CreatorAdapter field for the rest of the method; the
		// gallery gets its own PrefaceAdapter over the same design cursor.
		PrefaceAdapter adapter = new PrefaceAdapter(activity, designRowset, userId, this);
		
		g.setAdapter(adapter);
		Button b1 = (Button) rootView.findViewById(R.id.imageButton1);
		Button b2 = (Button) rootView.findViewById(R.id.imageButton2);
			
		// Starts at the lower bound, so with more than two designs the second one is selected
		// first.
		g.setSelection(minCount, true);
			
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = g.getSelectedItemPosition();
				if(position > minCount){
					position--;
					g.setSelection(position, true);
				}
			}
		});
		
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = g.getSelectedItemPosition();
				if(position < maxCount-1){
					position++;
					g.setSelection(position, true);
				}
			}
		});
			
		return rootView;
	}
	
	public void change(String cnt){
		View rootView = getView();
		// With no view the call is dropped; the next onCreateView renders current content anyway.
		if(rootView != null){
			ZalvidexWebView webView = (ZalvidexWebView) rootView.findViewById(R.id.webView1);	
			webView.clearCache(true);
			
			cnt = Card.generate(activity, webView, cnt);			
			webView.loadDataWithBaseURL(null, cnt, "text/html", "UTF-8", null);
		}
	}
}
