package pl.zalvidex.object;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the card layouts hold.
 */
public class ZalvidexWebView extends WebView {

	public ZalvidexWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
