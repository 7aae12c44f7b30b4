/*
 * Describes one backend request as a command string plus the fields it needs, and process runs it.
 * process compares command with the C_ constants and calls the matching private method, which
 * posts to a fixed endpoint with the ids placed in the URL path. Create and edit go through
 * ProjectHttpClient.creatorCard with the map and file instead. Callers set command and that
 * command's fields before calling process, which returns the JSON the client produces.
 */
package pl.zalvidex.cloudcard.model;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ApiCall {
	
	public static String C_DELETE_CARD = "delete_card";
	public static String C_ACCEPT_PROPOSITION = "accept_proposition";
	public static String C_DECLINE_PROPOSITION = "decline_proposition";
	public static String C_ACCEPT_REQUEST = "accept_request";
	public static String C_DECLINE_REQUEST = "decline_request";
	public static String C_ACCEPTSEND_REQUEST = "acceptsend_request";
	public static String C_ACCEPTSEND_PROPOSITION = "acceptsend_proposition";
	public static String C_SEND_PROPOSITION = "send_proposition";
	public static String C_CREATE_CARD = "create_card";
	public static String C_EDIT_CARD = "edit_card";
	
	public String command;
	public File path;
	public int userCardId;
	public int propositionCardId;
	public Map<String,?> map;
	public String email;
	public int specialId;
	
	/**
	 * A command that matches no constant returns null, while a null command throws
	 * NullPointerException on the first equals call.
	 */
	public JSONObject process() throws Exception {
		return 
				command.equals(C_ACCEPT_PROPOSITION) ?
				acceptProposition()
				:
				command.equals(C_DECLINE_PROPOSITION) ?
				declineProposition()
				:
				command.equals(C_ACCEPTSEND_PROPOSITION) ?
				acceptsendProposition()
				:				
				command.equals(C_DELETE_CARD) ?
				deleteCard()
				:
				command.equals(C_SEND_PROPOSITION) ?
				sendProposition()
				:
				command.equals(C_CREATE_CARD) ?
				createCard()
				:
				command.equals(C_EDIT_CARD) ?
				editCard()
				:
				command.equals(C_ACCEPT_REQUEST) ?
				acceptRequest()
				:
				command.equals(C_DECLINE_REQUEST) ?
				declineRequest()
				:
				command.equals(C_ACCEPTSEND_REQUEST) ?
				acceptsendRequest()
				: null;	
	}
	
	private JSONObject acceptsendRequest() throws Exception {
		// The parameter list stays empty; every value this request needs is in the URL path.
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		// specialId is the only input read by the three request commands.
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/acceptsendrequest/i/"+this.specialId,postParameters);
	}

	private JSONObject acceptRequest() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/acceptrequest/i/"+this.specialId,postParameters);
	}
	
	private JSONObject declineRequest() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/declinerequest/i/"+this.specialId,postParameters);
	}

	private JSONObject acceptProposition() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		// The proposition commands and deleteCard use userCardId.
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/acceptproposition/u/"+this.userCardId,postParameters);
	}
	
	private JSONObject deleteCard() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/deletecard/u/"+this.userCardId,postParameters);
	}
	
	private JSONObject declineProposition() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/declineproposition/u/"+this.userCardId,postParameters);
	}
	
	private JSONObject acceptsendProposition() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		// Needs both ids: userCardId 5 and propositionCardId 9 give a URL ending in /u/5/p/9.
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/acceptsendproposition/u/"+this.userCardId+"/p/"+this.propositionCardId,postParameters);
	}
	
	private JSONObject sendProposition() throws Exception {
		List<NameValuePair>postParameters = new ArrayList<NameValuePair> ();
		return ProjectHttpClient.executeHttpPost("http://api.backend.example/api/api/sendproposition/u/"+this.userCardId+"/e/"+Uri.encode(this.email),postParameters);
	}
	
	private JSONObject createCard() throws Exception {
		// Card fields come from map and the file from path; no id is sent, unlike editCard.
		return ProjectHttpClient.creatorCard("http://api.backend.example/api/api/createcard/", this.map, this.path);
	}
	
	private JSONObject editCard() throws Exception {
		// Same upload as createCard, with the card to change named by userCardId in the path.
		return ProjectHttpClient.creatorCard("http://api.backend.example/api/api/editcard/u/"+this.userCardId, this.map, this.path);
	}

}
