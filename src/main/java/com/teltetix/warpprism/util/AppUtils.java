/*
 * Static helpers that read app, OS and locale values from the platform and describe cast devices.
 * The device helpers accept a DeviceInfo that may be null. getDeviceId, getDisplayName,
 * getDeviceType and getChecksum, which hashes the device id, together feed toJson. No helper keeps
 * state between calls.
 */
package com.teltetix.warpprism.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezchannel.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	public static String getOsVersion(){
		return Build.VERSION.RELEASE;
		}
		
		public static String getOsName(){
		return "android";
		}
		
		/**
		 * Returns the versionName of this app's own package, or null after logging when the
		 * package manager cannot find it.
		 */
		public static String getAppVersion(Context context){
			String versionName = null;
			try {	
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				Log.e("AppUtils", "Failed to get app version");
			}
			
			return versionName;
		}
		
		public static String getProtocolVersion(Context context){
			return context.getResources().getString(R.string.protocol_version);
		}
		
		public static String getPreferredStorage(Context context){
			return context.getResources().getString(R.string.preferred_storage);
		}
		
		public static String getPackageName(Context context){
		return context.getPackageName();
		}
		
		public static String getDeviceToken(){
			Log.e("AppUtils","getDeviceToken Not implemented yet!");
		return null;
		}
		
		/**
		 * Falls back to "US" when the default locale has no country, so a language-only locale
		 * such as "en" gives "US".
		 */
		public static String getCountry2(){
			return Locale.getDefault().getCountry().length() > 0 ? Locale.getDefault().getCountry() : "US" ;
		}
		
		/**
		 * Returns the full Locale.toString form, such as en_US, whereas getCountry2 gives only the
		 * country.
		 */
		public static String getLocale(){
			return Locale.getDefault().toString();
		}
		
		public static String getLanguage(){
			return Locale.getDefault().getLanguage();
		}
		
		public static String getDeviceId(DeviceInfo deviceInfo){
			if(deviceInfo == null ){
				return null;
			}else{
				return deviceInfo.getParameter("deviceid");
			}
		}
		
		/**
		 * Prefers the "name" parameter and falls back to getName, the reverse of getDisplayName's
		 * order. A null device gives an empty string.
		 */
		public static String getDeviceName(DeviceInfo deviceInfo){
			if(deviceInfo == null ){
				return "";
			}else{
				if(deviceInfo.getParameter("name")!= null){
					return deviceInfo.getParameter("name");
				}
				return deviceInfo.getName();
			}
		}
		public static String getDisplayName(DeviceInfo deviceInfo){
			if(deviceInfo == null ){
				return "";
			}else{ 
				if(deviceInfo.getName() != null ){
					return deviceInfo.getName();
				}
				return deviceInfo.getParameter("name");
			}
		}
		
		/**
		 * Returns the MD5 of the device id followed by a tab and "bind", as 32 lowercase hex
		 * digits, or null when the id is null or empty.
		 */
		public static String getChecksum(DeviceInfo deviceInfo){
			String sig = null;
			if(getDeviceId(deviceInfo) != null && getDeviceId(deviceInfo).length() > 0 ){
				sig = getDeviceId(deviceInfo) + "\tbind" ;
			}else{
				Log.e("AppUtils", "Get Checksum Error! Cannot get device id!!");
				return null;
			}
			 MessageDigest digest = null;
			 byte[] sigBytes=null;
			 try {
				 digest = MessageDigest.getInstance("MD5");
				 digest.reset();
				 sigBytes = sig.getBytes("UTF-8");
				 digest.update(sigBytes);
			 } catch (NoSuchAlgorithmException e) {
				 e.printStackTrace();
			 } catch (UnsupportedEncodingException e) {
				 e.printStackTrace();
			 }
			 
			 if(digest != null){
				 byte[] m = digest.digest();
				 StringBuffer hexString = new StringBuffer();
				 for(int i=0;i<m.length;i++){
					 // toHexString drops leading zeros, so single-digit bytes get a '0' prefix and
					 // 0x0a becomes "0a" rather than "a".
					 if(Integer.toHexString(0xFF & m[i]).length()==1){
						 hexString.append("0").append(Integer.toHexString(0xFF & m[i]));
					 }else{
						 hexString.append(Integer.toHexString(0xFF & m[i]));
					 }
				 }
				 return hexString.toString();
			 }
			 return null;
		}
		
		/**
		 * A null device gives an empty object; otherwise the keys id, type, name and checksum are
		 * set, with the display name used for name.
		 */
		public static JSONObject toJson(DeviceInfo deviceInfo)throws JSONException {
			JSONObject jsonobj = new JSONObject();
			if(deviceInfo == null ){
				return jsonobj;
			}
			String id = getDeviceId(deviceInfo);
			String sig = getChecksum(deviceInfo);
			String name = getDisplayName(deviceInfo);
			String type = getDeviceType(deviceInfo);
			jsonobj.put("id", id);
			jsonobj.put("type", type);
			jsonobj.put("name", name);
			jsonobj.put("checksum", sig);
			return jsonobj;
		}
		
		/**
		 * Pigeon devices get their type from DeviceTypeResolver, and the other three known
		 * DeviceInfo subclasses map to fixed strings. Anything else, including null, stays
		 * "unknown".
		 */
		public static String getDeviceType(DeviceInfo deviceInfo) {
			String type = "unknown";
			if(deviceInfo instanceof PigeonDeviceInfo){
				type = com.teltetix.device.pigeon.DeviceTypeResolver.getDeviceType((PigeonDeviceInfo)deviceInfo);
			}else if(deviceInfo instanceof AirPlayDeviceInfo){
				type = "airplay";
			}else if(deviceInfo instanceof AndroidRxInfo){
				type = "ezscreen";
			}else if(deviceInfo instanceof GoogleCastDeviceInfo){
				type = "chromecast";
			}
			return type;
		}
}
