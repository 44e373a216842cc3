/*
 * Sends error reports as signed JSON POST requests through one shared instance. setCredentials
 * must run first, because send logs and drops reports while token or secret is null. sendReport
 * builds a Report from a playlist item and passes it to send. send signs an expiry time with the
 * secret via SHA-1, puts token, expiry and signature in the URL query, serialises the report with
 * toJson and runs the request on an AsyncTask, ignoring the response.
 */
package com.teltetix.warpprism.report;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltetix.warpprism.http.HttpRequestHelper;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.prefs.PlayerPreferences;

public class EzReportManager {
	
	private EzReportManager(){}
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile EzReportManager instance;
	
	private static final HttpRequestHelper httpClient = new HttpRequestHelper();
	
	private String token;
	
	private String secret;
	
	public void setCredentials(String token, String secret){
		this.token = token;
		this.secret = secret;
	}

	public static EzReportManager getInstance(){
		if(instance == null){
			synchronized (EzReportManager.class){
				if(instance == null){
					instance = new EzReportManager();
				}
			}
		}
		return instance;
	}
	
	private String sign(long expire){
		String EZSHOW_SERVICE_PROVIDER="/report/error";
		String EZ_APP_ID="com.example.player";
		// Joins secret, expiry, service path and app id with tabs; changing any part or their
		// order changes the signature.
		String toSign = String.format("%s\t%d\t%s\t%s", secret, expire, EZSHOW_SERVICE_PROVIDER, EZ_APP_ID);
		return sha1Hex(toSign);
	}
	
	
	/**
	 * Emits two lowercase hex digits per byte, so a 20-byte SHA-1 digest becomes 40 characters; a
	 * null array yields an empty string.
	 */
	private String toHex(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();

		if (bytes != null) {
			for (int j = 0; j < bytes.length; j++) {
				// high nibble first, then low nibble
				int halfByte = (bytes[j] >>> 4) & 0xf;
				for (int k = 0; k < 2; k++) {
					if (halfByte >= 0 && halfByte <= 9) {
						hexString.append((char) (halfByte + '0'));
					} else {
						hexString.append((char) (halfByte - 10 + 'a'));
					}
					// The second pass uses the low nibble, so byte 0x3c emits '3' then 'c'.
					halfByte = bytes[j] & 0xf;
				}
			}
		}
		return hexString.toString();
	}

	
	/**
	 * If SHA-1 is unavailable, the exception is logged, digest stays null and the result is an
	 * empty string.
	 */
	public String sha1Hex(String s) {
		byte[] digest = null;
		try {
			MessageDigest alg = MessageDigest.getInstance("SHA-1");
			digest = new byte[40];
			alg.update(s.getBytes("UTF-8"), 0, s.length());
			digest = alg.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e("EzReportManager", "Cannot find proper algorithm for text with error: "+e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("EzReportManager", "Unsupport encoding with error: "+e.getMessage());
		}

		return toHex(digest);
	}
	
	private String buildQuery(long expiration){
		// expire is an absolute time in Unix seconds, equal to now plus expiration, and the same
		// value is both signed and sent as e.
		long expire = System.currentTimeMillis()/1000+expiration;
		String signature = sign(expire);
		return "t="+token+"&e="+expire+"&c="+signature;
	}
	
	/**
	 * item must not be null, and build throws IllegalArgumentException when the item's page is
	 * null, before anything is sent. The report goes to the channel URL from preferences with the
	 * one-minute default expiry.
	 */
	public void sendReport(Context context, PlaylistItem item, String errorCode, String errorDescription, String aiurVersion){
		String serverUri = PlayerPreferences.getEzChannelUrl(context);
		String page = item.getPage();
		String src = item.getSrc();
		send(serverUri, new DefaultReportBuilder(context).setPage(page)
				.setAiurVersion(aiurVersion)
	    		.setSource(src).setErrorCode(errorCode).setErrorDescription(errorDescription).build());
	}
	
	
	/**
	 * Checks the report, then the server URI, then the credentials, and logs and returns without a
	 * request at the first one that is missing. expiration is the signature lifetime in seconds.
	 */
	public void send(String serverUri, Report report, long expiration) {		
		final Map<String, String> requestParams = new HashMap<String, String>();
		if(report == null){
			Log.e("EzReportManager","Send a null report!");
		}else if(serverUri == null){
			Log.e("EzReportManager","Server Uri is a mandatory field!");
		}else if(token == null || secret == null){
			Log.e("EzReportManager","Please initialize EzReportManager before using it!");
		}else{
			String query = buildQuery(expiration);
			requestParams.put("url", serverUri+"/ez/report/error"+"?"+query);
			requestParams.put("method", "POST");
			requestParams.put("contentType", "application/json");
			
			requestParams.put("body", toJson(report));
			//run on another thread:
			new AsyncTask<Void, Void, Object>()
			{
			    @Override
			    protected Object doInBackground(Void... params){
			        // The response is returned to the task and then discarded, so no caller learns
			        // whether the request succeeded.
			        return httpClient.execute(requestParams);
			    }

			}.execute();
			
		}
	}
	
	public void send(String serverUri, Report report){
		send(serverUri, report, 60); //set to one minute
	}
	
	/**
	 * Unset device and version fields become "undefined" and an unset page or source becomes an
	 * empty string, so those keys are always present. metadata.error is added only when there is
	 * an errorDetail, and a JSONException makes the result null.
	 */
	private String toJson(Report report){
		String jsonStr = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("reportType", report.reportType == null ? "undefined" : report.reportType);
			jsonObj.put("deviceModel", report.deviceModel == null ? "undefined" : report.deviceModel);
			jsonObj.put("osVersion", report.osVersion == null ? "undefined" : report.osVersion);
			jsonObj.put("locale", report.locale == null ? "undefined" : report.locale);
			jsonObj.put("aiurVersion", report.aiurVersion == null ? "undefined" : report.aiurVersion);
			jsonObj.put("appVersion", report.appVersion == null ? "undefined" : report.appVersion);
			jsonObj.put("page", report.page == null ? "" : report.page);
			jsonObj.put("src", report.source == null ? "" : report.source);
			if(report.errorDetail != null){
				JSONObject metaJsonObj = new JSONObject();
				JSONObject errorObj = new JSONObject();
				errorObj.put("description", report.errorDetail.description);
				errorObj.put("errorCode", report.errorDetail.errorCode);
				metaJsonObj.put("error", errorObj);
				jsonObj.put("metadata", metaJsonObj);
			}
			jsonStr = jsonObj.toString();
		} catch (JSONException e) {
			Log.e("EzReportManager","Failed to convert error object to body string with error: "+e.getMessage());
		}
		return jsonStr;
	}

	
}
