/*
 * Reports each analytics event by building a JSONObject and sending its string form through the
 * JsBridgeManager singleton, with null as the third argument. trackPlayback sends its four raw
 * fields under the message name trackPlayback; every other method sends under track with a
 * category and an action, plus a label for add-video events and a channel name and provider for
 * shares. A JSONException thrown inside a method's try block skips the send for that event; it is
 * printed or logged and never rethrown to the caller. The methods keep no state between calls, so
 * initialize has nothing to set up.
 */
package com.teltetix.warpprism.analytics;

import android.content.Context;
import android.util.Log;

import com.teltetix.warpprism.bridge.JsBridgeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EzChannelTracker implements AnalyticsDelegate {
    @Override
    public void initialize(Context context) {
        /** nothing to set up **/
    }

    @Override
    public void trackPlayback(String contentProvider, String channelName, boolean withDongle, String playerMode) {
        // withDongle goes in as a JSON boolean; a null string argument leaves its key out, because
        // org.json removes a key when put is given a null value.
        JSONObject message = new JSONObject();
        try {
            message.put("contentProvider", contentProvider);
            message.put("channelName", channelName);
            message.put("withDongle", withDongle);
            message.put("playerMode", playerMode);
            // Uses its own message name instead of track, so the receiver gets the fields at the
            // top level with no category or action.
            JsBridgeManager.getInstance().sendMessage("trackPlayback", message.toString(), null);
        } catch (JSONException e) {
            // Unlike every other method here, a failure is printed as a stack trace instead of
            // logged under the EzChannelAnalytics tag.
            e.printStackTrace();
        }
    }

    /**
     * The four playback-control events share the category playback and differ only in action:
     * previous, swipeStop, stop and next.
     */
    @Override
    public void trackPrevious() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playback");
            message.put("action", "previous");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click previous with error: " + e.getMessage());
        }
    }

    @Override
    public void trackSwipeStop() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playback");
            message.put("action", "swipeStop");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send swipe stop with error: " + e.getMessage());
        }
    }

    @Override
    public void trackStop() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playback");
            message.put("action", "stop");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click stop with error: " + e.getMessage());
        }
    }

    @Override
    public void trackNext() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playback");
            message.put("action", "next");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click next with error: " + e.getMessage());
        }
    }

    /**
     * The shared content is labelled by its source, and a null provider or source drops that key
     * from the message.
     */
    @Override
    public void trackShare(String contentProvider, String contentSource) {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "share");
            message.put("action", "did share");
            // contentSource is sent under the key channelName, the same key trackPlayback uses for
            // its channelName argument.
            message.put("channelName", contentSource);
            message.put("contentProvider", contentProvider);
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send share report with error: " + e.getMessage());
        }
    }

    /**
     * Repeat, norepeat, sequential, shuffle, lq and hq all use the category playMode, so the
     * receiver tells them apart only by action.
     */
    @Override
    public void trackRepeat() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playMode");
            message.put("action", "repeat");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click repeat with error: " + e.getMessage());
        }
    }

    @Override
    public void trackNoRepeat() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playMode");
            // The action is norepeat, written as one lowercase word rather than split like the
            // method name.
            message.put("action", "norepeat");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click no repeat with error: " + e.getMessage());
        }
    }

    @Override
    public void trackSequential() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playMode");
            message.put("action", "sequential");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click sequential with error: " + e.getMessage());
        }
    }

    @Override
    public void trackShuffle() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playMode");
            message.put("action", "shuffle");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click shuffle with error: " + e.getMessage());
        }
    }

    @Override
    public void trackLq() {
        // Quality changes are grouped under playMode as well, with lq and hq as the only actions.
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playMode");
            message.put("action", "lq");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click lq with error: " + e.getMessage());
        }
    }

    @Override
    public void trackHq() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "playMode");
            message.put("action", "hq");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send click hq with error: " + e.getMessage());
        }
    }

    /**
     * The three add-video events use the category ezchannel and mark their origin with a label
     * ending in from app.
     */
    @Override
    public void trackAddVideo() {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "ezchannel");
            message.put("action", "add video");
            message.put("label", "from app");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send add video with error: " + e.getMessage());
        }
    }

    @Override
    public void trackAddVideoSuccess() {
        // Reports a finished add with the same category and label as trackAddVideo, distinguished
        // only by its action.
        JSONObject message = new JSONObject();
        try {
            message.put("category", "ezchannel");
            message.put("action", "add video successfully");
            message.put("label", "from app");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            Log.e("EzChannelAnalytics", "faile to send add video successfully with error: " + e.getMessage());
        }
    }

    @Override
    public void trackAddVideoFailed(int error) {
        JSONObject message = new JSONObject();
        try {
            message.put("category", "ezchannel");
            message.put("action", "add video failed");
            // The error code is placed before the fixed text, so error 3 gives the label "3 from
            // app" and the receiver has to read the number back out of the label.
            message.put("label", error + " from app");
            JsBridgeManager.getInstance().sendMessage("track", message.toString(), null);
        } catch (JSONException e) {
            // The log text matches the one in trackAddVideo, so the tag and message alone do not
            // show which of the two events failed.
            Log.e("EzChannelAnalytics", "faile to send add video with error: " + e.getMessage());
        }
    }
}
