/*
 * Fetches one category of data from the server for one user and merges it into the local database.
 * process first posts to the synchronization endpoint named by the command and only then opens the
 * Db connection. For each card table it marks every row with a delete flag, runs processCard on
 * the server's cards, and then deleteOldMediaCard removes the rows still flagged together with
 * their image files. processDesign inserts, updates or blocks designs by comparing timestamps. The
 * connection is closed at the end of process; if an exception is thrown before that, the close is
 * skipped and closeConnection is left for the caller.
 */
package pl.zalvidex.cloudcard.model;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.zalvidex.filemanager.FileManager;

public class Synchronization{
	/**
	 * Command values accepted by process; each one also becomes the last segment of the request
	 * URL.
	 */
	public static String ALL = "all";
	public static String ALL_DESIGN = "designall";
	public static String USER_CARD = "usercard";
	public static String COLLECTION_CARD = "collection";
	public static String PROPOSAL_CARD = "proposal";
	/**
	 * Keys of the JSON arrays read from the server response.
	 */
	public static String JSON_USER = "user";
	public static String JSON_COLLECT = "collect";
	public static String JSON_COLLECT_GROUP = "group"; 
	public static String JSON_PROPOSAL = "proposal"; 
	public static String JSON_REQUEST = "request";
	
	public static String JSON_DESIGN = "design";
	public static String JSON_OTHER_DESIGN = "otherDesign";
	
	private Db  dbModel;	
	private String iduser;
	private Activity context;
	
	public Synchronization(String iduser, Activity context){
        this.iduser = iduser;
        this.context = context;
        this.dbModel = new Db(this.iduser, this.context);
	}
	public void closeConnection(){
		dbModel.closeConnection();
	}
	public void process(String command) throws Exception{
		JSONObject json_data = null; 
		JSONArray cards = null; 
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // The parameter list is empty, so the command travels only in the URL path. The request
        // runs before the database is opened, so a network failure leaves the local tables
        // untouched.
        json_data = ProjectHttpClient.executeHttpPost(ProjectHttpClient.url+"/synchronization/"+command,postParameters);
        dbModel.openConnection();
    	if(command.equals(USER_CARD)){
        	// Flagging comes first: the following processCard calls handle every card the server
        	// returned, and deleteOldMediaCard then removes whatever is still flagged.
        	setCardDeleteFlag(Db.T_USER_CARD);
        	cards = json_data.getJSONArray(JSON_USER); 
        	processCard(cards, Db.T_USER_CARD);
        	cards = json_data.getJSONArray(JSON_OTHER_DESIGN);
        	processDesign(cards, Db.T_DESIGN);          	
        	deleteOldMediaCard(Db.T_USER_CARD);
        }else if(command.equals(COLLECTION_CARD)){
        	setCardDeleteFlag(Db.T_COLLECTION_CARD);
        	
        	cards = json_data.getJSONArray(JSON_COLLECT); 
        	processCard(cards, Db.T_COLLECTION_CARD);
        	
        	cards = json_data.getJSONArray(JSON_COLLECT_GROUP); 
        	// Cards under the group key go into the same table but with type 2 instead of
        	// Db.DEFAULT_CARD_TYPE.
        	processCard(cards, Db.T_COLLECTION_CARD, 2);
        	
        	cards = json_data.getJSONArray(JSON_OTHER_DESIGN);
        	processDesign(cards, Db.T_DESIGN);          	
        	deleteOldMediaCard(Db.T_COLLECTION_CARD);
        }else if(command.equals(PROPOSAL_CARD)){
        	setCardDeleteFlag(Db.T_PROPOSAL_CARD);
        	
        	cards = json_data.getJSONArray(JSON_PROPOSAL); 
        	processCard(cards, Db.T_PROPOSAL_CARD);
        	
        	cards = json_data.getJSONArray(JSON_REQUEST); 
        	processCard(cards, Db.T_PROPOSAL_CARD, 2);
        	
        	cards = json_data.getJSONArray(JSON_OTHER_DESIGN);
        	processDesign(cards, Db.T_DESIGN);          	
        	deleteOldMediaCard(Db.T_PROPOSAL_CARD);
        }else if(command.equals(ALL_DESIGN)){
        	cards = json_data.getJSONArray(JSON_DESIGN);
        	processDesign(cards, Db.T_DESIGN);          	
        }else if(command.equals(ALL)){
        	setCardDeleteFlag(Db.T_USER_CARD);
        	
        	cards = json_data.getJSONArray(JSON_USER); 
        	processCard(cards, Db.T_USER_CARD); 
        	
        	deleteOldMediaCard(Db.T_USER_CARD);
        	setCardDeleteFlag(Db.T_COLLECTION_CARD);
        	
        	cards = json_data.getJSONArray(JSON_COLLECT); 
        	processCard(cards, Db.T_COLLECTION_CARD);
        	
        	cards = json_data.getJSONArray(JSON_COLLECT_GROUP); 
        	processCard(cards, Db.T_COLLECTION_CARD, 2);
        	
        	deleteOldMediaCard(Db.T_COLLECTION_CARD);
        	setCardDeleteFlag(Db.T_PROPOSAL_CARD);
        	
        	cards = json_data.getJSONArray(JSON_PROPOSAL); 
        	processCard(cards, Db.T_PROPOSAL_CARD);
        	
        	cards = json_data.getJSONArray(JSON_REQUEST); 
        	processCard(cards, Db.T_PROPOSAL_CARD, 2);   
        	
        	deleteOldMediaCard(Db.T_PROPOSAL_CARD);
        	
        	cards = json_data.getJSONArray(JSON_DESIGN);
        	processDesign(cards, Db.T_DESIGN);    
        }
    	dbModel.closeConnection();   
	}
	private void setCardDeleteFlag(String table){
		dbModel.setCardDeleteFlag(table);
	}
	private void processCard(JSONArray cards, String table) throws JSONException, SQLException{
		processCard(cards, table,Db.DEFAULT_CARD_TYPE);
	}
	/**
	 * Looks up each server card by idbusinesscard; isFirst is true only when the cursor sits on a
	 * found row, so a card with no local row is inserted. Column 3 holds the local timestamp. For
	 * example, local 100 against server ctr_date 120 updates the row, while local 120 against
	 * server 120 (or newer locally) only clears the delete flag.
	 */
	private void processCard(JSONArray cards, String table, Integer type) throws JSONException, SQLException{
		if(cards!=null){
       	        	for (int i = 0; i < cards.length(); i++) {
   			       JSONObject c = cards.getJSONObject(i);     		         	        	   
   			       Cursor card = dbModel.getCardRow(c.getInt("idbusinesscard"), table);
   			       if(card.isFirst()){
   				       int CardMTS = card.getInt(3);  
   				       	if(CardMTS<c.getInt("ctr_date")){      	
   				       		dbModel.updateCardRow(c, table,type);
   				       	}else{
   				       		dbModel.removeCardDeleteFlag(c.getInt("idbusinesscard"), table);
   				       	}
   			       }else{
   			    	   dbModel.insertCardRow(c, table,type);
   			       }
   			   card.close();
       	     }       	        	
       }
	}
	/**
	 * Walks the flagged rows, using column 0 as the card id. It deletes bg.JPEG, logo.PNG and
	 * avatar.PNG under root/moderncard/user/table/id/, then removes the row itself. File.delete
	 * just returns false for an absent file, so a card without some images still gets removed.
	 */
	private void deleteOldMediaCard(String table){
	    Cursor card = dbModel.getCardRowWithDeleteFlag(table);
		FileManager f = new FileManager();
	    while(!card.isAfterLast()){
			File fileBG = new File(f.getFileRoot(context) + "/moderncard/"+this.iduser+"/"+table+"/" + card.getInt(0)+"/bg.JPEG" );
			fileBG.delete();
			File fileLO = new File(f.getFileRoot(context) + "/moderncard/"+this.iduser+"/"+table+"/" + card.getInt(0)+"/logo.PNG" );
			fileLO.delete();
			File fileAV = new File(f.getFileRoot(context) + "/moderncard/"+this.iduser+"/"+table+"/" + card.getInt(0)+"/avatar.PNG" );
			fileAV.delete();
			dbModel.deleteCard(card.getInt(0), table);
	    	card.moveToNext();
	     }		
	    card.close();	
	}
	
	/**
	 * Compares local column 2 with the server ctr_date. For example, local 100 against server 120
	 * updates the row, local 130 against 120 blocks it, and equal values leave it unchanged. A
	 * design with no local row is inserted.
	 */
	private void processDesign(JSONArray designs, String table) throws JSONException, SQLException{
		if(designs!=null){
			for (int i = 0; i < designs.length(); i++) {
				   JSONObject d = designs.getJSONObject(i);
			       Cursor design = dbModel.getDesignRow(d.getInt("iddesign"), table);
			       if(design.isFirst()){
				       int DesignMTS = design.getInt(2);  
				       	if(DesignMTS<d.getInt("ctr_date")){      	
				       		dbModel.updateDesignRow(d, table);
				       	}else if(DesignMTS>d.getInt("ctr_date")){
				       		dbModel.blockDesignRow(d, table);
				       	}
			        }else{
			        	dbModel.insertDesignRow(d, table);
			        }
		       design.close();
		    }
		}
	}
}
