/*
 * Shows the card preview for the colour step and lets the user choose the background and text
 * colours. Each of the two buttons opens a colour-picker dialog. On OK, the chosen colour is
 * written as a #RRGGBB string into the shared CREATOR preferences, and adapter.changeContent(3) is
 * called so the previews can be rebuilt. change reloads this fragment's web view with new content
 * when its view exists, and cancelling a dialog leaves the preferences untouched.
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

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorFragment extends Fragment {
	
    private String table;
	private Cursor designRowset;
	public CreatorActivity activity;
	private String userId;
	private CreatorAdapter adapter;

	
	/**
	 * Takes the CreatorActivity itself rather than a plain Activity; it is used as the dialog
	 * context, the preferences owner and the context for Card.generate.
	 */
	public ColorFragment(Cursor designRowset, CreatorActivity activity, String userId, CreatorAdapter adapter) {
		this.designRowset = designRowset;
		this.activity = activity;
		this.userId = userId;
		this.adapter = adapter;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.creator_color, container, false);
		
	
		final FileManager fileManager = new FileManager();
		
		
		String s = "file://" + fileManager.getFileRoot(this.activity).getAbsolutePath() +"/moderncard/"+ this.userId +"/d/"+ this.designRowset.getInt(0)+"/";
		String content = adapter.prepareContent();
		
		ZalvidexWebView w = (ZalvidexWebView) v.findViewById(R.id.webView1);
		
		// Drops cached resources, disk files included, before each load so the preview is built
		// from the current files.
		w.clearCache(true);
		
		w.loadDataWithBaseURL(null, Card.generate(this.activity, w, content), "text/html", "UTF-8",  null);
		
		Button textBackgroundButton = (Button) v.findViewById(R.id.TextBackgroundButton);
		
		textBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, -560, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						// CREATOR is the same preferences file that CreatorActivity clears on
						// start and sends as the card map when the card is saved.
						SharedPreferences creator = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
						
						SharedPreferences.Editor editor = creator.edit();
					
						// Store the colour as #RRGGBB, dropping the alpha byte
						editor.putString("COLOR_BACKGROUND", "#" + Integer.toHexString(color).substring(2, 8));
						
						// commit writes synchronously, so the colour is already stored when
						// changeContent(3) runs.
						editor.commit();
						
						adapter.changeContent(3);
					}
					// Cancelling stores nothing and leaves the preview as it is.
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						
					}
				});
		
				dialog.show();
			}
		});
		
		Button textColorButton = (Button) v.findViewById(R.id.TextColorButton);
		
		textColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, -560, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						SharedPreferences creator = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
						
						SharedPreferences.Editor editor = creator.edit();
					
						// Same conversion as for the background: 0xFF336699 gives "ff336699",
						// which is cut to "#336699".
						editor.putString("COLOR_TEXT", "#" + Integer.toHexString(color).substring(2, 8));
						
						editor.commit();
						
						adapter.changeContent(3);
					}
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						
					}
				});
		
				dialog.show();
			}
		});

		return v;
	}
	
	
	public void change(String content) {
		View v = this.getView();
		// With no view yet, or after it is destroyed, the update is skipped; onCreateView later
		// reads current content from the adapter.
		if(v != null) {
			ZalvidexWebView w = (ZalvidexWebView) v.findViewById(R.id.webView1);
			w.clearCache(true);
			w.loadDataWithBaseURL(null, Card.generate(this.activity, w, content), "text/html", "UTF-8",  null);
		}
	}
	
	
}
