/*
 * Wraps one SQLite database per user that caches cards and designs. openConnection must run before
 * any query or write, since every method uses the shared _db handle; createDb makes four card
 * tables with one schema plus the design table. Rows are filled from server JSON with upload set
 * to 0 on insert and update, and setRowAsUploaded sets it to 1. The todelete flag lets every row
 * of a table be marked, single ids be unmarked, and the rows still marked be read back.
 */
package pl.zalvidex.cloudcard.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class Db {
	
	public static String T_USER_CARD = "userCard";
	public static String T_COLLECTION_CARD = "collectionCard";
	public static String T_PROPOSAL_CARD = "proposalCard";
	public static String T_DESIGN = "designAll";
	public static String T_PHONE_CARD = "phoneCard";
	/**
	 * Values for the card type column; NONE_CARD_TYPE also means no type filter in
	 * getRowsetCardToGenerateCard.
	 */
	public static Integer DEFAULT_CARD_TYPE = 1;
	public static Integer NONE_CARD_TYPE = 0;
	
	/**
	 * null means no open connection.
	 */
	private SQLiteDatabase _db = null;
	private String iduser;
	private Activity context;
	
	public Db(String iduser, Activity context) {
		this.iduser = iduser;
		this.context = context;
	}
	
	public void openConnection() {	
		if (_db==null) {
			// Each user gets a separate file, for example iduser "42" opens
			// ZalvidexBusinesscard_42.db; calling again while open does nothing.
			_db = context.openOrCreateDatabase("ZalvidexBusinesscard_"+iduser+".db",Context.MODE_PRIVATE,null);
		}
	}
	
	public void closeConnection() {		
		if(_db!=null) {
			_db.close();
			// Resetting to null lets a later openConnection open the database again.
			_db=null;
		}
	}
	
	// get design rowset
	
	public Cursor getRowsetDesignToUpload(String table, String[] column) {
		
		// Design rows with upload 0 that are shared (iduser 0) or belong to this user;
		// distinct=true drops duplicate rows.
		String where = "upload=? AND (iduser=0 OR iduser=?)";
		String whereArgs[] = {"0",this.iduser};
		
		Cursor rowset = _db.query(true,table,column,where,whereArgs,null, null, null, null);
		
		return rowset;
		
	}
	
	// get rowset
	
	public Cursor getRowsetToUpload(String table, String[] column) {
		
		// Unlike the design query, this one has no user filter.
		String where = "upload=?";
		String whereArgs[] = {"0"};
		
		Cursor rowset = _db.query(true,table,column,where,whereArgs,null, null, null, null);
		
		return rowset;
		
	}
	
		public Cursor getRowsetCardToGenerateCard(String table, Integer type, String search) {
			
			String columns[] = {
					"id",
					"field_name",
					"field_position",
					"field_uphone",
					"field_email",
					"field_skype",
					"field_font",
					"field_theme",
					"field_firmname",
					"field_address1",
					"field_address2",
					"field_page",
					"field_phone","field_fb",
					"field_citation",
					"upload",
					"design",
					"field_surname",
					"templateedit",
					"specialid"
					};
			
			Cursor rowset = null;
			
			// NONE_CARD_TYPE skips the type condition; every branch orders by field_surname.
			if( type == Db.NONE_CARD_TYPE) {
				if(search!=null) {
					// Surnames are stored with a capital first letter, so the search term is
					// capitalized the same way: "kow" becomes the pattern "%Kow%".
					search = this.setUpperCaseFirstChar(search);
					String where = "field_surname LIKE ?";
					String whereArgs[] = {"%"+search+"%"};
					rowset = _db.query(true,table,columns,where,whereArgs,null, null, "field_surname", null);
				} else {
					// An empty where clause returns all rows of the table.
					rowset = _db.query(true,table,columns,"",null,null, null, "field_surname", null);
				}

			} else {
				
				if(search!=null) {
					search = this.setUpperCaseFirstChar(search);
					String where = "type=? AND field_surname LIKE ?";
					String whereArgs[] = {type.toString(),"%"+search+"%"};
					rowset = _db.query(true,table,columns,where,whereArgs,null, null, "field_surname", null);
				} else {
					String where = "type=?";
					String whereArgs[] = {type.toString()};
					rowset = _db.query(true,table,columns,where,whereArgs,null, null, "field_surname", null);
				}
			}

			return rowset;
			
		}
	
	// get design rowset
	
	public Cursor getRowsetDesignToCreator(String table) {
		
		// Same user filter as getRowsetDesignToUpload, but selects designs with upload 1; columns
		// id and content are read by position as 0 and 1.
		String where = "upload=? AND (iduser=0 OR iduser=?)";
		String whereArgs[] = {"1",this.iduser};
		String columns[] = {"id","content"};
		
		Cursor rowset = _db.query(true,table,columns,where,whereArgs,null, null, null, null);
		
		return rowset;
		
	}
	
	// get design rowset without criteria
	
	public Cursor getRowsetDesignToGenerateCard(String table) {
	
	
		String columns[] = {"id","content"};
		
		// No filter at all, so designs marked with iduser -1 by blockDesignRow are still returned
		// here.
		Cursor rowset = _db.query(true,table,columns,"",null,null, null, null, null);
		
		return rowset;
		
	}
	
	// set flag upload
	
	public void setRowAsUploaded(String id, String table) {
		ContentValues stateValues = new ContentValues();
		stateValues.put("upload", "1");
		
		String where = "id=?";
		String whereArgs[] = {id};
		
		_db.update(table, stateValues, where, whereArgs);
	}
	
	// create table
	
	private void createCardTable(String table) throws SQLException {
		// IF NOT EXISTS makes createDb safe to run on every start; the table name is pasted into
		// the SQL, so pass one of the T_ constants.
		_db.execSQL("CREATE TABLE IF NOT EXISTS  "+table+" "+
				" (id INTEGER PRIMARY KEY,"+
				"type INTEGER,"+
				"todelete INTEGER,"+
				"ctr_date INTEGER,"+
				"upload INTEGER,"+
				"design INTEGER,"+
				"code TEXT, "+
				"field_name TEXT,"+
				"field_surname TEXT, "+
				"field_position TEXT, "+
				"field_uphone TEXT, "+
				"field_email TEXT,"+
				"field_skype TEXT, "+
				"field_font TEXT, "+
				"field_theme TEXT, "+
				"field_firmname TEXT, "+
				"field_address1 TEXT, "+
				"field_address2 TEXT, "+
				"field_page TEXT, "+
				"field_phone TEXT, "+
				"field_fb TEXT, "+
				"field_citation TEXT, "+
				"templateedit INTEGER,"+
				"specialid INTEGER"+
				");");
	}
	
	private void createDesignTable(String table) throws SQLException {
		_db.execSQL("CREATE TABLE IF NOT EXISTS  "+table+" "+
				" (id INTEGER PRIMARY KEY,"+
				"ctr_date INTEGER,"+
				"upload INTEGER,"+
				"content BLOB,"+
				"iduser INTEGER"+
				");");
	}
	
	// create database
	
	public void createDb() throws SQLException {
		this.createCardTable(Db.T_USER_CARD);
		this.createCardTable(Db.T_COLLECTION_CARD);
		this.createCardTable(Db.T_PROPOSAL_CARD);
		this.createCardTable(Db.T_PHONE_CARD);
		this.createDesignTable(Db.T_DESIGN);
	}
	
	// set flag todelete
	
	public void setCardDeleteFlag(String table) throws SQLException {
		// Marks every row in the table; removeCardDeleteFlag then clears the ids to keep.
		_db.execSQL("UPDATE "+table+" SET todelete=1");
	}
	
	// delete card from table
	
	public void deleteCard(int id, String table) throws SQLException {
		// The integer id is pasted into the SQL; no row matching simply deletes nothing.
		_db.execSQL("DELETE FROM "+table+" WHERE id="+id);
	}
	
	// delete all rows from table
	
	public void deleteTable(String table) throws SQLException {
		_db.execSQL("DELETE FROM "+table);
	}
	
	// remove flag todelete
	
	public void removeCardDeleteFlag(int id, String table) throws SQLException {
		
		ContentValues stateValues = new ContentValues();
		stateValues.put("todelete", "0");
		
		String where = "id=?";
		String whereArgs[] = {Integer.toString(id)};
		
		_db.update(table, stateValues, where, whereArgs);
	}
	
	
	// get ids rows with flag todelete
	
	public Cursor getCardRowWithDeleteFlag(String table) throws SQLException {
		// Returns the ids still marked with todelete=1.
		Cursor mCursor = null;

		String columns[] = {"id"};
		String where = "todelete=1";

		mCursor = _db.query(true, table, columns, where,
				null, null, null, null, null);

		if (mCursor != null) {
			// moveToFirst lets callers read the first row directly; with no match it returns false
			// and getCount is 0, so check the count first.
			mCursor.moveToFirst();
		}

		return mCursor;

	}
	
	// get row of card from table
	
	public Cursor getCardRow(int id, String table) throws SQLException {
		Cursor mCursor = null;

		String columns[] = {
				"id",
				"todelete",
				"upload",
				"ctr_date"
		};
		// Matches at most one row, since id is the primary key.
		String where = "id=" + id;

		mCursor = _db.query(true, table, columns, where,
				null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;

	}
	
	// insert card row
	
	public long insertCardRow(JSONObject obj, String table) throws JSONException, SQLException {
		// Stores the card with DEFAULT_CARD_TYPE.
		return insertCardRow(obj, table, Db.DEFAULT_CARD_TYPE);
	}
	
	public long insertCardRow(JSONObject obj, String table, Integer type) throws JSONException, SQLException {
			
			ContentValues stateValues = new ContentValues();
			
			// The server id becomes the primary key; inserting an id already present makes insert
			// return -1 instead of a row id.
			stateValues.put("id", obj.getInt("idbusinesscard"));
			stateValues.put("type", type);
			stateValues.put("todelete", 0);
			stateValues.put("ctr_date", obj.getInt("ctr_date"));
			
			// A missing or null upload or specialid is stored as 0, whereas the other keys read
			// with getInt or getString throw JSONException when absent.
			if( !obj.isNull("upload") ) {
				stateValues.put("upload", obj.getInt("upload"));
			} else {
				stateValues.put("upload", 0);
			}
			
			if( !obj.isNull("specialid") ) {
				stateValues.put("specialid", obj.getInt("specialid"));
			} else {
				stateValues.put("specialid", 0);
			}
			
			stateValues.put("design", obj.getInt("iddesign"));
			stateValues.put("templateedit", obj.getInt("templateedit"));

			stateValues.put("code", obj.getString("code"));
			
			// Splits on single spaces: "jan kowalski" gives name "jan" and surname "Kowalski";
			// "kowalski" gives an empty name and surname "Kowalski"; a third word is dropped.
			String fullnameArray[] = obj.getString("field_name").split(" ");
			
			// An empty second part, as from "a  b" with two spaces, falls through to the last
			// branch and stores empty name and surname.
			if(fullnameArray.length > 1 && fullnameArray[1].length() > 0) {
				stateValues.put("field_name", fullnameArray[0]);
				stateValues.put("field_surname", this.setUpperCaseFirstChar(fullnameArray[1]));
			} else if(fullnameArray.length == 1 && fullnameArray[0].length() > 0) { 
				stateValues.put("field_name", "");
				stateValues.put("field_surname", this.setUpperCaseFirstChar(fullnameArray[0]));
			} else {
				stateValues.put("field_name", "");
				stateValues.put("field_surname", "");
			}
			
			stateValues.put("field_position", obj.getString("field_position"));
			
			stateValues.put("field_uphone", obj.getString("field_uphone"));
			stateValues.put("field_email", obj.getString("field_email"));
			stateValues.put("field_skype", obj.getString("field_skype"));
			stateValues.put("field_font", obj.getString("field_font"));
			stateValues.put("field_theme",obj.getString("field_theme") );
			stateValues.put("field_firmname", obj.getString("field_firmname"));
			stateValues.put("field_address1",obj.getString("field_address1") );
			stateValues.put("field_address2",obj.getString("field_address2") );
			stateValues.put("field_page", obj.getString("field_page"));
			stateValues.put("field_phone", obj.getString("field_phone"));
			stateValues.put("field_fb", obj.getString("field_fb"));
			stateValues.put("field_citation",obj.getString("field_citation") );

			return _db.insert(table, null, stateValues);
		
		}
	
	/**
	 * Returns null or empty input unchanged; "kowalski" becomes "Kowalski".
	 */
	private static final String setUpperCaseFirstChar(String target) {

		return (target == null || target.length() == 0) ? target :
			Character.toUpperCase(target.charAt(0))
			+ (target.length() > 1 ? target.substring(1) : "");
		}
	
	public void updateCardRow(JSONObject obj, String table) throws JSONException, SQLException {
		updateCardRow(obj, table, Db.DEFAULT_CARD_TYPE);
	}
	
	public void updateCardRow(JSONObject obj, String table, Integer type) throws JSONException, SQLException {

		ContentValues stateValues = new ContentValues();
		
		// An update resets todelete and upload to 0 but leaves specialid and templateedit as
		// stored.
		stateValues.put("todelete", 0);
		stateValues.put("type", type);
		
		stateValues.put("ctr_date", obj.getInt("ctr_date"));
		stateValues.put("upload", 0);
		stateValues.put("design", obj.getInt("iddesign"));
		
		stateValues.put("code", obj.getString("code"));
		
		String fullnameArray[] = obj.getString("field_name").split(" ");
		
		if(fullnameArray.length > 1 && fullnameArray[1].length() > 0) {
			stateValues.put("field_name", fullnameArray[0]);
			stateValues.put("field_surname", this.setUpperCaseFirstChar(fullnameArray[1]));
		} else if(fullnameArray.length == 1 && fullnameArray[0].length() > 0) { 
			stateValues.put("field_name", "");
			stateValues.put("field_surname", this.setUpperCaseFirstChar(fullnameArray[0]));
		} else {
			stateValues.put("field_name", "");
			stateValues.put("field_surname", "");
		}
		
		stateValues.put("field_position", obj.getString("field_position"));
		
		stateValues.put("field_uphone", obj.getString("field_uphone"));
		stateValues.put("field_email", obj.getString("field_email"));
		stateValues.put("field_skype", obj.getString("field_skype"));
		stateValues.put("field_font", obj.getString("field_font"));
		stateValues.put("field_theme",obj.getString("field_theme") );
		stateValues.put("field_firmname", obj.getString("field_firmname"));
		stateValues.put("field_address1",obj.getString("field_address1") );
		stateValues.put("field_address2",obj.getString("field_address2") );
		stateValues.put("field_page", obj.getString("field_page"));
		stateValues.put("field_phone", obj.getString("field_phone"));
		stateValues.put("field_fb", obj.getString("field_fb"));
		stateValues.put("field_citation",obj.getString("field_citation") );
		
		
		String where = "id=?";
		// The row is found by idbusinesscard; if no row has that id, nothing changes.
		String whereArgs[] = {Integer.toString(obj.getInt("idbusinesscard"))};

		_db.update(table, stateValues, where, whereArgs);
	}
	
	// get row of design from table
	
	public Cursor getDesignRow(int id, String table) throws SQLException {
		Cursor mCursor = null;

		String columns[] = {
				"id",
				"upload",
				"ctr_date",
				"content"
		};
		String where = "id=" + id;

		mCursor = _db.query(true, table, columns, where,
				null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;

	}
	
	// insert design row
	
	public long insertDesignRow(JSONObject obj, String table) throws JSONException, SQLException {

		ContentValues stateValues = new ContentValues();
		// Design rows always start with upload 0.
		stateValues.put("id", obj.getInt("iddesign"));
		stateValues.put("upload", 0);
		stateValues.put("ctr_date", obj.getInt("ctr_date"));
		stateValues.put("content", obj.getString("content"));
		stateValues.put("iduser", obj.getInt("iduser"));

		return _db.insert(table, null, stateValues);

	}
	
	public boolean updateDesignRow(JSONObject obj, String table) throws JSONException, SQLException {

		ContentValues stateValues = new ContentValues();
		stateValues.put("content", obj.getString("content"));
		stateValues.put("ctr_date", obj.getInt("ctr_date"));
		stateValues.put("upload", 0);
		stateValues.put("iduser", obj.getInt("iduser"));
		
		String where = "id=?";
		String whereArgs[] = {Integer.toString(obj.getInt("iddesign"))};

		_db.update(table, stateValues, where, whereArgs);
		
		// Returns true whether or not any row matched the id.
		return true;

	}
	
	public boolean blockDesignRow(JSONObject obj, String table) throws JSONException, SQLException {

		ContentValues stateValues = new ContentValues();
		// With iduser -1 the design no longer matches the iduser=0 OR iduser=? filters of the
		// upload and creator queries.
		stateValues.put("iduser", -1);
		
		String where = "id=?";
		String whereArgs[] = {Integer.toString(obj.getInt("iddesign"))};

		_db.update(table, stateValues, where, whereArgs);
		
		return true;

	}
	
}
