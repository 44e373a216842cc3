/*
 * Reads an owner's id and picture from a JSON object. Both are read into locals first and copied
 * to the fields only after both reads succeed, so a failure leaves both fields null rather than
 * half set. Null input also leaves both fields null.
 */
package com.teltetix.warpprism.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Owner {
    private String id;
    private String picture;

    public Owner() {
        // do nothing
    }

    public Owner(JSONObject ownerJson) {
        String id = null;
        String picture = null;

        if (ownerJson != null) {
            try {
                if (ownerJson.has("id")) {
                    id = ownerJson.getString("id");
                }
                if (ownerJson.has("picture")) {
                    picture = ownerJson.getString("picture");
                }
                this.id = id;
                this.picture = picture;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Owner", "Failed to parse id or picture for owner with error: " + e.getMessage());
            }
        }
    }
}
