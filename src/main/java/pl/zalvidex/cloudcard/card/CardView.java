/*
 * Pairs a ViewPager with a CardAdapter and exposes the navigation the contact screen needs. The
 * full constructor builds the adapter and attaches it at once, and the shorter ones only fill in
 * the defaults. getMap and getReverseMap link card positions to the letters of a pagination strip.
 * changePosition jumps to a position, and refresh rebuilds all pages. Page selections are
 * forwarded to one CardView.OnPageChangeListener.
 */
package pl.zalvidex.cloudcard.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import pl.zalvidex.cloudcard.model.Db;

public class CardView {
	
	private ViewPager pager;
	private CardAdapter adapter;
	/**
	 * Stays null until setOnPageChangeListener runs, and triggerPageChangeListener checks for
	 * that.
	 */
	private CardView.OnPageChangeListener onPageChangeListener;

	public CardView(ViewPager pager, FragmentManager fm, Activity activity, String table, Class fragmentClass, Integer view) {
		this(pager, fm, activity, table, Db.NONE_CARD_TYPE, fragmentClass, view);
	}
	
	public CardView(ViewPager pager, FragmentManager fm, Activity activity, String table, Integer type, Class fragmentClass, Integer view) {
		this(pager, fm, activity, table, type, null, fragmentClass, view);
	}
	
	public CardView(ViewPager pager, FragmentManager fm, Activity activity, String table, Integer type, String search, Class fragmentClass, Integer view) {
		this.pager = pager;
		this.adapter = new CardAdapter(fm, activity, table, type, search, fragmentClass, view);
		this.pager.setAdapter(this.adapter);
	}
	
	public Map<Character, Integer> getMap(String[] alphabet) {
		return adapter.getMap(alphabet);
	}
	
	// maps card position to pagination position via the shared first letter
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Integer> getReverseMap(Map<Character, Integer> letterCard, Map<Character, Integer> letterPagination) {
		
		// Example: letterCard {A=0, B=2} and letterPagination {A=0, B=1} give {0=0, 2=1}. Only
		// positions that start a letter become keys, and a letter absent from letterPagination
		// maps to null.
		Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		
		SortedSet<Character> keys = new TreeSet<Character>(letterCard.keySet());
		for(Character key : keys) {
			indexMap.put(letterCard.get(key), letterPagination.get(key));
		}
		
		return indexMap;
	}
	
	public void changePosition(Integer index) {
		// A null index is ignored, as for a letter with no cards, and the jump happens without
		// smooth scrolling.
		if(index != null) pager.setCurrentItem(index, false); 
	}

	public void refresh() {
		refresh(0);
	}
	
	public void refresh(int i) {
		// Because the adapter returns POSITION_NONE, this recreates every fragment against the
		// current cursor.
		adapter.notifyDataSetChanged();
		System.gc();
	}
	
	public void setOnPageChangeListener(final OnPageChangeListener onPageChangeListener) {
		// Replaces any listener already on the pager and forwards only page selections; scroll
		// events are dropped.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				triggerPageChangeListener(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		  });
		
		this.onPageChangeListener = onPageChangeListener;
	}
	
	public void triggerPageChangeListener(int position) {
		if(onPageChangeListener != null) onPageChangeListener.onPageChange(position);
	}
	
	public interface OnPageChangeListener {  
		public void onPageChange(int position);  
	}
}
