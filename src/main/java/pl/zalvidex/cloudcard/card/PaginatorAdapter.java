package pl.zalvidex.cloudcard.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pl.zalvidex.cloudcard.R;

/**
 * One view per alphabet entry for the Pagination gallery, its letter in white. Each view is tagged with its Integer
 * position, by which Pagination finds the selected letter.
 */
public class PaginatorAdapter extends BaseAdapter {

	private Context context;
	private String[] alphabet;

	public PaginatorAdapter(Context context, String[] alphabet) {
		this.context = context;
		this.alphabet = alphabet;
	}

	@Override
	public int getCount() {
		return alphabet.length;
	}

	@Override
	public Object getItem(int position) {
		return alphabet[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.pagination, parent, false);
		TextView text = (TextView) v.findViewById(R.id.paginationChar);
		text.setText(alphabet[position]);
		v.setTag(Integer.valueOf(position));
		return v;
	}
}
