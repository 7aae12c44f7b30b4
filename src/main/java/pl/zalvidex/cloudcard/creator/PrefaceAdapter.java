/*
 * Lists the designs in a cursor as image buttons showing each design's preface picture. Tapping
 * one stores that design's id and content in the CREATOR preferences and asks the fragment's
 * adapter to rebuild from position 0. All rows share one cursor: getView moves it to the requested
 * position, then reads column 0 as the design id and column 1 as its content, the column order
 * Db.getRowsetDesignToCreator returns.
 */
package pl.zalvidex.cloudcard.creator;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import pl.zalvidex.cloudcard.R;
import pl.zalvidex.filemanager.FileManager;

public class PrefaceAdapter extends BaseAdapter {

	private Cursor designRowset;
	private Context context;
	private String userId;
	private DesignFragment fragment;
	
	public PrefaceAdapter(Context context, Cursor designRowset, String userId, DesignFragment fragment) {
		this.context = context;
		this.designRowset = designRowset;
		this.userId = userId;
		this.fragment = fragment;
	}
	
	@Override
	public int getCount() {
		return designRowset.getCount();
	}

	/**
	 * Items and ids are the positions themselves; row data lives only in the cursor.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The cursor is shared by all rows, so it must be moved to this position before any column
		// is read.
		designRowset.moveToPosition(position);

		// A fresh view is inflated every time; convertView is not reused.
		View v = LayoutInflater.from(context).inflate(R.layout.preface, parent, false);
		ImageButton image = (ImageButton) v.findViewById(R.id.imageButton1);
		
		FileManager fileManager = new FileManager();
		
		String background = fileManager.getFileRoot(context).getAbsolutePath()+"/moderncard/"+userId+"/d"+designRowset.getInt(0)+"/preface.JPEG";
		
		// If the picture file is missing, createFromPath yields no drawable and the button is left
		// without a background; any exception is only printed and the row is still returned.
		try{
			image.setBackgroundDrawable(Drawable.createFromPath(background));
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// The id and content are copied into the listener now, because the shared cursor will have
		// moved to another row by the time of the click.
		OnClickPosition onClick = new OnClickPosition();
		onClick.id = designRowset.getInt(0);
		onClick.fragment = fragment;
		onClick.content = designRowset.getString(1);
		onClick.context = context;
		image.setOnClickListener(onClick);
		
		return v;
	}
	
	public class OnClickPosition implements View.OnClickListener{
		
		public int id=0;
		public String content;
		private DesignFragment fragment;
		public Context context;
		
		@Override
		public void onClick(View v) {
			
			SharedPreferences preferences = context.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("ID_DESIGN", id);
			editor.putString("CONTENT", content);
			// commit writes before returning, so the new ID_DESIGN and CONTENT are stored when
			// changeContent runs.
			editor.commit();
			
			fragment.adapter.changeContent(0);
		}
		
	}

}
