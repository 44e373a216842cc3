/*
 * Builds one node of a playlist tree from a JSON object. Each present, non-null string field is
 * copied in through its setter, and a source type is inferred when none is given. An error object
 * is flattened into a single string. A nested "playlist" array is parsed recursively into child
 * nodes of the same class. A node with a non-null child list acts as a sublist, and one without is
 * a leaf. Getters and setters expose the fields through the PlaylistItem interface.
 */
package com.teltetix.warpprism.playlist;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPlaylistItem implements PlaylistItem {
    private String image;
    private String title;
    private String page;
    private String src;
    private String cid;
    /**
     * Defaults to 0 and changes only through setIndex; the JSON constructor never reads an index.
     */
    private int index = 0;
    private String sourceType;
    /**
     * Null marks a leaf, and the manager's tree walks rely on that. The JSON constructor never
     * stores an empty list here.
     */
    private List<PlaylistItem> children = null;
    private String error = null;

    /**
     * Leaves every field unset, which gives an empty root with no children.
     */
    public JsonPlaylistItem() {
    }

    public JsonPlaylistItem(JSONObject json) {
        try {
            if (json.has("title") && !json.isNull("title")) {
                setTitle(json.getString("title"));
            }

            if (json.has("page") && !json.isNull("page")) {
                setPage(json.getString("page"));
            }

            if (json.has("src") && !json.isNull("src")) {
                setSrc(json.getString("src"));
            }

            if (json.has("image") && !json.isNull("image")) {
                setImage(json.getString("image"));
            }

            if (json.has("cid") && !json.isNull("cid")) {
                setCid(json.getString("cid"));
            }

            // An explicit source_type wins; otherwise a node with src is "stream" and one without
            // is "html". For example, {"page":"p"} gives "html" and {"src":"s"} gives "stream".
            if (json.has("source_type") && !json.isNull("source_type")) {
                setSourceType(json.getString("source_type"));
            } else if (json.has("src") && !json.isNull("src")) {
                setSourceType("stream");
            } else {
                setSourceType("html");
            }

            if (json.has("error") && !json.isNull("error")) {
                JSONObject errorObj = json.getJSONObject("error");
                // For errorCode 404 and description "gone" this gives "code: 404 description:
                // gone". A missing field reads as empty.
                error = "code: " + errorObj.optString("errorCode") + " description: " + errorObj.optString("description");
            }

            // Children are kept only when parsePlaylist returns at least one item. An empty array,
            // or one whose entries all fail to parse, leaves children null.
            if (json.has("playlist") && !json.isNull("playlist")) {
                List<PlaylistItem> children = parsePlaylist(json.getJSONArray("playlist"));
                if (children != null && children.size() > 0) {
                    this.children = children;
                    if (this.children.size() == 0)
                        Log.e("Playlist", "Initialize playlist with length of 0");
                }
            }
        } catch (Exception e) {
            // Parsing stops at the first failing field. Earlier fields keep their values and later
            // ones stay unset, so an "error" that is not an object also leaves children null.
            Log.e("Playlist", "Failed to get playlist: " + json);
        }
    }

    @Override
    public List<PlaylistItem> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<PlaylistItem> children) {
        this.children = children;
    }

    /**
     * Returns 0 for a leaf rather than reading the null list.
     */
    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    @Override
    public void setImage(String imageUrl) {
        this.image = imageUrl;
    }

    @Override
    public String getImage() {
        return this.image;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public String getPage() {
        return this.page;
    }

    @Override
    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    public String getSrc() {
        return this.src;
    }

    @Override
    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String getCid() {
        return this.cid;
    }

    @Override
    public void setIndex(int idx) {
        this.index = idx;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String getSourceType() {
        return this.sourceType;
    }

    /**
     * Returns null for a null or empty array. Each entry is parsed on its own, and nested lists
     * recurse through the constructor. An entry that is not an object is logged and skipped, so
     * [{...}, 5, {...}] yields two items.
     */
    private List<PlaylistItem> parsePlaylist(JSONArray jsonPlaylist) {
        List<PlaylistItem> playlist = null;
        if (jsonPlaylist != null && jsonPlaylist.length() > 0) {
            playlist = new ArrayList<>();
            for (int i = 0; i < jsonPlaylist.length(); i++) {
                try {
                    JSONObject json = jsonPlaylist.getJSONObject(i);
                    playlist.add(new JsonPlaylistItem(json));
                } catch (JSONException e) {
                    Log.e("Playlist", "Failed to parse playItem with index: " + i + " in playlist: " + jsonPlaylist);
                }
            }
        }
        return playlist;
    }

    /**
     * Non-null only when the JSON had a non-null "error" that parsed as an object.
     */
    public String getError() {
        return error;
    }
}
