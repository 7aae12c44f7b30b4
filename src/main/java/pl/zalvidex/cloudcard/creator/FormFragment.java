/*
 * Edits the card's text fields. Each EditText is tied to a CREATOR preference key, filled from
 * that key when the view is first created, and written back when the user pages away. After
 * writing, it asks CreatorAdapter to re-render other pages so the previews show the new text. In
 * three-page mode the company fields and their labels are hidden but still saved.
 */
package pl.zalvidex.cloudcard.creator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.zalvidex.cloudcard.R;

public class FormFragment extends Fragment {
	
	private Cursor designRowset;
	public Activity activity;	
	private String userId;
	private CreatorAdapter adapter;
	
	/**
	 * Maps each CREATOR preference key to its EditText id; the keys match the placeholder names
	 * prepareContent substitutes into the template.
	 */
	private Map<String, Integer> formField = new HashMap<String, Integer>();	
	
	/**
	 * Starts false and becomes true after the first fill, so views re-created later are not
	 * reloaded from preferences.
	 */
	private Boolean firstTime = false;
	
	public FormFragment(Cursor rowset, Activity activity, String userId, CreatorAdapter adapter){
		this.designRowset = rowset;
		this.activity = activity;
		this.userId = userId;
		this.adapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.creator_form, container, false);
		SharedPreferences sharedPref = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
		
		// Re-put on every view creation; because the keys repeat, the map still holds exactly
		// twelve entries.
		formField.put("field_name", R.id.field_name);
		formField.put("field_position", R.id.field_position);
		formField.put("field_uphone", R.id.field_uphone);
		formField.put("field_email", R.id.field_email);
		formField.put("field_skype", R.id.field_skype);
		formField.put("field_firmname", R.id.field_firmname);
		formField.put("field_address1", R.id.field_address1);
		formField.put("field_address2", R.id.field_address2);
		formField.put("field_page", R.id.field_page);
		formField.put("field_phone", R.id.field_phone);
		formField.put("field_fb", R.id.field_fb);
		formField.put("field_citation", R.id.field_citation);
		

		if(!firstTime){
			Iterator<Map.Entry<String, Integer>> iterator = formField.entrySet().iterator();
			
			while(iterator.hasNext()){
				Map.Entry<String, Integer> mapEntry = iterator.next();
				EditText field = (EditText) rootView.findViewById(mapEntry.getValue());
				field.setText(sharedPref.getString(mapEntry.getKey(), ""));
			}
			
			firstTime = true;
		}
		
		
		int can_template = sharedPref.getInt("CAN_TEMPLATE", 0);
		
		// Three-page mode hides the company-related fields and labels with GONE so they take no
		// space; updateData still copies their text back.
		if(can_template == 0){
			rootView.findViewById(R.id.field_firmname).setVisibility(View.GONE);
			rootView.findViewById(R.id.field_address1).setVisibility(View.GONE);
			rootView.findViewById(R.id.field_address2).setVisibility(View.GONE);
			rootView.findViewById(R.id.field_page).setVisibility(View.GONE);
			rootView.findViewById(R.id.field_phone).setVisibility(View.GONE);
			rootView.findViewById(R.id.field_fb).setVisibility(View.GONE);
			
			rootView.findViewById(R.id.field_citation).setVisibility(View.GONE);
			
			rootView.findViewById(R.id.l_address1).setVisibility(View.GONE);
			rootView.findViewById(R.id.l_firmname).setVisibility(View.GONE);
			rootView.findViewById(R.id.l_address2).setVisibility(View.GONE);
			rootView.findViewById(R.id.l_page).setVisibility(View.GONE);
			rootView.findViewById(R.id.l_phone).setVisibility(View.GONE);
			rootView.findViewById(R.id.l_fb).setVisibility(View.GONE);
			rootView.findViewById(R.id.l_citation).setVisibility(View.GONE);
		}

		
		return rootView;
	}
	
	/**
	 * The pager calls this as pages gain or lose focus; the save runs only when this fragment is
	 * shown and is losing user visibility, that is, when the user moves to another page.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (this.isVisible()) {	        
	        if (!isVisibleToUser) {
	        	updateData();
	        }
	    } 
	}
	
	/**
	 * Copies every mapped EditText into CREATOR preferences and commits before calling
	 * changeContent, because prepareContent reads these values back when it re-renders.
	 */
	public void updateData(){
		View v = getView();		
		if(v != null){
			Iterator<Map.Entry<String, Integer>> iterator = formField.entrySet().iterator();
			
			SharedPreferences sharedPref = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			
			while(iterator.hasNext()){
				Map.Entry<String, Integer> mapEntry = iterator.next();
				EditText e = (EditText) v.findViewById(mapEntry.getValue());
				editor.putString(mapEntry.getKey(), e.getText().toString());
			}
			
			editor.commit();
			// 4 and 2 are this page's positions in the six-page and three-page layouts; with 4
			// CreatorAdapter refreshes the logo/avatar and colour pages, and with 2 only the
			// logo/avatar page.
			if(sharedPref.getInt("CAN_TEMPLATE", 0) == 1){
				adapter.changeContent(4);
			}else{
				adapter.changeContent(2);
			}
		}
	}
}
