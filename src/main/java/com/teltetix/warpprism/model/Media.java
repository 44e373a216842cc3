/*
 * Parses a media record from a JSON string, copying id, type, name and url when each is present.
 * If the text is not valid JSON or a read fails, the error is logged; fields read before the
 * failure keep their values and the rest stay null.
 */
package com.teltetix.warpprism.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Media {

    private String id;
    private String type;
    private String name;
    private String url;

    private Media(){
        // do nothing
    }

    public Media(String recordJson){
        try {
            JSONObject record = new JSONObject(recordJson);
            if(record.has("id")) {
                this.id = record.getString("id");
            }
            if(record.has("type")) {
                this.type = record.getString("type");
            }
            if(record.has("name")) {
                this.name = record.getString("name");
            }
            if(record.has("url")) {
                this.url = record.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Media", "Failed to parse record json for media");
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
