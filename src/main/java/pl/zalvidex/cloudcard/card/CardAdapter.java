/*
 * Serves a ViewPager one fragment per row of a card query. The constructor reads the user id from
 * the "AUTHORIZATION" preferences and opens Db. It loads the card cursor, which stays open and is
 * managed by the activity, and fills the design array from the design rows before closing the
 * connection. getItem builds each fragment by reflection and passes it the position, the shared
 * cursor and the design array, so every page reads its row from the same cursor. getMap walks that
 * cursor to find where each first letter starts, then rewinds it.
 */
package pl.zalvidex.cloudcard.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import pl.zalvidex.cloudcard.model.Db;

public class CardAdapter extends FragmentStatePagerAdapter {
	
	private Activity activity;
	private String table;
	private Cursor cardRowset;
	/**
	 * Design contents indexed by design id, so ids must fall in 0..49; slots with no matching row
	 * stay null.
	 */
	private String[] design = new String[50];
	private Class fragmentClass;
	private Integer view;
	private Integer type;
	private String userId;

	public CardAdapter(FragmentManager fm, Activity activity, String table, Integer type, String search, Class fragmentClass, Integer view) {
	    super(fm);
		
	    this.view = view;
	    this.activity = activity;
		this.table = table;
		this.type = type;
		this.fragmentClass = fragmentClass;
		
		SharedPreferences settings = this.activity.getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE);
        userId = settings.getString("USER_ID", "");
        
		Db dbModel = new Db(userId, this.activity);
		dbModel.openConnection();
		cardRowset = dbModel.getRowsetCardToGenerateCard(table, type, search);
		// The activity manages this cursor's lifecycle, which is why it is not closed when the
		// connection is closed below.
		activity.startManagingCursor(cardRowset);
		
		if(cardRowset != null) cardRowset.moveToFirst();
		
		Cursor designRowset = dbModel.getRowsetDesignToGenerateCard(Db.T_DESIGN);
		if(designRowset != null) designRowset.moveToFirst();
		
		// design templates are indexed by their id
		while(!designRowset.isAfterLast()) {
			// Column 1 holds the design content and column 0 its id.
			String content = designRowset.getString(1);
			int id = designRowset.getInt(0);
						
			design[id] = content;
			designRowset.moveToNext();
		}
		designRowset.close();
		dbModel.closeConnection();
	}
	
	public CardAdapter(FragmentManager fm, Activity activity, String table, Integer type, Class fragmentClass, Integer view) {
	    this(fm, activity, table, type, null, fragmentClass, view);
	}
	
	public CardAdapter(FragmentManager fm, Activity activity, String table, Class fragmentClass, Integer view) {
	    this(fm, activity, table, Db.NONE_CARD_TYPE, fragmentClass, view);
	}
	
	// maps each first letter of column 17 to the position of its first card
	@SuppressLint("UseSparseArrays")
	public Map<Character, Integer> getMap(String[] alphabet) {
		Map<Character, Integer> map = new HashMap<Character, Integer>();
		
		String field = "";
		Character letter;

		// The cursor is shared with every fragment, so it is rewound before the walk and again
		// before returning.
		cardRowset.moveToFirst();
		while(!cardRowset.isAfterLast()) {
			
			// Example: column 17 values "Adam", "Anna", "Bob" give {A=0, B=2}; empty values are
			// skipped and 'a' and 'A' are separate keys.
			field = cardRowset.getString(17);
			
			if(field.length() > 0) {
				letter = field.charAt(0);
				// Only the first position of each letter is kept, which assumes the rows arrive
				// grouped by that letter.
				if(map.get(letter) == null) {
					map.put(letter, cardRowset.getPosition()); 
				}
			}
			cardRowset.moveToNext();
		}
		
		cardRowset.moveToFirst();
		return map;
	}
	
	@Override
	public int getCount() {
		return cardRowset.getCount();
	}
	
	public void refresh(int position) {}
	
	@Override
	public int getItemPosition(Object object) {
	    // Returning POSITION_NONE makes notifyDataSetChanged discard and rebuild every page, not
	    // just the changed ones.
	    return POSITION_NONE;
	}
	
	@Override
	public Fragment getItem(int position) {
		try 
		{			
			// getConstructor matches exact parameter types, so the fragment class needs a public
			// constructor taking these eight boxed and reference types in this order; a primitive
			// int parameter would not match.
			Constructor<?> ctor = fragmentClass.getConstructor(Integer.class, String.class, Cursor.class, String[].class, String.class, Integer.class, Activity.class, Integer.class);
    		return (Fragment) ctor.newInstance(position, userId, cardRowset, design, table, view, activity, type);
		} 
		catch(IllegalArgumentException e)  		    {e.printStackTrace();} 
		catch(InstantiationException e) 			{e.printStackTrace();} 
		catch(IllegalAccessException e) 			{e.printStackTrace();}
		catch(InvocationTargetException e) 			{e.printStackTrace();}
		catch(NoSuchMethodException e) 				{e.printStackTrace();}
		
		// Reached only when a reflection call failed, so the pager receives a null fragment for
		// this position.
		return null;
	}
}
