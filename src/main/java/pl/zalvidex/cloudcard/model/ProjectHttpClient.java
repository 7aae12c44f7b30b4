/*
 * Sends requests to the card server through one shared, lazily built HTTP client and parses each
 * response body as a JSON object. getHttpClient builds that client on first use. It uses HTTP/1.1,
 * UTF-8, 60-second timeouts and an https scheme that trusts a keystore read from the app's raw
 * resources, so the static context must be set before the first request. executeHttpPost sends
 * form fields, creatorCard sends a multipart form with optional images encoded by prepareImage,
 * and executeHttpGet fetches a URL. All three read the whole body line by line and parse it. The
 * online/offline mode is only stored here and is not read by the request methods.
 */
package pl.zalvidex.cloudcard.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

import pl.zalvidex.cloudcard.R;

public class ProjectHttpClient {
	public final static String url = "https://cards.example/api";
	public final static String url_nossl = "http://cards.example/api";
	/**
	 * Must be assigned before the first request, because newSslSocketFactory opens the raw
	 * keystore resource through it.
	 */
	public static Context context;
	/**
	 * Milliseconds: 60 * 1000 = 60000, used for both the connection timeout and the socket read
	 * timeout.
	 */
	public static final int HTTP_TIMEOUT = 60 * 1000;
	private static HttpClient mHttpClient;
	/**
	 * Written by setMode and read by getMode; IS_ONLINE and IS_OFFLINE are the two values callers
	 * pass.
	 */
	private static Boolean isOnline = true;
	public static Boolean IS_ONLINE = true;
	public static Boolean IS_OFFLINE = false;
	
	public static void setMode(Boolean mode) {
		isOnline = mode;
	}

	public static Boolean getMode() {
		return isOnline;
	}

	/**
	 * Builds the shared client on first call and returns the same instance afterwards.
	 * ThreadSafeClientConnManager lets that one client serve requests from several threads, and
	 * synchronized keeps two first requests from building two clients.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf-8");
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
			// With expect-continue off, a POST body is sent straight away instead of waiting for a
			// 100 Continue reply from the server.
			httpParams.setBooleanParameter("http.protocol.expect-continue",
					false);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// Only https goes through the keystore-backed factory, so server certificates are
			// checked against the bundled trust store; plain http on port 80 has no such check.
			registry.register(new Scheme("https", newSslSocketFactory(), 443));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
					httpParams, registry);

			mHttpClient = new DefaultHttpClient(manager, httpParams);
		}
		return mHttpClient;
	}

	/**
	 * Any failure here is rethrown as AssertionError. That includes a null context, a missing
	 * resource, a wrong keystore password or an unsupported keystore type. Because it is an Error,
	 * catch (Exception) blocks in callers do not catch it.
	 */
	private static SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			InputStream in = context.getResources().openRawResource(R.raw.moderncard);
			try {
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				in.close();
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Sends the pairs URL-encoded as UTF-8 and parses the whole body as one JSON object, so a body
	 * that is not a JSON object makes the constructor throw JSONException. The reader is closed
	 * inside the try and again in finally, so it is released on failure paths as well.
	 */
	public static JSONObject executeHttpPost(String url, List<NameValuePair> postParameters) throws Exception {
		BufferedReader in = null;

		try {
			HttpClient client = getHttpClient();
			HttpPost request = new HttpPost(url);
			request.setHeader("Accept-Encoding", "UTF-8");
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "utf-8");
			request.setEntity(formEntity);
        	System.out.print(request);
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String l = "";
			// readLine strips line terminators, so the platform separator is appended back; the
			// parser treats it as whitespace.
			String nl = System.getProperty("line.separator");
			while ((l = in.readLine()) != null) {
				sb.append(l + nl);
			}
			in.close();

			String json = sb.toString();
			JSONObject jObj = new JSONObject(json);
			formEntity.consumeContent();
			return jObj;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Builds a multipart POST from the map. Image parts come from files under
	 * path/moderncard/creator/, and each is added only when its TYPE_ flag is exactly 1. The
	 * colour parts are added only when non-null, and the design id and text fields are added every
	 * time. The reply is read and parsed the same way as in executeHttpPost.
	 */
	public static JSONObject creatorCard(String url, Map<String, ?> postParameters, File path) throws Exception {
		BufferedReader in = null;

		try {
			HttpClient client = getHttpClient();
			HttpPost request = new HttpPost(url);
			request.setHeader("Accept-Encoding", "UTF-8");
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			Charset chars = Charset.forName("UTF-8");			
			// Values must be Integer objects; any other type stored under these keys throws
			// ClassCastException.
			Integer typeLogo = (Integer) postParameters.get("TYPE_LOGO");
			Integer typeBackground = (Integer) postParameters.get("TYPE_BACKGROUND");
			Integer typeAvatar = (Integer) postParameters.get("TYPE_AVATAR");
			
			String baseTemp = path.getAbsolutePath()+"/moderncard/creator/";
			// For example, TYPE_LOGO = 1 attaches logo.PNG as logo_image, while 0 or an absent key
			// sends no logo part at all.
			if(typeLogo!=null && typeLogo==1){
			  reqEntity.addPart("logo_image", prepareImage(baseTemp+"logo.PNG", 1));
			}
			
			if(typeBackground!=null && typeBackground==1){
				  reqEntity.addPart("bg_image", prepareImage(baseTemp+"bg.JPEG", 0));
			}
			
			if(typeAvatar!=null && typeAvatar==1){
				  reqEntity.addPart("avatar_image", prepareImage(baseTemp+"avatar.PNG", 2));
			}
			
			String colorBackground = (String) postParameters.get("COLOR_BACKGROUND");
			String colorText = (String) postParameters.get("COLOR_TEXT");
			
			if(colorText!=null){
			  reqEntity.addPart("field_font", new StringBody(colorText, chars));
			}
			
			if(colorBackground!=null){
			 reqEntity.addPart("field_theme", new StringBody(colorBackground, chars));
			}
			
			// Unboxing requires ID_DESIGN to be present: a missing key throws NullPointerException
			// before any request is sent.
			int designId = (Integer) postParameters.get("ID_DESIGN");
			reqEntity.addPart("iddesign", new StringBody(String.valueOf(designId), chars));
			reqEntity.addPart("field_firmname", new StringBody((String) postParameters.get("field_firmname"), chars));
			reqEntity.addPart("field_address1", new StringBody((String) postParameters.get("field_address1"), chars));
			reqEntity.addPart("field_address2", new StringBody((String) postParameters.get("field_address2"), chars));
			reqEntity.addPart("field_page", new StringBody((String) postParameters.get("field_page"), chars));
			reqEntity.addPart("field_phone", new StringBody((String) postParameters.get("field_phone"), chars));
			reqEntity.addPart("field_fb", new StringBody((String) postParameters.get("field_fb"), chars));
			reqEntity.addPart("field_citation", new StringBody((String) postParameters.get("field_citation"), chars));
			reqEntity.addPart("field_name", new StringBody((String) postParameters.get("field_name"), chars));
			reqEntity.addPart("field_position", new StringBody((String) postParameters.get("field_position"), chars));
			reqEntity.addPart("field_uphone", new StringBody((String) postParameters.get("field_uphone"), chars));
			reqEntity.addPart("field_email", new StringBody((String) postParameters.get("field_email"), chars));
			reqEntity.addPart("field_skype", new StringBody((String) postParameters.get("field_skype"), chars));
			
			request.setEntity(reqEntity);
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String l = "";
			String nl = System.getProperty("line.separator");
			while ((l = in.readLine()) != null) {
				sb.append(l + nl);
			}
			in.close();
			System.out.println(sb);
			String json = sb.toString();
			JSONObject jObj = new JSONObject(json);
			reqEntity.consumeContent();
			return jObj;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Decodes the file, re-encodes it and wraps the bytes under a fixed file name picked by type:
	 * 0 gives JPEG "bg.JPEG", 1 gives PNG "logo.PNG" and 2 gives PNG "avatar.PNG".
	 * BitmapFactory.decodeFile returns null for an unreadable file, and the compress call then
	 * throws NullPointerException.
	 */
	public static ByteArrayBody prepareImage(String path, int type){
		       Bitmap.CompressFormat format = null;
			   String name = null;
			   ByteArrayOutputStream bos = new ByteArrayOutputStream();
			   Bitmap bitmap = BitmapFactory.decodeFile(path);
		       if(type==0) {
			        format = Bitmap.CompressFormat.JPEG;
			        name = "bg.JPEG";
			   }else if(type==1){
					format = Bitmap.CompressFormat.PNG;
					name = "logo.PNG";
			   }else if(type==2){
					format = Bitmap.CompressFormat.PNG;
					name = "avatar.PNG";
			   }
		       
		       // Quality 75 only affects JPEG output; PNG is lossless and ignores the quality
		       // value.
		       bitmap.compress(format, 75, bos);
		       byte[] data = bos.toByteArray();

		       ByteArrayBody bab = new ByteArrayBody(data, name);
		       // The bytes are already copied into data, so the bitmap's pixel memory can be
		       // freed; the bitmap must not be used after this.
		       bitmap.recycle();
			   return bab;
		
	}

	/**
	 * GET counterpart of executeHttpPost with the same body reading and JSON parsing; new URI
	 * throws URISyntaxException for a malformed URL before anything is sent.
	 */
	public static JSONObject executeHttpGet(String url) throws Exception {
		BufferedReader in = null;

		try {
			HttpClient client = getHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			in = new BufferedReader(new InputStreamReader(entity.getContent()));
			StringBuffer sb = new StringBuffer("");
			String l = "";
			String nl = System.getProperty("line.separator");
			while ((l = in.readLine()) != null) {
				sb.append(l + nl);
			}
			in.close();

			String json = sb.toString();
			JSONObject jObj = new JSONObject(json);
			// Marks the response entity fully consumed so the pooled connection manager can hand
			// the connection to the next request.
			entity.consumeContent();
			return jObj;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    

}
