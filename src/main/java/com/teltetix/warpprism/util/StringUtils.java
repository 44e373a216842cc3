/*
 * Static text helpers for reading streams, building URL slugs and query strings, emitting
 * JavaScript variable declarations and formatting durations. slugify passes its result through
 * urlEncode, and toJsVars escapes each quoted value with escapeJs.
 */
package com.teltetix.warpprism.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Reads to the end of the stream, 512 chars at a time, using the platform default charset.
     */
    public static String readAll(InputStream inputStream)
            throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);
        StringWriter writer = new StringWriter();
        int read;
        char[] buffer = new char[512];

        while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
            writer.write(buffer, 0, read);
        }

        return writer.toString();
    }

    /*
    * Converts a text to a URL slug
    */
    public static String slugify(String text){
        if(text != null){
            // Hyphen runs are removed before whitespace runs become single hyphens, so "Rock -
            // Roll" becomes "rock  roll" and then "rock-roll"; characters outside the listed class
            // are then dropped.
            text = text.toLowerCase().replaceAll("-+","").replaceAll("\\s+", "-").replaceAll("[^a-z0-9-\u00a0-\ud7ff\ue000-\ufdcf\ufdf0-\ufffd]", "");
            // The 30-character cap applies before encoding, so the encoded result can be longer.
            if (text.length() > 30) {
                text = text.substring(0, 30);
            }
            text = urlEncode(text);
        }
        return text;
    }

    public static String urlEncode(String data){
        String encode = null;
        try {
            // URLEncoder uses form encoding, so the replacements turn + back into %20 and leave !
            // ' ( ) ~ unescaped; for example, "a b(c)" becomes "a%20b(c)".
            encode = URLEncoder.encode(data, "utf-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            Log.e("StringUtils","Failed to encodeURLComponent of text: "+data);
        }
        return encode;
    }

    public static String toQueryString(Map<String, String> params){
        StringBuilder queryBuilder = new StringBuilder();
        Iterator<String> iterator = params.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            // Pairs with a null key or value are skipped, separators go only between written
            // pairs, and pairs follow the map's iteration order.
            if(key == null || params.get(key) == null){
                continue;
            }
            String value = params.get(key);
            try {
                String pair = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                queryBuilder.append(queryBuilder.length() > 0 ? "&" : "").append(pair);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("StringUtils","Unsupport this encoding with error: "+e.getMessage()+". Skip pair for key: "+key);

            }
        }
        return queryBuilder.toString();
    }

    /**
     * Only Boolean and Integer values are written bare. Everything else, including Long and
     * Double, is quoted via its string form, escaped by escapeJs, so {n=3, s=x} gives
     * var n=3;var s="x";.
     */
    public static String toJsVars(Map<String, Object> variables){
        StringBuilder varsBuilder = new StringBuilder();
        for(String key:variables.keySet()){
            Object value = variables.get(key);
            if(value instanceof Boolean || value instanceof Integer){
                varsBuilder.append("var "+key + "=" + value +";");
            }else {
                varsBuilder.append("var "+key + "=\"" + escapeJs(String.valueOf(value)) +"\";");
            }
        }

        return varsBuilder.toString();
    }

    public static String formatDuration(long duration){
        long hour = TimeUnit.MILLISECONDS.toHours(duration);
        long minute = TimeUnit.MILLISECONDS.toMinutes(duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
        long second = TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        // Hours are zero-padded to at least two digits and are not capped, so 3,725,000 ms gives
        // "01:02:05".
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    public static String escapeJs(String aSrcStr){
        Date startTime=new Date();
        // Backslashes are escaped first so that the backslashes added later for quotes and control
        // characters are not doubled again.
        aSrcStr=aSrcStr.replace("\\", "\\\\");
        aSrcStr=aSrcStr.replace("\"", "\\\"");
        aSrcStr=aSrcStr.replace("\'", "\\\'");
        aSrcStr=aSrcStr.replace("\n", "\\n");
        aSrcStr=aSrcStr.replace("\r", "\\r");
        aSrcStr=aSrcStr.replace("\f", "\\f");

        Date endTime=new Date();
        Log.i("StringUtils", "[escapeString] - " + ((endTime.getTime() - startTime.getTime()) / 1000.0) + " seconds.");
        return aSrcStr;
    }

    public static String normalizeYouTubeThumbnail(String src) {
        if (src != null) {
            // Matches thumbnail file names made of letters ending in "default", such as hqdefault,
            // and replaces the name with "default", so .../vi/abc/hqdefault.jpg becomes
            // .../vi/abc/default.jpg.
            Pattern pattern = Pattern.compile("https?://i\\.ytimg\\.com/vi/[^/]+/([a-zA-Z]+default)\\.jpg");
            Matcher matcher = pattern.matcher(src);
            if (matcher.find()) {
                String filename = matcher.group(1);
                if (filename != null) {
                    src = src.replace(filename, "default");
                }
            }
        }
        return src;
    }
}
