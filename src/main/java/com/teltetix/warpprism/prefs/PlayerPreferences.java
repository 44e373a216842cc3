/*
 * Static helpers that read and write player settings in SharedPreferences. The shuffle, repeat and
 * low-quality flags live in one named private file and default to false. Two server base URLs live
 * in the default preferences. The player's screen position is kept per orientation in another
 * private file. Flags are written with commit, which finishes the write before the setter returns.
 * Positions are written with apply and stored as Point.toString text that loadLocation parses
 * back.
 */
package com.teltetix.warpprism.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.teltetix.ezchannel.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerPreferences {

    private static String qualityKey = "MEDIA_CONTROL_VIDEO_QUALITY_LQ";

    public static boolean isLowQuality(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("com.teltetix.warpprism.util.EzPreferenceManager", Context.MODE_PRIVATE);
        return sp.getBoolean(qualityKey, false);
    }

    public static void setLowQuality(Activity activity, boolean isLq) {
        SharedPreferences sp = activity.getSharedPreferences("com.teltetix.warpprism.util.EzPreferenceManager", Context.MODE_PRIVATE);
        sp.edit().putBoolean(qualityKey, isLq).commit();
    }

    private static String repeatKey = "MEDIA_CONTROL_VIDEO_IS_REPEAT";

    public static boolean isRepeat(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("com.teltetix.warpprism.util.EzPreferenceManager", Context.MODE_PRIVATE);
        return sp.getBoolean(repeatKey, false);
    }

    public static void setRepeat(Activity activity, boolean isRepeat) {
        SharedPreferences sp = activity.getSharedPreferences("com.teltetix.warpprism.util.EzPreferenceManager", Context.MODE_PRIVATE);
        sp.edit().putBoolean(repeatKey, isRepeat).commit();
    }

    private static String shuffleKey = "MEDIA_CONTROL_VIDEO_IS_SHUFFLE";

    public static boolean isShuffle(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("com.teltetix.warpprism.util.EzPreferenceManager", Context.MODE_PRIVATE);
        return sp.getBoolean(shuffleKey, false);
    }

    public static void setShuffle(Activity activity, boolean isShuffle) {
        SharedPreferences sp = activity.getSharedPreferences("com.teltetix.warpprism.util.EzPreferenceManager", Context.MODE_PRIVATE);
        sp.edit().putBoolean(shuffleKey, isShuffle).commit();
    }

    /**
     * Falls back to the built-in base URL when the preference has never been set.
     */
    public static String getEzChannelUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String url = sp.getString("pref_ezchannel_url", "https://channel.streamhub.example");
        return url;
    }

    /**
     * Appends a fixed path, app_id=android and the JS version from string resources to the stored
     * base URL. A stored base ending in a slash would yield a doubled slash.
     */
    public static String getUpdateJsUrl(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String baseUrl = sp.getString("pref_iezvu_url", "https://www.streamhub.example");
        baseUrl = baseUrl + "/view/updatejs.php?app_id=android&version=" + context.getResources().getString(R.string.ezcast_js_version);
        return baseUrl;
    }

    private static String LOCATION_LANDSCAPE = "teltetix.com.warpprism.mediaplayer.location.landscape";
    private static String LOCATION_PORTRAIT = "teltetix.com.warpprism.mediaplayer.location.portrait";

    /**
     * Landscape and portrait use separate keys, so each orientation keeps its own position. For
     * example, Point(10, 20) is stored as the text "Point(10, 20)".
     */
    public static void saveLocation(Context context, Point point, boolean isLandscape) {
        SharedPreferences sp = context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (isLandscape) {
            editor.putString(LOCATION_LANDSCAPE, point.toString()).apply();
        } else {
            editor.putString(LOCATION_PORTRAIT, point.toString()).apply();
        }
    }

    /**
     * Returns null when nothing is stored for that orientation or the text does not match. For
     * example, "Point(-5, 12)" gives x -5 and y 12. A number outside int range makes the Integer
     * constructor throw NumberFormatException.
     */
    public static Point loadLocation(Context context, boolean isLandscape) {
        SharedPreferences sp = context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE);
        String pointStr = null;
        if (isLandscape) {
            pointStr = sp.getString(LOCATION_LANDSCAPE, null);
        } else {
            pointStr = sp.getString(LOCATION_PORTRAIT, null);
        }
        Point point = null;
        if (pointStr != null) {
            // Parses the format produced by Point.toString()
            Pattern pattern = Pattern.compile("Point\\s*\\(\\s*(-?[0-9]+)\\s*,\\s*(-?[0-9]+)\\s*\\)");
            Matcher matcher = pattern.matcher(pointStr);
            // find rather than matches, so text around the pattern is tolerated.
            if (matcher.find()) {
                point = new Point(
                        new Integer(matcher.group(1)),
                        new Integer(matcher.group(2)));
            }
        }
        return point;
    }
}
