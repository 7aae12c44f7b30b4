/*
 * Builds the card-creator pager. It seeds the shared CREATOR preferences with either a blank card
 * or the card being edited, creates the page fragments once, and serves them by position. The
 * fragments read and write those preferences, call prepareContent to turn the stored template into
 * HTML, and call changeContent so other pages re-render. The CAN_TEMPLATE flag sets the page
 * count, the page order and the refresh routing.
 */
package pl.zalvidex.cloudcard.creator;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.io.File;

import pl.zalvidex.cloudcard.model.Db;
import pl.zalvidex.filemanager.FileManager;

public class CreatorAdapter extends FragmentPagerAdapter {    
	
	private Cursor cardRowset;
	private String table;
	private Integer view;
	private String[] design = new String[50];
	/**
	 * A value of 1 gives the six-page layout with design, background and colour pages, and any
	 * other value gives three pages; it stays 1 unless an edit intent supplies CAN_TEMPLATE.
	 */
	private int can_template = 1;
	private CreatorActivity activity;
	private File filePath;
	private String userId;
	
	/**
	 * Page fragments are built once in the constructor and handed out by getItem; background,
	 * colour and design stay null when can_template is not 1.
	 */
	public BackgroundFragment backgroundFragment;
	public ColorFragment colorFragment;
	public DesignFragment designFragment;
	public LogoAvatarFragment logoAvatarFragment;
	public FormFragment formFragment;
	public DisplayFragment displayFragment;
	
	public CreatorAdapter(FragmentManager fm, CreatorActivity activity) {
		super(fm);
		
		FileManager f = new FileManager();
		filePath = f.getFileRoot(activity);
		
		// Scratch folder for images picked in this session; prepareContent points links whose
		// TYPE_* value is 1 here. It is passed to FileManager.delete and then made again with
		// mkdir if it no longer exists.
		File dir = new File(filePath+"/moderncard/creator");
		FileManager.delete(dir);
		
		if(!dir.exists()){
			dir.mkdir();
		}
		
		this.activity = activity;
		Integer idEdit = 0;
		
		// Edit mode is signalled by a positive ID_EDIT extra, and only then is CAN_TEMPLATE taken
		// from the intent, so new cards always get the six-page layout; a missing or non-positive
		// ID_EDIT ends up as 0.
		if(this.activity.getIntent().getExtras() != null){
			idEdit = this.activity.getIntent().getExtras().getInt("ID_EDIT");
			if(idEdit > 0){
				can_template = this.activity.getIntent().getExtras().getInt("CAN_TEMPLATE");
			}else{
				idEdit = 0;
			}
		}
		
		// The user id defaults to an empty string; it is passed to Db and to every fragment, and
		// names the per-user folder in prepareContent.
		SharedPreferences sharedPref = this.activity.getSharedPreferences("AUTHORIZATION", Context.MODE_PRIVATE); 
		userId = sharedPref.getString("USER_ID", "");
		
		Db model = new Db(userId, this.activity);
		model.openConnection();
		// The same design cursor is handed to every fragment; it is moved to its first row, so a
		// new card starts from the first design.
		Cursor rowset = model.getRowsetDesignToCreator(Db.T_DESIGN);
		
		sharedPref = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = sharedPref.edit();
		
		if(rowset != null){
			rowset.moveToFirst();
		}
		
		
		// Editing: the design id and template come from the stored design row, while colours and
		// text fields come from the intent extras. The template is column 3 of this row, whereas a
		// new card takes column 1 of the creator rowset.
		if(idEdit > 0){
			Cursor crs = model.getDesignRow(
					this.activity.getIntent().getExtras().getInt("design_id"), Db.T_DESIGN);
			
			editor.putInt("ID_DESIGN", crs.getInt(0));
			editor.putString("COLOR_TEXT", this.activity.getIntent().getExtras().getString("field_font"));
			editor.putString("COLOR_BACKGROUND", this.activity.getIntent().getExtras().getString("field_theme"));
			editor.putString("field_firmname", this.activity.getIntent().getExtras().getString("field_firmname"));
			editor.putString("field_address1", this.activity.getIntent().getExtras().getString("field_address1"));
			editor.putString("field_address2", this.activity.getIntent().getExtras().getString("field_address2"));
			editor.putString("field_phone", this.activity.getIntent().getExtras().getString("field_phone"));			
			editor.putString("field_page", this.activity.getIntent().getExtras().getString("field_page"));
			editor.putString("field_fb", this.activity.getIntent().getExtras().getString("field_fb"));
			editor.putString("field_citation", this.activity.getIntent().getExtras().getString("field_citation"));
			editor.putString("field_name", this.activity.getIntent().getExtras().getString("field_name"));
			editor.putString("field_position", this.activity.getIntent().getExtras().getString("field_position"));
			editor.putString("field_uphone", this.activity.getIntent().getExtras().getString("field_uphone"));
			editor.putString("field_email", this.activity.getIntent().getExtras().getString("field_email"));
			editor.putString("field_skype", this.activity.getIntent().getExtras().getString("field_skype"));
			editor.putString("CONTENT", crs.getString(3));
			
			
			crs.close();
		}else{
			// New card: black text, a transparent theme, empty text fields, and the first design
			// row's id and template.
			editor.putString("COLOR_TEXT", "#000000");
			editor.putString("COLOR_BACKGROUND", "transparent");
			editor.putInt("ID_DESIGN", rowset.getInt(0));
			editor.putString("field_name", "");
			editor.putString("field_position", "");
			editor.putString("field_uphone", "");
			editor.putString("field_email", "");
			editor.putString("field_skype", "");
			editor.putString("field_firmname", "");
			editor.putString("field_address1", "");
			editor.putString("field_address2", "");
			editor.putString("field_page", "");
			editor.putString("field_phone", "");
			editor.putString("field_fb", "");
			editor.putString("field_citation", "");
			editor.putString("CONTENT", rowset.getString(1));
		}
			
		// ID_EDIT and CAN_TEMPLATE are mirrored here so fragments can branch on them without the
		// intent.
		editor.putInt("ID_EDIT", idEdit);
		editor.putInt("CAN_TEMPLATE", can_template);
		
		// Type 0 makes prepareContent link the stored images rather than the scratch folder;
		// setting one to 1 switches that image to the scratch copy.
		editor.putInt("TYPE_LOGO", 0);
		editor.putInt("TYPE_BACKGROUND", 0);
		editor.putInt("TYPE_AVATAR", 0);
		
		// Written synchronously so the values are in place when the fragments later build their
		// views and call prepareContent.
		editor.commit();
		
		model.closeConnection();
		
		// Template-only pages are created only in six-page mode; the other three are always
		// created.
		if(can_template == 1){
			backgroundFragment = new BackgroundFragment(rowset, activity, userId, this);
			colorFragment = new ColorFragment(rowset, activity, userId, this);
			designFragment = new DesignFragment(rowset, activity, userId, this);
		}
		
		logoAvatarFragment = new LogoAvatarFragment(rowset, activity, userId, this);
		formFragment = new FormFragment(rowset, activity, userId, this);
		displayFragment = new DisplayFragment(rowset, activity, userId, this);
	}

	@Override
	public int getCount() {		
		// Must match the positions getItem handles: 0 to 5 in template mode, 0 to 2 otherwise.
		return (can_template == 1) ? 6 : 3;
	}	
	
	public void refresh(int position){
		
	}
	
	/**
	 * POSITION_NONE marks every page as changed, so after notifyDataSetChanged the pager drops and
	 * re-adds each page instead of keeping its old view.
	 */
	@Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

	/**
	 * Re-renders other pages with freshly prepared HTML; type is the calling page's position in
	 * the current layout.
	 */
	public void changeContent(int type){
		String content = prepareContent();
		
		// Cases fall through on purpose; every handled page ends with a refresh after the switch.
		if(can_template == 1){
			// Example: type 4 refreshes the logo/avatar and colour pages, breaks, then refreshes
			// the colour page once more after the switch. Type 0 falls through every case and
			// refreshes every page except the form, some several times. An unknown type returns
			// with nothing refreshed.
			switch(type){
			case 0:
				displayFragment.change(content);
				designFragment.change(content);
			case 1:
				designFragment.change(content);
				backgroundFragment.change(content);
			case 2:
				designFragment.change(content);
				backgroundFragment.change(content);
				logoAvatarFragment.change(content);
			case 3:
				backgroundFragment.change(content);
				logoAvatarFragment.change(content);
			case 4:
				logoAvatarFragment.change(content);
				colorFragment.change(content);
				break;
			case 5:
				break;
			default:
				return;
			}
			colorFragment.change(content);
		}else{
			// Three-page mode: type 2, sent by the form, only refreshes the logo/avatar page after
			// the switch; types 0 and 1 also refresh the display page.
			switch(type){
			case 0:
				displayFragment.change(content);
				logoAvatarFragment.change(content);
			case 1:
				displayFragment.change(content);
				logoAvatarFragment.change(content);
				break;
			case 2:
				break;
			default:
				return;
			}
			logoAvatarFragment.change(content);
		}
	}
	
	/**
	 * Fills the stored HTML template from CREATOR preferences by plain text replacement of %%...%%
	 * placeholders; nothing is cached, so each call reflects the latest stored values.
	 */
	public String prepareContent(){
		
		SharedPreferences sharedPref = activity.getSharedPreferences("CREATOR", Context.MODE_PRIVATE); 
		String cnt = sharedPref.getString("CONTENT", "");
		Integer idDesign = sharedPref.getInt("ID_DESIGN", 0);	
		Integer currentIdCard = sharedPref.getInt("ID_EDIT", 0);
		Integer typeLogo = sharedPref.getInt("TYPE_LOGO", 0);
		Integer typeBackground = sharedPref.getInt("TYPE_BACKGROUND", 0);
		Integer typeAvatar = sharedPref.getInt("TYPE_AVATAR", 0);
		
		String tmp = "file://"+filePath.getAbsolutePath()+"/moderncard/creator/";
		
		String muid = "file://"+filePath.getAbsolutePath()+"/moderncard/"+this.userId+"/d"+idDesign+"/";
		
		if(currentIdCard > 0){
			muid = "file://"+filePath.getAbsolutePath()+"/moderncard/"+this.userId+"/"+Db.T_USER_CARD+"/"+currentIdCard+"/";
		}		
		
		// Each image link takes the stored folder for type 0 and the scratch folder for type 1;
		// any other value leaves the placeholder in the HTML.
		if(typeBackground == 0 ){
			cnt = cnt.replace("%%BackgroundLink%%", muid+"bg.JPEG");
		}else if(typeBackground == 1){
			cnt = cnt.replace("%%BackgroundLink%%", tmp+"bg.JPEG");
		}
		
		if(typeAvatar == 0){
			cnt = cnt.replace("%%AvatarLink%%", muid+"avatar.PNG");
		}else if(typeAvatar == 1){
			cnt = cnt.replace("%%AvatarLink%%", tmp+"avatar.PNG");
		}
		
		if(typeLogo == 0){
			cnt = cnt.replace("%%LogoLink%%", muid+"logo.PNG");
		}else if(typeLogo == 1){		
			cnt = cnt.replace("%%LogoLink%%", tmp+"logo.PNG");
		}
		
		String theme = sharedPref.getString("COLOR_BACKGROUND", "transparent");
		String font = sharedPref.getString("COLOR_TEXT", "#ffffff");
		
		// Colours are substituted only when longer than four characters: #000000 and transparent
		// are used, while a value like #fff leaves %%field_font%% in place. An absent COLOR_TEXT
		// defaults to white.
		if( font.length() > 4 ){
			cnt = cnt.replace("%%field_font%%", font);
		}
		
		if( theme.length() > 4 ){
			cnt = cnt.replace("%%field_theme%%", theme );					
		}
		
		// Text placeholders take the saved form values; a missing key yields an empty string, so
		// unfilled fields vanish from the card, and String.replace swaps every occurrence.
		cnt = cnt.replace("%%field_firmname%%", sharedPref.getString("field_firmname", ""));
		cnt = cnt.replace("%%field_address1%%", sharedPref.getString("field_address1", ""));
		cnt = cnt.replace("%%field_address2%%", sharedPref.getString("field_address2", ""));
		cnt = cnt.replace("%%field_page%%", sharedPref.getString("field_page", ""));
		cnt = cnt.replace("%%field_phone%%", sharedPref.getString("field_phone", ""));
		cnt = cnt.replace("%%field_fb%%", sharedPref.getString("field_fb", ""));
		cnt = cnt.replace("%%field_citation%%", sharedPref.getString("field_citation", ""));
		cnt = cnt.replace("%%field_name%%", sharedPref.getString("field_name", ""));
		cnt = cnt.replace("%%field_position%%", sharedPref.getString("field_position", ""));
		cnt = cnt.replace("%%field_uphone%%", sharedPref.getString("field_uphone", ""));
		cnt = cnt.replace("%%field_email%%", sharedPref.getString("field_email", ""));
		cnt = cnt.replace("%%field_skype%%", sharedPref.getString("field_skype", ""));
		
		return cnt;
	}
	
	@Override
	public Fragment getItem(int position) {
		// Page order must match getCount, the jump buttons in DisplayFragment and the type numbers
		// sent to changeContent; positions outside the range return null.
		if(can_template == 1){
			switch(position){
			case 0:
				return displayFragment;
			case 1:
				return designFragment;
			case 2:
				return backgroundFragment;
			case 3:
				return logoAvatarFragment;
			case 4:
				return formFragment;
			case 5:
				return colorFragment;
			}
		}else{
			switch(position){
			case 0:
				return displayFragment;
			case 1:
				return logoAvatarFragment;
			case 2:
				return formFragment;				
			}
		}
		
		return null;
	}
}
