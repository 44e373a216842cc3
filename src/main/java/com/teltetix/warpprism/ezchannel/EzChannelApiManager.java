/*
 * Talks to the channel web service through one process-wide instance: it adds playlist items to a
 * channel, records playback history and fetches pages of channels. init supplies the context used
 * to build every endpoint from the configured base URL, and the access token sent with each
 * request, so it must be called before the other methods. Adding media is two chained POSTs,
 * create then move, started from a three-thread pool, with results and failures fanned out to
 * every registered ChannelListener. History posts only log their outcome. fetchCollection does a
 * blocking GET on the pool and delivers the parsed channel list.
 */
package com.teltetix.warpprism.ezchannel;

import android.content.Context;
import android.util.Log;

import com.teltetix.warpprism.listener.ChannelListener;
import com.teltetix.warpprism.model.Channel;
import com.teltetix.warpprism.model.Media;
import com.teltetix.warpprism.http.HttpCallback;
import com.teltetix.warpprism.http.HttpRequestHelper;
import com.teltetix.warpprism.http.HttpResponse;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.prefs.PlayerPreferences;
import com.teltetix.warpprism.util.AppUtils;
import com.teltetix.warpprism.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EzChannelApiManager {
    /**
     * Local error codes are 1000 and above, or -99999. They reach listeners through
     * onMediaAddFailed, the same callback that carries error codes returned by the server.
     */
    public static int ERROR_NULL_MEDIA = 1000;
    public static int ERROR_NULL_CHANNEL = 1001;
    public static int ERROR_MISSING_CHANNEL_ID = 1002;
    public static int ERROR_PARSE = 1003;
    public static int ERROR_NO_MEDIA_ID = 1004;
    public static int ERROR_EMPTY_RESPONSE = 1005;
    public static int ERROR_UNKNOWN = -99999;

    /**
     * Carries the Media built by the create step on to the move step.
     */
    private interface RecordCallback {
        public void onRecordCreated(Media media);
    }

    private Context context;
    private String accessToken;
    /**
     * Validation failures in addMediaToChannel and all fetchCollection results reach listeners on
     * these worker threads, not on the caller's thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * The copy-on-write list lets worker threads iterate over listeners while others are added or
     * removed from another thread.
     */
    private List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private HttpRequestHelper httpClient = new HttpRequestHelper();

    private static volatile EzChannelApiManager instance;
    public static EzChannelApiManager getInstance() {
        // Double-checked locking: the volatile field and the second null check inside the lock
        // ensure only one instance is built, even when threads race on first use.
        if (instance == null) {
            synchronized (EzChannelApiManager.class) {
                if (instance == null) {
                    instance = new EzChannelApiManager();
                }
            }
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager; it has no context or token
     * until init runs.
     */
    private EzChannelApiManager() {

    }

    /**
     * Replaces any earlier context and token, so calling it again switches all later requests to
     * the new values.
     */
    public void init(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /**
     * After this, addMediaToChannel and fetchCollection report onError and addHistory does nothing
     * until init is called again.
     */
    public void clearAccessToken() {
        this.accessToken = null;
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    /**
     * Duplicate registration is ignored, so each listener gets one call per event.
     */
    public void addListener(ChannelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChannelListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addMediaToChannel(final PlaylistItem item, final Channel channel) {
        // A missing token is reported at once on the caller's thread through onError, and no
        // request is sent.
        if (accessToken != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The create request is sent only when there is an item and a channel that has
                    // a cid.
                    if (item != null && channel != null && channel.getCid() != null) {
                        createRecord(item, new RecordCallback() {
                            @Override
                            public void onRecordCreated(Media media) {
                                // Create failures have already been reported to listeners inside
                                // createRecord, so only a created record leads to the move.
                                if (media != null) {
                                    moveRecordToChannel(media, channel);
                                }
                            }
                        });
                    } else {
                        int errorCode = ERROR_UNKNOWN;
                        // The checks run in order and the first missing piece decides the code;
                        // with both item and channel null, ERROR_NULL_MEDIA is reported.
                        if (item == null) errorCode = ERROR_NULL_MEDIA;
                        else if (channel == null) errorCode = ERROR_NULL_CHANNEL;
                        else if (channel.getCid() == null) errorCode = ERROR_MISSING_CHANNEL_ID;
                        for (ChannelListener listener : listeners) {
                            listener.onMediaAddFailed(errorCode);
                        }
                    }
                }
            });
        } else {
            Log.e("EzChannelApiManager", "access token is null. Please initialize manager with valid arguments!");
            for (ChannelListener listener : listeners) {
                listener.onError("access token is null. Please initialize manager with valid arguments!");
            }
        }
    }

    /**
     * Success is reported through onMediaAdded, and a false status passes on the server's
     * "error" code. A reply with a null body produces no callback at all here.
     */
    private void moveRecordToChannel(final Media media, final Channel channel) {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("method", "POST");
        requestMap.put("url", getMoveUrl());
        requestMap.put("contentType", "application/x-www-form-urlencoded");
        Map<String, String> bodyMap = new HashMap<>();
        // The form body carries the token, the target channel's cid and, as mid, the id of the
        // record just created.
        bodyMap.put("token", accessToken);
        bodyMap.put("cid", channel.getCid());
        bodyMap.put("mid", media.getId());
        requestMap.put("body", StringUtils.toQueryString(bodyMap));
        httpClient.requestAsync(requestMap, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response.getBody() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        // A missing "status" field, or a missing "error" field on failure, throws
                        // here and is reported as ERROR_PARSE.
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            for (ChannelListener listener : listeners) {
                                listener.onMediaAdded(media, channel);
                            }
                        } else {
                            int errorCode = jsonObject.getInt("error");
                            for (ChannelListener listener : listeners) {
                                listener.onMediaAddFailed(errorCode);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        String errorMsg = "Failed to parse movie move response data with error: " + e.getMessage();
                        Log.e("EzChannelApiManager", errorMsg);
                        for (ChannelListener listener : listeners) {
                            listener.onMediaAddFailed(ERROR_PARSE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the item's page, title and image to the create endpoint and hands the parsed Media to
     * callback. Every failure is reported to listeners instead, so callback only ever receives a
     * media that has an id.
     */
    private void createRecord(PlaylistItem item, final RecordCallback callback) {
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("method", "POST");
        requestMap.put("url", getCreateUrl());
        requestMap.put("contentType", "application/x-www-form-urlencoded");
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("token", accessToken);
        bodyMap.put("url", item.getPage());
        bodyMap.put("name", item.getTitle());
        bodyMap.put("image", item.getImage());
        // Items with no source type are sent as "html".
        bodyMap.put("source_type", item.getSourceType() != null ? item.getSourceType() : "html");
        requestMap.put("body", StringUtils.toQueryString(bodyMap));
        httpClient.requestAsync(requestMap, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                if (response != null && response.getBody() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        boolean status = jsonObject.getBoolean("status");
                        // A true status without a "record" field falls into the error branch,
                        // where a missing "error" field would throw and become ERROR_PARSE.
                        if (status && jsonObject.has("record")) {
                            String recordText = jsonObject.getString("record");
                            // The record field is read as a string and passed whole to Media for
                            // parsing.
                            Media media = new Media(recordText);
                            // A record without an id reports ERROR_NO_MEDIA_ID, and the move step
                            // never runs.
                            if (media != null && media.getId() != null) {
                                if (callback != null) callback.onRecordCreated(media);
                            } else {
                                Log.e("EzChannelApiManager", "No media id for media");
                                for (ChannelListener listener : listeners) {
                                    listener.onMediaAddFailed(ERROR_NO_MEDIA_ID);
                                }
                            }

                        } else {
                            // error
                            int errorCode = jsonObject.getInt("error");
                            Log.e("EzChannelApiManager", "Failed to query api server with error: " + errorCode);
                            for (ChannelListener listener : listeners) {
                                listener.onMediaAddFailed(errorCode);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        String errorMsg = "Failed to parse result from api server with error: " + e.getMessage();
                        Log.e("EzChannelApiManager", errorMsg);
                        for (ChannelListener listener : listeners) {
                            listener.onMediaAddFailed(ERROR_PARSE);
                        }
                    }
                } else {
                    // A null response or a null body reports ERROR_EMPTY_RESPONSE.
                    Log.e("EzChannelApiManager", "Failed to get record text from api server");
                    for (ChannelListener listener : listeners) {
                        listener.onMediaAddFailed(ERROR_EMPTY_RESPONSE);
                    }
                }
            }
        });
    }

    /**
     * Each endpoint getter appends its own path to the base URL from PlayerPreferences. When init
     * has not supplied a context, it logs and returns null.
     */
    private String getMoveUrl() {
        String url = null;
        if (context != null) {
            url = PlayerPreferences.getEzChannelUrl(context) + "/ez/channel/movie/move";
        } else {
            Log.e("EzChannelApiManager", "Cannot get collection url with null context. Please initialize api manager!");
        }
        return url;
    }

    private String getCreateUrl() {
        String url = null;
        if (context != null) {
            url = PlayerPreferences.getEzChannelUrl(context) + "/ez/channel/movie/create";
        } else {
            Log.e("EzChannelApiManager", "Cannot get collection url with null context. Please initialize api manager!");
        }
        return url;
    }

    private String getCollectionUrl() {
        String url = null;
        if (context != null) {
            url = PlayerPreferences.getEzChannelUrl(context) + "/ez/channel/collection";
        } else {
            Log.e("EzChannelApiManager", "Cannot get collection url with null context. Please initialize api manager!");
        }
        return url;
    }

    private String getHistoriesUrl() {
        String url = null;
        if (context != null) {
            url = PlayerPreferences.getEzChannelUrl(context) + "/api/v1/histories";
        } else {
            Log.e("EzChannelApiManager", "Cannot get collection url with null context. Please initialize api manager!");
        }
        return url;
    }

    /**
     * Does nothing unless both context and token are set. The outcome is only logged, and
     * listeners are never notified.
     */
    public void addHistory(PlaylistItem item) {
        if (context != null && accessToken != null) {

            Map<String, String> requestMap = new HashMap<>();
            requestMap.put("method", "POST");
            requestMap.put("url", getHistoriesUrl());
            requestMap.put("contentType", "application/x-www-form-urlencoded");
            Map<String, String> bodyMap = new HashMap<>();
            bodyMap.put("token", accessToken);
            String page = item.getPage();
            // When the item has no page, its src is also sent as the page.
            bodyMap.put("page", page != null ? page : item.getSrc());
            bodyMap.put("src", item.getSrc());
            bodyMap.put("source_type", item.getSourceType() != null ? item.getSourceType() : "html");
            bodyMap.put("title", item.getTitle());
            bodyMap.put("picture", item.getImage());
            // OS name, OS version and region come from AppUtils and go along with each history
            // entry.
            bodyMap.put("os", AppUtils.getOsName());
            bodyMap.put("osVersion", AppUtils.getOsVersion());
            bodyMap.put("region", AppUtils.getCountry2());

            requestMap.put("body", StringUtils.toQueryString(bodyMap));

            httpClient.requestAsync(requestMap, new HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (response != null && response.getBody() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getBody());
                            // The entry counts as added only if the reply has id, page and
                            // object_id; a missing title after that still throws and is logged as
                            // a parse failure.
                            if (!jsonObject.has("id") || !jsonObject.has("page") || !jsonObject.has("object_id") ) {
                                    Log.e("EzChannelApiManager", "Failed to add history! id or page or object_id is not exsited!");
                            } else {
                                String title = jsonObject.getString("title");
                                String object_id = jsonObject.getString("object_id");
                                Log.d("EzChannelApiManager", title + " with " + object_id + " has been added to histories");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            String errorMsg = "Failed to parse result from api server with error: " + e.getMessage();
                            Log.e("EzChannelApiManager", "Failed to add history with error: " + errorMsg);
                        }
                    } else {
                        String errorMsg = "Failed to get record text from api server";
                        Log.e("EzChannelApiManager", "Failed to add history with error: " + errorMsg);
                    }
                }
            });
        } else {
            Log.d("EzChannelApiManager", "Channel api not initialized. Not log history.");
        }
    }

    /**
     * page and itemPerPage go into the query string as given; for example, page 2 with itemPerPage
     * 20 appends "&page=2&itemPerPage=20" after the token.
     */
    public void fetchCollection(final int page, final int itemPerPage) {
        if (accessToken != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(getCollectionUrl() + "?token=" + accessToken + "&page=" + page + "&itemPerPage=" + itemPerPage).openConnection();
                        connection.setRequestMethod("GET");
                        // The status code is only logged. For codes of 400 and above,
                        // getInputStream throws, and the IOException branch reports the error.
                        int responseCode = connection.getResponseCode();
                        Log.d("EzChannelApiManager", "getCollection responseCode: " + responseCode);

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuffer stringBuffer = new StringBuffer();

                        String line = null;
                        // Lines are joined without their line breaks and then parsed as a single
                        // JSON object.
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                        bufferedReader.close();
                        JSONObject jsonObject = new JSONObject(stringBuffer.toString());
                        List<Channel> channels = new ArrayList<>();
                        // A reply without "data" still counts as success and delivers an empty
                        // list to onChannelsLoaded.
                        if (jsonObject.has("data")) {
                            JSONArray jArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                // Each element of data is turned into a Channel by its
                                // constructor, keeping the server's order.
                                Channel channel = new Channel(jo);
                                channels.add(channel);
                            }
                        }
                        Log.d("EzChannelApiManager", "channels: " + channels);
                        for (ChannelListener listener : listeners) {
                            listener.onChannelsLoaded(channels);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        String errorMsg = "MalformedURL for query api! with error: " + e.getMessage();
                        Log.e("EzChannelApiManager", errorMsg);
                        for (ChannelListener listener : listeners) {
                            listener.onError(errorMsg);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        String errorMsg = "Communcation error: " + e.getMessage();
                        Log.e("EzChannelApiManager", errorMsg);
                        for (ChannelListener listener : listeners) {
                            listener.onError(errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        String errorMsg = "Failed to parse response as json object with error: " + e.getMessage();
                        Log.e("EzChannelApiManager", errorMsg);
                        for (ChannelListener listener : listeners) {
                            listener.onError(errorMsg);
                        }
                    } finally {
                        // Disconnecting in finally releases the connection on every path,
                        // including failures.
                        if (connection != null) connection.disconnect();
                    }
                }
            });
        } else {
            // Without a token nothing is submitted, and the error is reported at once on the
            // caller's thread.
            Log.e("EzChannelApiManager", "access token is null. Please initialize manager with valid arguments!");
            for (ChannelListener listener : listeners) {
                listener.onError("access token is null. Please initialize manager with valid arguments!");
            }
        }
    }
}
