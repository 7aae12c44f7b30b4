/*
 * Builds the HTML page that holds a card's content and sizes the web view that shows it.
 */
package pl.zalvidex.cloudcard;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;

import pl.zalvidex.object.ZalvidexWebView;

public class Card {

	public static String wrap(String content) {
		return wrap(content, 160, 240);
	}

	/**
	 * Width and height are percentages of the page body for the centered container; the
	 * one-argument form uses 160 and 240.
	 */
	public static String wrap(String content, int width, int height) {
		String preffix = "<html>"+
"<body style=\"padding:0;margin:0;width:100%;height:100%;\">"+
"<div style=\"width:"+width+"%;height:"+height+"%;margin:0 auto;\">";
		String suffix = "</div></body></html>";
		return preffix+content+suffix;
	}
    
	public static String generate(Activity activity, ZalvidexWebView webView, String content) {

		ViewGroup.LayoutParams params = webView.getLayoutParams();
		// Example: on a 1080-pixel-wide screen the view gets 648 by 972 pixels, a 2:3 portrait
		// shape, and the content then fills it at 100 percent.
		int width = (int)(activity.getResources().getDisplayMetrics().widthPixels*0.6);
		int height = width*3/2;

		int dpwidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				width, activity.getResources().getDisplayMetrics());
		int dpheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				height, activity.getResources().getDisplayMetrics());
		params.width = width;
		params.height = height;
		webView.setLayoutParams(params);
		System.out.println(dpwidth+"  "+dpheight+" "+width+"  "+height);

		return Card.wrap(content, 100, 100);
	}
}
