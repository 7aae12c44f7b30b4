/*
 * Drives an alphabet strip shown in a Gallery and reports the chosen letter once the user stops
 * moving. The alphabet array alternates empty separators with letters, so letters sit at odd
 * indexes. Selecting any item snaps to its pair's letter, highlights that view and resets the
 * previous one, while a TriggerHandler delays the listener call by one second so only the last
 * letter picked in that time is reported. getMap gives each letter's index for use with
 * changePosition.
 */
package pl.zalvidex.cloudcard.card;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import pl.zalvidex.cloudcard.R;

public class Pagination {

  public Gallery gallery;
  /**
   * 48 entries; the k-th letter (counting from 0) is at index 2k+1, so A is at 1 and B at 3.
   */
  private String[] alphabet = {"", "A", "", "B", "", "C", "", "D", "", "E", "", "F", "", "G", "", "H", "", "I", "", "J", "", "K", "", "L", "", "M", "", "N", "", "O", "", "P", "", "R", "", "S", "", "T", "", "U", "", "W", "", "X", "", "Y", "", "Z"};
  private TriggerHandler handler = new TriggerHandler();
	private OnPaginationChangeListener onPaginationChangeListener;
  private View lastView;
  /**
   * Starts at 0, a separator index, so the first letter chosen always schedules a callback.
   */
  private int lastViewPosition;

  public Pagination(Context context, Gallery gallery) {
    this.gallery = gallery;
    this.gallery.setAdapter(new PaginatorAdapter(context, this.alphabet));
  }

  public String[] getAlphabet(){
    return this.alphabet;
  }

	public void changePosition(Integer position) {
		if(position != null){
			this.gallery.setSelection(position, true);
		}
	}

	public Map<Character, Integer> getMap() {

		Map<Character, Integer> paginationMap = new HashMap<Character, Integer>();

		// Empty separators are skipped and only the first index of each letter is kept, so the map
		// holds 'A' to 1 and 'C' to 5.
		for (int i = 0; i < this.alphabet.length; i++) {
			if (this.alphabet[i].length() > 0) {
				Character myChar = this.alphabet[i].charAt(0);
				if (paginationMap.get(myChar) == null) {
					paginationMap.put(myChar, i);
				}
			}
		}

		return paginationMap;
	}

	public void setOnPaginationChangeListener(OnPaginationChangeListener onPaginationChangeListener) {

		this.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Letters sit on odd positions, separators on even ones
				int item = position - position % 2 + 1;
        // The previous highlight returns to white text and no background before the new view is
        // marked.
        if(Pagination.this.lastView != null){
          TextView text = (TextView) Pagination.this.lastView
						.findViewById(R.id.paginationChar);
          if(text != null) {
            text.setTextColor(Color.rgb(255, 255, 255));
            RelativeLayout rl2 = (RelativeLayout) Pagination.this.lastView
                .findViewById(R.id.paginationBg);
            if(rl2 != null) {
              rl2.setBackgroundResource(0);
            }
          }
        }
        // The view is found by a tag equal to item; positions 4 and 5 both give item 5, the C
        // entry.
        view = Pagination.this.gallery.findViewWithTag(item);
        Pagination.this.lastView = view;
        // Selecting the same letter again, for example by landing on its separator, does not
        // restart the delay.
        if(Pagination.this.lastViewPosition != item) {
          Pagination.this.handler.sleep(1000, alphabet[item]);
        }
        Pagination.this.lastViewPosition = item;
        TextView text = (TextView) view
          .findViewById(R.id.paginationChar);
        text.setTextColor(Color.rgb(255, 255, 100));
        RelativeLayout rl = (RelativeLayout) view
          .findViewById(R.id.paginationBg);
        rl.setBackgroundResource(R.drawable.action_background2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The listener is stored after the Gallery callback is set; it is only read when a handler
		// message fires.
		this.onPaginationChangeListener = onPaginationChangeListener;

	}

	public void triggerPaginationChangeListener(String letter) {

		if (this.onPaginationChangeListener != null) {
			this.onPaginationChangeListener.onPaginationChange(letter);
		}

	}

	public interface OnPaginationChangeListener {

		public void onPaginationChange(String letter);

	}

  class TriggerHandler extends Handler {

    public String letter;

    public void handleMessage(Message msg) {

      Pagination.this.triggerPaginationChangeListener(letter);

    }

    public void sleep(long delayMillis, String letter) {

      // Dropping the pending message first means a new selection within one second replaces the
      // earlier letter instead of reporting both.
      removeMessages(0);
      this.letter = letter;
      sendMessageDelayed(obtainMessage(0), delayMillis);

    }

  }
}
