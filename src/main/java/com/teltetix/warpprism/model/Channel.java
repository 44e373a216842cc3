/*
 * Builds a channel record from a JSON object. Each field is read with a lenient reader that logs
 * and falls back to a default when the key is missing or has the wrong type, so one bad field does
 * not stop the others. Missing strings stay null, a missing count is 0 and missing flags are
 * false. The nested owner is parsed into an Owner only when its key is present. Getters exist only
 * for cid, title, count and photo.
 */
package com.teltetix.warpprism.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
    private String id;
    private String uid;
    private String cid;
    private String title;
    private int count;
    private boolean isPublic;
    private boolean isFriend;
    private String photo;
    private Owner owner;
    private String description;
    private boolean isAudio;
    private boolean isBind;
    private boolean isSubscribed;
    private boolean isRepeat;

    /**
     * Leaves every field at its Java default, to be filled in with the setters.
     */
    public Channel() {

    }

    public Channel(JSONObject jsonObject){
        setId(readString(jsonObject,"id"));
        setUid(readString(jsonObject,"uid"));
        setCid(readString(jsonObject,"cid"));
        setTitle(readString(jsonObject,"title"));
        setPhoto(readString(jsonObject,"photo"));
        setDescription(readString(jsonObject,"description"));
        setCount(readInt(jsonObject,"count",0));
        // Some JSON keys differ from the field names: "public", "friend", "bind", "subscribed" and
        // "repeat" map to isPublic, isFriend, isBind, isSubscribed and isRepeat, while "isAudio"
        // keeps its name.
        setPublic(readBoolean(jsonObject,"public",false));
        setFriend(readBoolean(jsonObject,"friend",false));
        setAudio(readBoolean(jsonObject,"isAudio",false));
        setBind(readBoolean(jsonObject,"bind",false));
        setSubscribed(readBoolean(jsonObject,"subscribed",false));
        setRepeat(readBoolean(jsonObject,"repeat",false));
        // If "owner" is present but is not an object, for example a string, getJSONObject throws.
        // The error is logged and owner stays null.
        if(jsonObject.has("owner")){
            try {
                JSONObject ownerJson = jsonObject.getJSONObject("owner");
                this.owner = new Owner(ownerJson);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Channel", "Failed to parse owner with error: " + e.getMessage());
            }
        }
    }

    /**
     * org.json getBoolean accepts true and false, and also the strings "true" and "false" in any
     * case. Any other value throws, and the default is kept.
     */
    private boolean readBoolean(JSONObject jsonObject, String key, boolean defaultValue){
        boolean result = defaultValue;
        if(jsonObject.has(key)){
            try {
                result = jsonObject.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Channel", "Failed to get boolean for key: " + key + " with error: " + e.getMessage());
            }
        }
        return result;
    }


    /**
     * getInt converts numbers and numeric strings, so 3.9 becomes 3 and "7" becomes 7. A
     * non-numeric value keeps the default.
     */
    private int readInt(JSONObject jsonObject, String key, int defaultValue){
        int result = defaultValue;
        if(jsonObject.has(key)){
            try {
                result = jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Channel", "Failed to get int for key: " + key + " with error: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * A missing key gives null. Non-string values are converted to text, so 42 becomes "42".
     */
    private String readString(JSONObject jsonObject, String key){
        String result = null;
        if(jsonObject.has(key)){
            try {
                result = jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Channel", "Failed to get text for key: " + key + " with error: " + e.getMessage());
            }
        }
        return result;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAudio(boolean audio) {
        isAudio = audio;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }
}
