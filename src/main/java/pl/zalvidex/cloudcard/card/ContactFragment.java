package pl.zalvidex.cloudcard.card;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import pl.zalvidex.cloudcard.Card;
import pl.zalvidex.cloudcard.R;
import pl.zalvidex.filemanager.FileManager;
import pl.zalvidex.object.ZalvidexWebView;

public class ContactFragment extends Fragment {
	/**
	 * Shared cursor; its current row only belongs to this card after moveToPosition in
	 * onCreateView.
	 */
	private Cursor cardRowset;
	private int position;
	/**
	 * Templates indexed by the value in column 16; the array given to the constructor replaces
	 * this initial one.
	 */
	private String design[] = new String[50];
	private ZalvidexWebView webView;
	private String user_id;
	/**
	 * Layout resource to inflate; it must contain webView1 and the four button ids used below.
	 */
	private Integer view;
	private String table;
	private Activity activity;
	private Integer type;

	public ContactFragment(Integer position, String user_id, Cursor cardRowset, String[] design, String table, Integer viewId, Activity activity, Integer type) {

		this.position = position;
		this.cardRowset = cardRowset;
		this.design = design;
		this.user_id = user_id;
		this.table = table;
		this.view = viewId;
		this.activity = activity;
		this.type = type;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Other holders of the cursor may have moved it, so it is positioned on this card's row
		// before any column is read; every get call below depends on this.
		cardRowset.moveToPosition(position);
		View v = inflater.inflate(view, container, false);
		final String folder;
		final String url;
		FileManager fileManager = new FileManager();
		// Type 3 is a contact imported from the phone book, shown with a fixed template
		if (type == 3) {
			url = "<div class='businesscard-wrapper color' style='text-align:center;position:relative;width:100%;height:100%;overflow:hidden;background-color: white;font-size:100%;'><img style='width:100%;height:100%;' class='businesscard-background' src='%%BackgroundLink%%'/>"
					+ "<div style='position:absolute;width:100%;height:100%;top:0px;left:0px;'>"
					+ "<div style='position:absolute;width:100%;height:3%;top:43%;'><span class='bgcolor field_firmname text_clear' style='font-size: 100%;color:#4488ff'>%%field_name%%</span></div>"
					+ "<div style='position:absolute;width:90%;height:6%;top:72%;left:10%;'><span class='bgcolor field_phone text_clear' style='font-size: 100%;color:#ffffff;'>%%field_phone%%</span></div>"
					+ "<div style='position:absolute;width:90%;height:6%;top:85%;left:10%;'><span class='bgcolor field_email text_clear' style='font-size: 100%;color:#ffffff;'>%%field_email%%</span></div></div></div>";

			// Phone-book cards have no per-card folder, so their image links point at the common
			// moderncard directory.
			folder = fileManager.getFileRoot(activity).getAbsolutePath()
					+ "/moderncard/";
		} else {
			url = design[cardRowset.getInt(16)];
			// For example, user u1, table t and a column 0 value of 42 give
			// <root>/moderncard/u1/t/42/, where bg.JPEG, avatar.PNG and logo.PNG are looked for.
			folder = fileManager.getFileRoot(activity).getAbsolutePath()
					+ "/moderncard/"
					+ user_id
					+ "/"
					+ table
					+ "/"
					+ cardRowset.getInt(0) + "/";
		}

		String out;
		// Each replace swaps every occurrence of one placeholder, and placeholders missing from a
		// template are simply not matched, so the same chain serves both template kinds.
		out = url.replace("%%BackgroundLink%%", "file://" + folder
				+ "bg.JPEG");
		out = out.replace("%%AvatarLink%%", "file://" + folder
				+ "avatar.PNG");
		out = out.replace("%%LogoLink%%", "file://" + folder
				+ "logo.PNG");

		// Font theme define
		out = out.replace("%%field_font%%", TextUtils.htmlEncode(cardRowset.getString(6)));
		out = out.replace("%%field_theme%%", TextUtils.htmlEncode(cardRowset.getString(7)));
		// Company
		out = out.replace("%%field_firmname%%", TextUtils.htmlEncode(cardRowset.getString(8)));
		// The address lines, phone and email are kept in final locals because the click listeners
		// below read them after this method has returned.
		final String address1 = cardRowset.getString(9);
		final String address2 = cardRowset.getString(10);
		// htmlEncode escapes characters such as < and &, so a field value shows as text instead of
		// changing the card markup.
		out = out.replace("%%field_address1%%", TextUtils.htmlEncode(cardRowset.getString(9)));
		out = out.replace("%%field_address2%%", TextUtils.htmlEncode(cardRowset.getString(10)));
		out = out.replace("%%field_page%%", TextUtils.htmlEncode(cardRowset.getString(11)));
		final String phone = cardRowset.getString(12);
		out = out.replace("%%field_phone%%", TextUtils.htmlEncode(cardRowset.getString(12)));
		out = out.replace("%%field_fb%%", TextUtils.htmlEncode(cardRowset.getString(13)));
		out = out.replace("%%field_citation%%", TextUtils.htmlEncode(cardRowset.getString(14)));

		// User
		out = out.replace("%%field_name%%", TextUtils.htmlEncode(cardRowset.getString(1) + " "
				+ cardRowset.getString(17)));
		out = out.replace("%%field_position%%", TextUtils.htmlEncode(cardRowset.getString(2)));
		out = out.replace("%%field_uphone%%", TextUtils.htmlEncode(cardRowset.getString(3)));
		final String email = cardRowset.getString(4);
		out = out.replace("%%field_email%%", TextUtils.htmlEncode(email));
		final String skype = cardRowset.getString(5);
		out = out.replace("%%field_skype%%", TextUtils.htmlEncode(skype));

		webView = (ZalvidexWebView) v.findViewById(R.id.webView1);
		webView.clearCache(true);
		webView.loadDataWithBaseURL(null,
				Card.generate(activity, webView, out), "text/html",
				"UTF-8", null);
		// Short values hide the buttons: a phone of "123" shows neither call nor SMS, while "1234"
		// shows both.
		if (phone.length() > 3) {
			ImageButton btnPhone = (ImageButton) v
					.findViewById(R.id.PhoneButton);
			btnPhone.setVisibility(View.VISIBLE);
			btnPhone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnPhone) {
					try {
						// ACTION_CALL dials at once; if no activity handles the intent, the
						// exception is only logged and the tap does nothing.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + phone));
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			// The same local is reused for the SMS button, which opens an sms: URI with the same
			// number.
			btnPhone = (ImageButton) v.findViewById(R.id.SmsButton);
			btnPhone.setVisibility(View.VISIBLE);
			btnPhone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnPhone) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_VIEW);
						callIntent.setData(Uri.parse("sms:" + phone));
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}

		if (email.length() > 3) {
			ImageButton btnEmail = (ImageButton) v
					.findViewById(R.id.MailButton);
			btnEmail.setVisibility(View.VISIBLE);
			btnEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnEmail) {
					try {
						// The message/rfc822 type targets mail apps; the address goes into
						// EXTRA_EMAIL as a one-element array, with an empty subject and body.
						Intent callIntent = new Intent(Intent.ACTION_SEND);
						callIntent.setType("message/rfc822");
						callIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { email });
						callIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						callIntent.putExtra(Intent.EXTRA_TEXT, "");
						startActivity(callIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		// The map action needs at least one address line longer than three characters; the
		// SkypeButton view is the one shown for it.
		if (address1.length() > 3 || address2.length() > 3) {
			ImageButton btnMap = (ImageButton) v
					.findViewById(R.id.SkypeButton);
			btnMap.setVisibility(View.VISIBLE);
			btnMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btnMap) {
					try {
						String addressMap = null;
						// When both lines are longer than three characters they are joined with a
						// space, so "Main St 5" and "Warsaw" give "Main St 5 Warsaw"; otherwise
						// only the one usable line is searched.
						if (address1.length() <= 3 || address2.length() <= 3) {
							if (address1.length() > 3)
								addressMap = address1;
							else if (address2.length() > 3)
								addressMap = address2;
						} else
							addressMap = address1 + " " + address2;
						// Spaces become '+' for the geo query, e.g. "Main St 5" becomes
						// "Main+St+5", and other characters are percent-encoded. Coordinates 0,0
						// with q= search by the address text.
						addressMap = Uri.encode(addressMap, " ").replace(' ', '+');
						Intent callIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("geo:" + 0 + "," + 0 + "?q="
										+ addressMap));
						startActivity(callIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return v;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// webView stays null if onCreateView never ran; destroy releases the web view when the
		// fragment's view is torn down.
		if(webView != null){
			webView.destroy();
		}
	}
}
