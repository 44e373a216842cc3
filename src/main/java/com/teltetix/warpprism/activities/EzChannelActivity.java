/*
 * Hosts the channel portal in a WebView and connects it to the native media player, cast devices
 * and sign-in screens. After each page load, a versioned script (selected, refreshed from the
 * cloud and cached by aiurManager) is injected into the page. The page then talks to the app
 * through named JS bridge messages for playlists, queueing, sharing, device info and
 * authentication. Lifecycle callbacks save the playback position and restore it, show an offline
 * page while there is no network, and reload the portal when its deployed version changes. Auth
 * flows run in AppAuthActivity and answer the stored pendingAuthCallback once their PendingIntents
 * come back through onNewIntent.
 */
package com.teltetix.warpprism.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.analytics.AnalyticsTracker;
import com.teltetix.warpprism.bridge.JsBridgeDispatcher;
import com.teltetix.warpprism.bridge.JsBridgeManager;
import com.teltetix.warpprism.cache.ChannelCache;
import com.teltetix.warpprism.device.DeviceManager;
import com.teltetix.warpprism.device.NoneDevice;
import com.teltetix.warpprism.ezchannel.EzChannelApiManager;
import com.teltetix.warpprism.player.EzMediaPlayerManager;
import com.teltetix.warpprism.player.listener.PlaybackListener;
import com.teltetix.warpprism.player.media.LocalMediaPlayHandler;
import com.teltetix.warpprism.playlist.JsonPlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistItem;
import com.teltetix.warpprism.playlist.PlaylistManager;
import com.teltetix.warpprism.prefs.PlayerPreferences;
import com.teltetix.warpprism.report.EzReportManager;
import com.teltetix.warpprism.script.JavaScriptHelper;
import com.teltetix.warpprism.util.AppUtils;
import com.teltetix.warpprism.util.DisplayUtils;
import com.teltetix.warpprism.util.FileDownloader;
import com.teltetix.warpprism.util.NetworkUtils;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the preference listener and the player's playback and state listener. These
 * registrations happen in onCreate and setupBridge and are undone in onDestroy.
 */
public class EzChannelActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PlaybackListener, EzMediaPlayerManager.StateListener {
    private final static String TAG = "EzChannelActivity";
    /**
     * Selects, versions, caches and builds the script that onPageFinished injects into each loaded
     * page.
     */
    private JavaScriptHelper aiurManager = new JavaScriptHelper();
    /**
     * Created in onCreate before the first page load and released and set to null in onDestroy.
     * onPageFinished skips script injection while it is null.
     */
    private ChannelCache channelCache = null;
    private PlaylistManager playlistController = null;
    /**
     * Raw script selected on the last injection. It stays null until a page first finishes, so
     * getAppInfo may report a null aiurVersion before then.
     */
    private String aiurScript = null;
    /**
     * Main-looper handler used only for the getInfo timeout in fetchServiceInfo. It is assigned in
     * onCreate, after the WebView has started loading.
     */
    private Handler handler;
    /**
     * Non-null only while the app is offline and waiting for connectivity. checkNetworkState
     * registers it, and it is unregistered when the network returns or in onPause.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Back/forward list index of the first page opened outside the channel pages. 0 means the
     * current page is a channel or offline page, or that no base has been recorded yet.
     */
    private int historyBaseIndex = 0;
    private WebView webView;
    /**
     * Set whenever the offline page or the home page is loaded, so that onPageFinished wipes the
     * history and Back cannot return to the page shown before.
     */
    private boolean needsHistoryClear;
    /**
     * Snapshot taken in onPause that onResume uses to decide whether to resume or replay.
     */
    private boolean wasPlayingBeforePause = false;
    /**
     * Playback position and URL captured in onPause. onResume (dongle mode) or onDeviceConnected
     * (other modes) replays them once and then resets them to 0 and null.
     */
    private int pendingStartPosition = 0;
    private String pendingMediaUrl = null;
    /**
     * Last device passed to onDeviceConnected. Null or the NoneDevice singleton both mean no
     * device is connected.
     */
    private DeviceInfo currentDevice = null;
    /**
     * Bridge callback of the most recent login, logout or service-connect request. Each new
     * request overwrites it, and onActivityResult, onNewIntent and reportAuthError answer it.
     */
    private JsBridgeDispatcher.Callback pendingAuthCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String urlToLoad = PlayerPreferences.getEzChannelUrl(this);
        if (savedInstanceState != null) {
            String url = savedInstanceState.getString("lastVisitURL", urlToLoad);
            if (url.startsWith(urlToLoad)) {
                urlToLoad = url;
            }
        }

        setContentView(R.layout.activity_ezchannel);
        // Applies the settings defaults only on first run, because readAgain is false. This
        // happens before anything reads preferences such as music or background mode.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        setupActionBar();
        // The cache must exist before configureWebView starts loading, because onPageFinished
        // reads channelCache to build the injected script.
        initChannelCache();
        checkForAiurUpdate();

        WebView webView = (WebView) findViewById(R.id.webview);
        this.webView = webView;
        configureWebView(this, webView, urlToLoad);

        // The portal's bridge handlers are registered on the WebView dispatcher here. setupBridge
        // registers the same handlers again on the dispatcher returned by the player manager.
        attachJsBridge(this, webView);
        setupBridge(savedInstanceState);

        // Must be set before onResume can reach fetchServiceInfo through checkNetworkState and
        // reloadIfNeeded.
        handler = new Handler(Looper.getMainLooper());

        // Attach shared preference change listener
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current url so that we can restore it when activity.onCreate getting called e.g. orientation changes
        outState.putString("lastVisitURL", webView.getUrl());
    }

    private void checkForAiurUpdate() {
        // Downloads the script from the configured update URL and compares its extracted version
        // with the version of the currently selected script. The download is cached and the page
        // reloaded only when both versions can be extracted and compareVersions(old, new) is
        // negative. The reload makes onPageFinished inject the new script. If either version is
        // missing, nothing is saved.
        final String updateURL = PlayerPreferences.getUpdateJsUrl(this);
        FileDownloader downloader = new FileDownloader(updateURL);
        downloader.download(new FileDownloader.ResultListener() {
            @Override
            public void onResult(String content) {
                Log.d(TAG, "Aiur downloaded from cloud.");
                String newVerion = aiurManager.extractVersion(content);
                String oldScript = aiurManager.selectScript(EzChannelActivity.this, null);
                String oldVersion = aiurManager.extractVersion(oldScript);
                if (newVerion != null && oldVersion != null && aiurManager.compareVersions(oldVersion, newVerion) < 0) {
                    Log.d(TAG, "Save downloaded version: " + newVerion);
                    aiurManager.cacheScript(EzChannelActivity.this, content);
                    webView.reload();
                } else {
                    Log.d(TAG, "Has no update for Aiur");
                }
            }
        });
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ezchannel_toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setDisplayShowCustomEnabled(true);
            // The inflated header replaces the toolbar title and carries the back and logo
            // buttons.
            View headerView = getLayoutInflater().inflate(R.layout.actionbar_ezchannel, null);
            ImageView ivBack = (ImageView)headerView.findViewById(R.id.actionbarBack);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps straight back to the first page outside the channel, using a relative
                    // offset. For example, with historyBaseIndex 3 and current index 5,
                    // goBackOrForward(-2) lands on index 3. It does nothing while historyBaseIndex
                    // is 0, that is, on channel pages.
                    WebBackForwardList backForwardList = webView.copyBackForwardList();
                    if (historyBaseIndex != 0)
                        webView.goBackOrForward(historyBaseIndex - backForwardList.getCurrentIndex());
                }
            });
            ImageView ivLogo = (ImageView)headerView.findViewById(R.id.actionbarLogo);
            ivLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps to index 0, the start of the history. Like the back button, it is
                    // enabled only after browsing has left the channel pages.
                    WebBackForwardList backForwardList = webView.copyBackForwardList();
                    if (historyBaseIndex != 0)
                        webView.goBackOrForward(0 - backForwardList.getCurrentIndex());
                }
            });
            actionbar.setCustomView(headerView);
        }
    }

    private void setupBridge(Bundle savedInstanceState) {
        final EzMediaPlayerManager localPlayerManager = EzMediaPlayerManager.getInstance();
        LocalMediaPlayHandler mediaPlayHandler = new LocalMediaPlayHandler(this);
        // init may return null, in which case only the WebView dispatcher from attachJsBridge
        // carries the handlers.
        JsBridgeDispatcher dispatcher = localPlayerManager.init(this, mediaPlayHandler, 64);
        if (dispatcher != null) {
            registerJsHandlers(dispatcher);
        }
        // setup current device if restore from previous instance
        if (savedInstanceState != null && DeviceManager.getInstance().getSelectedDevice() != null) {
            EzMediaPlayerManager.getInstance().switchDevice(DeviceManager.getInstance().getSelectedDevice());
        }
        // These registrations route device changes to onDeviceConnected and full-player visibility
        // to onShown and onHidden. onDestroy removes them.
        EzMediaPlayerManager.getInstance().addPlaybackListener(this);
        EzMediaPlayerManager.getInstance().addStateListener(this);
        DeviceManager.getInstance().init(this);
        AnalyticsTracker.getInstance().initialize(getApplicationContext());
        // Error-report credentials are read from string resources and handed to the report
        // manager.
        String appId = getResources().getString(R.string.app_error_report_key);
        String appSecret = getResources().getString(R.string.app_error_report_secret);
        EzReportManager.getInstance().setCredentials(appId, appSecret);
    }

    private void initChannelCache() {
        channelCache = new ChannelCache(this);
        channelCache.load();
    }

    private void notifyDeviceConnected(DeviceInfo deviceInfo) {
        try {
            // NoneDevice is never announced. A real device is serialised by AppUtils and sent to
            // the page as onConnectToDevice, with no reply handler.
            if (NoneDevice.getInstance() != deviceInfo) {
                JSONObject jsonObj = AppUtils.toJson(deviceInfo);
                JsBridgeManager.getInstance().sendMessage("onConnectToDevice", jsonObj.toString(), null);
            }
        } catch (JSONException e) {
            Log.d(TAG, "Faild to convert deviceInfo into json object with error : " + e.getMessage());
        }
    }

    private void notifyDeviceDisconnected(DeviceInfo deviceInfo) {
        try {
            // Only the device id is sent, as {"deviceid": id}, in the onDisconnectFromDevice
            // message.
            String deviceId = AppUtils.getDeviceId(deviceInfo);
            JSONObject payload = new JSONObject();
            payload.put("deviceid", deviceId);
            JsBridgeManager.getInstance().sendMessage("onDisconnectFromDevice", payload.toString(), null);
        } catch (JSONException e) {
            Log.d(TAG, "Faild to convert deviceInfo into json object with error : " + e.getMessage());
        }
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceInfo) {
        // Compares instances, so reselecting the same device sends nothing. For example, switching
        // A→B sends a disconnect for A and then a connect for B. Switching B→NoneDevice sends only
        // a disconnect for B.
        if (currentDevice != null && currentDevice != NoneDevice.getInstance() && deviceInfo != currentDevice) {
            notifyDeviceDisconnected(currentDevice);
        }
        if (deviceInfo != null && NoneDevice.getInstance() != deviceInfo && deviceInfo != currentDevice) {
            notifyDeviceConnected(deviceInfo);
        }
        currentDevice = deviceInfo;
        // Replays the position saved in onPause on the newly chosen device when not in dongle
        // mode. The saved values are cleared so the replay happens only once. A saved position of
        // 0 is not replayed.
        if (pendingStartPosition > 0 && pendingMediaUrl != null) {
            if (!EzMediaPlayerManager.getInstance().isDongleMode()) {
                EzMediaPlayerManager.getInstance().playUrl(pendingMediaUrl, pendingStartPosition);
                pendingStartPosition = 0;
                pendingMediaUrl = null;
            }
        }
    }

    @Override
    public void onDeviceDisconnected(DeviceInfo deviceInfo) {
        // Only logs. currentDevice and the page are not updated here.
        Log.e(TAG, "Failed to choose device: " + deviceInfo);
    }

    @Override
    protected void onPause() {
        // Captures whether media was playing or loading, plus its position and URL, before the
        // activity leaves the foreground.
        wasPlayingBeforePause = EzMediaPlayerManager.getInstance().isPlaying() || EzMediaPlayerManager.getInstance().isLoading();
        pendingStartPosition = EzMediaPlayerManager.getInstance().getCurrentPosition();
        pendingMediaUrl = EzMediaPlayerManager.getInstance().getCurrentUrl();

        // Playback is paused only in dongle mode, and only when neither background mode nor music
        // mode is enabled. Otherwise it keeps running while paused.
        if (!isBackgroundModeEnabled() && !isMusicModeEnabled()) {
            if (wasPlayingBeforePause) {
                if (EzMediaPlayerManager.getInstance().isDongleMode()) {
                    EzMediaPlayerManager.getInstance().pause();
                }
            }
        }

        // The receiver is dropped while paused. onResume calls checkNetworkState, which registers
        // it again if the device is still offline.
        if (connectivityReceiver != null) {
            this.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs first so that the offline page, or a version-check reload, is handled before
        // playback is restored.
        checkNetworkState();
        if (NetworkUtils.isNetworkAvailable(this)) {
            // A player paused by onPause is resumed. A stopped player in dongle mode is instead
            // replayed from the saved URL and position, and those values are then cleared so they
            // are used only once.
            if (wasPlayingBeforePause && EzMediaPlayerManager.getInstance().isPaused()) {
                EzMediaPlayerManager.getInstance().resume();
            } else if (!EzMediaPlayerManager.getInstance().isPlaying() && wasPlayingBeforePause) {
                if (EzMediaPlayerManager.getInstance().isDongleMode()) {
                    if (pendingStartPosition > 0 && pendingMediaUrl != null) {
                        EzMediaPlayerManager.getInstance().playUrl(pendingMediaUrl, pendingStartPosition);
                        pendingStartPosition = 0;
                        pendingMediaUrl = null;
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView client is detached before channelCache is released, so page callbacks stop
        // driving script injection.
        webView.setWebViewClient(null);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        channelCache.release();
        channelCache = null;
        // The player is closed and this activity is removed as its listener, matching the
        // registrations in setupBridge.
        EzMediaPlayerManager.getInstance().close();
        EzMediaPlayerManager.getInstance().removePlaybackListener(this);
        EzMediaPlayerManager.getInstance().removeStateListener(this);
        super.onDestroy();
    }

    private void checkNetworkState() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            webView.setNetworkAvailable(false);
            // The offline page is loaded only if it is not already showing. needsHistoryClear
            // makes onPageFinished wipe the history, so Back cannot return to the page that
            // failed.
            if (!"file:///android_asset/offline/offline.html".equals(webView.getUrl())) {
                webView.loadUrl("file:///android_asset/offline/offline.html");
                this.needsHistoryClear = true;
            }
            // Registered once per offline period. Its callback rechecks only when the network is
            // back, which takes the else branch below: it unregisters the receiver and calls
            // reloadIfNeeded.
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.v(TAG, "action: " + intent.getAction());
                        Log.v(TAG, "component: " + intent.getComponent());
                        Log.v(TAG, "network available:" + NetworkUtils.isNetworkAvailable(EzChannelActivity.this));
                        if (NetworkUtils.isNetworkAvailable(EzChannelActivity.this)) {
                            checkNetworkState();
                        }
                    }
                };

                this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            if (connectivityReceiver != null) {
                this.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
            // Once the network is back, reloadIfNeeded either checks the portal version or leaves
            // the offline page.
            this.webView.setNetworkAvailable(true);
            reloadIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: close the more menu, then minimise the full player.
        // Web navigation runs when the player is idle with the mini player hidden, or always
        // outside dongle mode. Otherwise, for example in dongle mode with the mini player showing,
        // Back closes the player.
        if (!EzMediaPlayerManager.getInstance().isMoreMenuHidden()) {
            EzMediaPlayerManager.getInstance().hideMoreMenu();
        } else if (EzMediaPlayerManager.getInstance().isFullPlayer()) {
            EzMediaPlayerManager.getInstance().minimize();
        } else if ((!EzMediaPlayerManager.getInstance().isPlaying() && !EzMediaPlayerManager.getInstance().isPaused()
                && EzMediaPlayerManager.getInstance().isMiniPlayerHidden()) || !EzMediaPlayerManager.getInstance().isDongleMode()) {
            // Goes back in web history when possible. Only when there is no history left does it
            // ask before finishing the activity.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
                new AlertDialog.Builder(this)
                        .setIcon(typedValue.resourceId)
                        .setTitle(R.string.exit_dialog_title)
                        .setMessage(R.string.exit_dialog_description)
                        .setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.exit_dialog_no, null)
                        .show();
            }
        } else {
            EzMediaPlayerManager.getInstance().close();
        }
    }

    private void showSplash() {
        final View splash = findViewById(R.id.splash);
        // Fades the splash in over 300 ms only if it is not already visible, so repeated page
        // starts or errors do not restart the animation.
        if (splash.getVisibility() != View.VISIBLE) {
            Animation animation = new AlphaAnimation(0.f, 1.f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(300);
            splash.setVisibility(View.VISIBLE);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
            splash.startAnimation(animation);
        }
    }

    private void hideSplash() {
        final View splash = findViewById(R.id.splash);
        // The view is set to GONE before the fade-out starts. The listener callbacks are empty.
        if (splash.getVisibility() == View.VISIBLE) {
            Animation animation = new AlphaAnimation(1.f, 0.f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(300);
            splash.setVisibility(View.GONE);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            splash.startAnimation(animation);
        }
    }

    private void configureWebView(final Activity activity, final WebView webView, String url) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are required for the portal and the injected script. On
        // Lollipop and later, mixed content is blocked and third-party cookies are accepted for
        // this WebView.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebViewClient(new WebViewClient() {
            private boolean pageStarted;

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if ("settings://wifi".equals(url)) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showSplash();
                pageStarted = true;
                updateActionBarForUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
                if (pageStarted) {
                    pageStarted = false;
                    if (channelCache != null) {
                        // Selects the raw script and records it in aiurScript. Its version goes to
                        // the player. The script is then built with the cached server URL, stored
                        // in the player as the page script, and run in the WebView.
                        String script = aiurManager.selectScript(activity, null);
                        aiurScript = script;
                        EzMediaPlayerManager.getInstance().setAiurVersion(new JavaScriptHelper().extractVersion(aiurScript));
                        script = aiurManager.buildScript(activity, channelCache.getServerUrl(), script);
                        EzMediaPlayerManager.getInstance().setPageScript(script);
                        JavaScriptHelper.runJavascript(activity, webView, script);
                    }
                }
                // The splash is hidden after every finish, whether or not a script was injected.
                hideSplash();
                if (needsHistoryClear) {
                    webView.clearHistory();
                    needsHistoryClear = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + failingUrl + ", code: " + errorCode);
                showSplash();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });
        webView.loadUrl(url);
    }

    private boolean isChannelUrl(String url) {
        boolean isChannelUrl = false;
        try {
            // True only when the URL's host contains the portal host substring. A malformed URL
            // returns false, and so does a file asset URL such as the offline page, whose host is
            // empty.
            URL cUrl = new URL(url);
            if (cUrl.getHost() != null && cUrl.getHost().contains("portal.example")) {
                isChannelUrl = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return isChannelUrl;
    }

    private void updateActionBarForUrl(String url) {
        // On channel or offline pages the bar is hidden and the base is reset to 0. On the first
        // page outside them, the current history index is recorded. For example, leaving the
        // portal at index 3 sets historyBaseIndex to 3, and the bar is shown.
        if (isChannelUrl(url) || "file:///android_asset/offline/offline.html".equals(url)) {
            this.historyBaseIndex = 0;
            this.getSupportActionBar().hide();
        } else {
            if (historyBaseIndex == 0) {
                WebBackForwardList backForwardList = webView.copyBackForwardList();
                historyBaseIndex = backForwardList.getCurrentIndex();
            }
            this.getSupportActionBar().show();
        }
    }

    private void attachJsBridge(Activity activity, WebView webView) {
        // Binds the bridge to this WebView, then registers the shared message handlers on the
        // returned dispatcher.
        final JsBridgeDispatcher dispatcher = JsBridgeManager.getInstance().init(activity, webView);
        registerJsHandlers(dispatcher);
    }

    private void registerJsHandlers(final JsBridgeDispatcher dispatcher) {
        // Handlers that change the player queue or playback switch to the UI thread with
        // runOnUiThread. Parse or player failures are returned to the page as the exception
        // message. Success is answered with an empty response.
        dispatcher.registerHandler("addItemAsNext", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(final String data, final JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "message: " + data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject item = new JSONObject(data);
                            final JsonPlaylistItem playlistItem = new JsonPlaylistItem(item);
                            EzMediaPlayerManager.getInstance().enqueue(playlistItem);
                            callback.respondEmpty();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to addItemAsNext with error: " + e.getMessage());
                            callback.respondWithString(e.getMessage());
                        }
                    }
                });
            }
        });
        dispatcher.registerHandler("addItemToUpNext", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(final String data, final JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "message: " + data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject item = new JSONObject(data);
                            final JsonPlaylistItem playlistItem = new JsonPlaylistItem(item);
                            EzMediaPlayerManager.getInstance().addMediaToUpNext(playlistItem);
                            callback.respondEmpty();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to addItemToUpNext with error: " + e.getMessage());
                            callback.respondWithString(e.getMessage());
                        }
                    }
                });
            }
        });
        // Answers empty when no real device is connected, otherwise with the device JSON. If
        // serialisation fails, it only logs and sends no reply.
        dispatcher.registerHandler("getConnectedDevice", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String message, JsBridgeDispatcher.Callback callback) {
                try {
                    if (hasNoConnectedDevice()) {
                        callback.respondEmpty();
                    } else {
                        JSONObject jsonObj = AppUtils.toJson(currentDevice);
                        callback.respondWithJson(jsonObj);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Cannot getConnectedDevice for device: " + currentDevice + " with error: " + e.getMessage());
                }
            }
        });
        dispatcher.registerHandler("getAppInfo", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(final String data, final JsBridgeDispatcher.Callback callback) {
                // The advertising id lookup runs in the background because it blocks. The response
                // map is built in onPostExecute on the UI thread. Failures leave info null, so
                // "adid" is left out of the response rather than sent empty.
                new AsyncTask<Void, Void, Info>() {
                    @Override
                    protected Info doInBackground(Void... voids) {
                        Info info = null;
                        try {
                            info = AdvertisingIdClient.getAdvertisingIdInfo(EzChannelActivity.this);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                        return info;
                    }

                    @Override
                    protected void onPostExecute(Info info) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("os", AppUtils.getOsName());
                        map.put("osVersion", AppUtils.getOsVersion());
                        map.put("appVersion", AppUtils.getAppVersion(EzChannelActivity.this));
                        map.put("protocolVersion", AppUtils.getProtocolVersion(EzChannelActivity.this));
                        // A new helper extracts the version of the last injected script. This is
                        // null before any page has finished loading.
                        map.put("aiurVersion", new JavaScriptHelper().extractVersion(aiurScript));
                        map.put("locale", AppUtils.getLocale());
                        map.put("language", AppUtils.getLanguage());
                        map.put("appId", AppUtils.getPackageName(EzChannelActivity.this));
                        map.put("preferredStorage", AppUtils.getPreferredStorage(EzChannelActivity.this));
                        map.put("deviceToken", AppUtils.getDeviceToken());
                        map.put("audioMode", isMusicModeEnabled());
                        if (info != null) {
                            String adid = info.getId();
                            if (adid != null) {
                                map.put("adid", adid);
                            }
                        }
                        callback.respondWithMap(map);
                    }
                }.execute();
            }
        });
        dispatcher.registerHandler("shareVideoLink", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(final String message, final JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "shareVideoLink message: " + message);
                // Requires "sharingUrl". "title" and "originalUrl" default to empty strings. This
                // handler never responds to the page.
                if (message != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        String url = null;
                        if (jsonObject.has("sharingUrl")) {
                            url = jsonObject.getString("sharingUrl");
                        }
                        String title = "";
                        if (jsonObject.has("title")) {
                            title = jsonObject.getString("title");
                        }
                        String page = "";
                        if (jsonObject.has("originalUrl")) {
                            page = jsonObject.getString("originalUrl");
                        }
                        if (url != null) {
                            EzMediaPlayerManager.getInstance().shareVideoLink(url, title, page);
                        } else {
                            Log.e(TAG, "No share url!! shareUrl: " + url + " title: " + title + " page: " + page);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to parse shareVideoLink json message: " + message);
                    }
                }
            }
        });
        dispatcher.registerHandler("onplay", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String message, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onplay handle: " + message);
                JSONObject payload = null;
                try {
                    payload = new JSONObject(message);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse into json object of message: " + message);
                }
                if (payload != null) {
                    // Asks the page for "getMedia" using the same payload. The page's reply is
                    // treated as a playlist, and that reply is answered with the error message, or
                    // an empty string on success.
                    dispatcher.sendMessage("getMedia", payload.toString(), new JsBridgeDispatcher.MessageHandler() {
                        @Override
                        public void handle(final String data, JsBridgeDispatcher.Callback callback) {
                            String errorMessage = "";
                            try {
                                playPlaylist(data);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                errorMessage = e.getMessage();
                            }
                            callback.respondWithString(errorMessage);
                        }
                    });
                } else {
                    String errorMessage = "MediaId: " + payload + "is  handled";
                    callback.respondWithString(errorMessage);
                }
            }
        });
        dispatcher.registerHandler("playlist", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(final String data, final JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "playlist handle: " + data);
                // An empty string tells the page the playlist started without error. Otherwise the
                // exception message is returned.
                String errorMessage = "";
                try {
                    playPlaylist(data);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                callback.respondWithString(errorMessage);
            }
        });
        dispatcher.registerHandler("showAppSettings", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(final String data, final JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "showAppSettings");
                // Opens the settings screen without responding. Settings changes come back through
                // onSharedPreferenceChanged.
                Intent intent = new Intent(EzChannelActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });
        dispatcher.registerHandler("onUserSignIn", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String data, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onUserSignIn");
                try {
                    JSONObject userInfo = new JSONObject(data);
                    // The API manager is initialised only when the page supplies "accessToken".
                    if (userInfo.has("accessToken")) {
                        EzChannelApiManager.getInstance().init(EzChannelActivity.this, userInfo.getString("accessToken"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Failed to parse userInfo during onUserSignIn with error: " + e.getMessage());
                }
            }
        });
        dispatcher.registerHandler("onUserSignOut", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String data, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onUserSignOut: " + data);
                EzChannelApiManager.getInstance().clearAccessToken();
            }
        });
        dispatcher.registerHandler("onUserRequestLogin", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String data, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onUserRequestLogin: " + data);
                try {
                    JSONObject userInfo = new JSONObject(data);
                    // getString throws when "baseUrl" is missing. The exception is only printed,
                    // and the page gets no reply. Otherwise the callback is kept until the auth
                    // activity reports back.
                    String baseUrl = userInfo.getString("baseUrl");
                    if (baseUrl != null) {
                        pendingAuthCallback = callback;
                        startLoginAuth(baseUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dispatcher.registerHandler("onUserRequestLogout", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String data, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onUserRequestLogout: " + data);
                try {
                    JSONObject userInfo = new JSONObject(data);
                    // Same flow as login. The callback waits for the logout result delivered to
                    // onNewIntent or onActivityResult.
                    String baseUrl = userInfo.getString("baseUrl");
                    if (baseUrl != null) {
                        pendingAuthCallback = callback;
                        startLogoutAuth(baseUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        dispatcher.registerHandler("onUserRequestConnectToService", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String data, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onUserRequestConnectToService");
                try {
                    JSONObject userInfo = new JSONObject(data);
                    // All four keys are required. A missing key ends in the catch block without
                    // starting the flow or replying.
                    String baseUrl = userInfo.getString("baseUrl");
                    String service = userInfo.getString("type");
                    String serviceConnectUrl = userInfo.getString("serviceConnectUrl");
                    String accessToken = userInfo.getString("accessToken");
                    if (baseUrl != null) {
                        pendingAuthCallback = callback;
                        startServiceConnectAuth(baseUrl, service, serviceConnectUrl, accessToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Registered on the JsBridgeManager singleton rather than on the passed dispatcher. It
        // opens the ad URL with ACTION_VIEW and answers empty.
        JsBridgeManager.getInstance().registerHandler("onUserClickAd", new JsBridgeDispatcher.MessageHandler() {
            @Override
            public void handle(String message, JsBridgeDispatcher.Callback callback) {
                Log.d(TAG, "onUserClickAd: " + message);
                try {
                    JSONObject data = new JSONObject(message);
                    String url = data.getString("url");
                    if (url != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                    callback.respondEmpty();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void startServiceConnectAuth(String baseUrl, String service, String serviceConnectUrl, String accessToken) {
        Log.d(TAG, "onUserRequestConnectToService");
        // The action string names the flow and becomes the requestCode extra of both return
        // PendingIntents. onNewIntent uses that extra to tell which flow finished. The custom
        // scheme is this package name plus ".auth".
        Intent intent = new Intent(this, AppAuthActivity.class);
        intent.setAction("actionEZChannelAuthConnectToService");
        intent.putExtra("baseUrl", baseUrl);
        intent.putExtra("type", service);
        intent.putExtra("serviceConnectUrl", serviceConnectUrl);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("customScheme", getPackageName() + ".auth");
        intent.putExtra("completeIntent", createCompleteIntent("actionEZChannelAuthConnectToService"));
        intent.putExtra("cancelIntent", createCancelIntent("actionEZChannelAuthConnectToService"));
        startActivity(intent);
    }

    private void startLogoutAuth(String baseUrl) {
        Log.d(TAG, "onUserRequestLogout");
        Intent intent = new Intent(this, AppAuthActivity.class);
        intent.setAction("actionEZChannelAuthRequestLogout");
        intent.putExtra("baseUrl", baseUrl);
        intent.putExtra("customScheme", getPackageName() + ".auth");
        intent.putExtra("completeIntent", createCompleteIntent("actionEZChannelAuthRequestLogout"));
        intent.putExtra("cancelIntent", createCancelIntent("actionEZChannelAuthRequestLogout"));
        startActivity(intent);
    }

    private void startLoginAuth(String baseUrl) {
        Log.d(TAG, "onUserRequestLogin");
        Intent intent = new Intent(this, AppAuthActivity.class);
        intent.setAction("actionEZChannelAuthRequestLogin");
        intent.putExtra("baseUrl", baseUrl);
        intent.putExtra("customScheme", getPackageName() + ".auth");
        intent.putExtra("completeIntent", createCompleteIntent("actionEZChannelAuthRequestLogin"));
        intent.putExtra("cancelIntent", createCancelIntent("actionEZChannelAuthRequestLogin"));
        startActivity(intent);
    }

    private PendingIntent createCancelIntent(String requestCode) {
        Intent cancelIntent = new Intent(this, EzChannelActivity.class);
        cancelIntent.setAction("appAuthCanceled");
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cancelIntent.putExtra("requestCode", requestCode);
        // The PendingIntent request code is the hashCode of the flow name, so each flow gets its
        // own PendingIntent. Cancel and complete share that code but differ by action, which keeps
        // them distinct.
        return PendingIntent.getActivity(this, requestCode.hashCode(), cancelIntent, 0);
    }

    private PendingIntent createCompleteIntent(String requestCode) {
        Intent completeIntent = new Intent(this, EzChannelActivity.class);
        completeIntent.setAction("appAuthComplete");
        completeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        completeIntent.putExtra("requestCode", requestCode);
        // Targets this activity with FLAG_ACTIVITY_CLEAR_TOP and action "appAuthComplete".
        // onNewIntent reads the action together with the requestCode extra.
        return PendingIntent.getActivity(this, requestCode.hashCode(), completeIntent, 0);
    }

    private boolean hasNoConnectedDevice() {
        // Shared by getConnectedDevice. It treats both null and NoneDevice as no device.
        return currentDevice == null || NoneDevice.getInstance() == currentDevice;
    }

    private void openInCustomTab(Uri uri) {
        boolean useBrowserFallback = false;
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Tints the Custom Tab toolbar. If launching the tab throws a RuntimeException, the URI is
        // opened instead with a plain ACTION_VIEW intent.
        int toolbarColor = getResources().getColor(R.color.ezchannel_purple);
        builder.setToolbarColor(toolbarColor);
        CustomTabsIntent customTabsIntent = builder.build();
        try {
            customTabsIntent.launchUrl(this, uri);
        } catch (RuntimeException e) {
            useBrowserFallback = true;
        }
        //use defaults settings in device as fallback
        if (useBrowserFallback) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public void playPlaylist(final String data) throws JSONException {
        // "start_index" is optional and defaults to 0. For example, {"start_index":2,...} starts
        // at the third item. Each call replaces playlistController. JSON errors propagate to the
        // bridge handler, which returns the message to the page.
        int startIndex = 0;
        JSONObject playlist = new JSONObject(data);
        if (playlist.has("start_index")) {
            startIndex = playlist.getInt("start_index");
        }
        playlistController = new PlaylistManager(this, playlist);
        // In dongle mode nothing plays natively. The start item's page URL, or its src when the
        // page is null, opens in a Custom Tab. If both are null, nothing happens.
        if (EzMediaPlayerManager.getInstance().isDongleMode()) {
            PlaylistItem item = playlistController.playIndex(startIndex).getCurrentItem();
            String url = item.getPage();
            if (url == null) {
                url = item.getSrc();
            }
            if (url != null) {
                openInCustomTab(Uri.parse(url));
            }
        } else {
            if (playlistController != null) {
                final int startindex = startIndex;
                runOnUiThread(new Runnable (){
                    @Override
                    public void run() {
                        EzMediaPlayerManager.getInstance().setPlaylist(playlistController);
                        // When idle with the mini player hidden, the player is placed at the
                        // location saved for the current orientation (width greater than height
                        // means landscape) and expanded, before playback starts at the chosen
                        // index.
                        Rect rect = DisplayUtils.getScreenRect(EzChannelActivity.this);
                        Point loc = PlayerPreferences.loadLocation(EzChannelActivity.this, rect.width() > rect.height());

                        if (!EzMediaPlayerManager.getInstance().isPlaying() && EzMediaPlayerManager.getInstance().isMiniPlayerHidden()) {
                            EzMediaPlayerManager.getInstance().setMiniPlayerLocation(loc.x, loc.y);
                            EzMediaPlayerManager.getInstance().expand();
                        }
                        EzMediaPlayerManager.getInstance().playAt(startindex);
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait are broadcast locally as "orientation-change". Any other
        // orientation value sends nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent("orientation-change");
            intent.putExtra("orientation", Configuration.ORIENTATION_LANDSCAPE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent("orientation-change");
            intent.putExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "Application received onLowMemory");
        // Asks the player to update. The base implementation is not called.
        EzMediaPlayerManager.getInstance().update();
    }

    private void reloadIfNeeded() {
        Log.d(TAG, "reloadWebViewIfNeeded: current url: " + webView.getUrl());
        // On channel pages, both version sources must succeed. The page is reloaded only when
        // their "release_version" values differ, for example cloud "2.1" against page "2.0". Any
        // rejection just logs. On the offline page, the home page is loaded instead. Other pages
        // are left alone.
        if (isChannelUrl(webView.getUrl())) {
            AndroidDeferredManager adm = new AndroidDeferredManager();
            Promise cloudVersionPromise = fetchCloudVersion();
            Promise ezchannelServiceVersionPromise = fetchServiceInfo();
            adm.when(cloudVersionPromise, ezchannelServiceVersionPromise).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    try {
                        JSONObject cloudVersionObj = (JSONObject) results.get(0).getResult();
                        JSONObject webVersionObj = (JSONObject) results.get(1).getResult();
                        if (!webVersionObj.get("release_version").equals(cloudVersionObj.get("release_version"))) {
                            webView.reload();
                            Log.d(TAG, "Reload WebView. Reason:{ WebView version: " + webVersionObj.get("release_version") + ", cloud version: " + cloudVersionObj.get("release_version"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject result) {
                    Log.e(TAG, "getEZChannelVersionFromCloud or getEZChannelVersionInWebView failed:" + result);
                }
            });
        } else if ("file:///android_asset/offline/offline.html".equals(webView.getUrl())) {
            loadHomePage();
        }
    }

    private Promise fetchServiceInfo() {
        // Whichever comes first wins: the page's getInfo reply or the 3-second timer. The loser's
        // resolve or reject throws IllegalStateException, which is caught. The timer is cancelled
        // when a reply arrives. A null reply or unparsable JSON rejects the promise.
        final Deferred deferred = new DeferredObject();
        if (JsBridgeManager.getInstance() != null) {
            // Reject if the page does not answer within 3 seconds
            final Runnable timerRun = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "EZChannel Service getInfo timeout");
                    try {
                        deferred.reject(null);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(timerRun, 3000);
            JsBridgeManager.getInstance().sendMessage("getInfo", null, new JsBridgeDispatcher.MessageHandler() {
                @Override
                public void handle(String message, JsBridgeDispatcher.Callback callback) {
                    try {
                        if (message != null) {
                            deferred.resolve(new JSONObject(message));
                        } else {
                            deferred.reject(new IllegalArgumentException("ezchannelInfo should not null"));
                        }
                        handler.removeCallbacks(timerRun);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        deferred.reject(e);
                        handler.removeCallbacks(timerRun);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            deferred.reject(null);
        }
        return deferred.promise();
    }

    private Promise fetchCloudVersion() {
        // Fetches the portal's version script with a 3000 ms timeout. A network error rejects the
        // promise. Otherwise the assigned value must be found and must parse as a JSON object to
        // resolve. Any other outcome rejects.
        final Deferred deferred = new DeferredObject();
        Uri cloudVersionUrl = buildVersionUrl();
        AsyncHttpGet request = new AsyncHttpGet(cloudVersionUrl);
        request.setTimeout(3000);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, String data) {
                try {
                    if (ex != null) {
                        ex.printStackTrace();
                        deferred.reject(ex);
                    } else {
                        String version = extractWebViewVersion(data);
                        if (version != null) {
                            try {
                                deferred.resolve(new JSONObject(version));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                deferred.reject(e);
                            }
                        } else {
                            deferred.reject(null);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        return deferred.promise();
    }

    private String extractWebViewVersion(String data) {
        // Without MULTILINE, $ matches only at the end of the input, or before a final line
        // terminator. The assignment must therefore be the last statement, and its value cannot
        // contain ';'. For example, a body ending "window.ezchannelVersion =
        // {\"release_version\":\"2.1\"};" yields the object text inside the braces.
        Pattern p = Pattern.compile("window\\.ezchannelVersion ?= ?([^;]*);$");
        Matcher m = p.matcher(data);
        return m.find() ? m.group(1) : null;
    }

    private Uri buildVersionUrl() {
        return Uri.parse(PlayerPreferences.getEzChannelUrl(this))
                .buildUpon()
                .appendEncodedPath("static/version.js")
                .build();
    }

    private void loadHomePage() {
        // needsHistoryClear makes the next onPageFinished clear the history, so Back cannot return
        // to pages from before the reload.
        webView.loadUrl(PlayerPreferences.getEzChannelUrl(this));
        needsHistoryClear = true;
    }

    private boolean isMusicModeEnabled() {
        // Both modes default to false when the preference is unset. onPause uses them to decide
        // whether to pause dongle playback, and getAppInfo reports music mode as "audioMode".
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_music_mode", false);
    }

    private boolean isBackgroundModeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_background_mode", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to either channel URL or to music mode reloads the home page. Other keys are
        // ignored.
        if (key.equals("pref_ezchannel_url") || key.equals("pref_iezvu_url") || key.equals("pref_music_mode")) {
            loadHomePage();
        }
    }

    @Override
    public void onShown() {
        // The action bar is hidden while the full player is shown. onHidden restores it using the
        // URL rules in updateActionBarForUrl.
        getSupportActionBar().hide();
    }

    @Override
    public void onHidden() {
        updateActionBarForUrl(webView.getUrl());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside dongle mode, volume key presses drive the player's volume and are consumed.
        // Key-up events and all other keys go to the default handling.
        if (!EzMediaPlayerManager.getInstance().isDongleMode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode()) {
                    EzMediaPlayerManager.getInstance().volumeUp();
                    return true;
                } else if (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) {
                    EzMediaPlayerManager.getInstance().volumeDown();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1002, RESULT_OK returns the "accessToken" extra as {"token": ...},
        // RESULT_CANCELED returns an error map through reportAuthError, and any other result
        // answers empty. Codes 1003 and 1004 always answer empty. Other codes go to the base
        // class.
        if (requestCode == 1002) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    String accessToken = data.getStringExtra("accessToken");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("token", accessToken);
                    pendingAuthCallback.respondWithMap(map);
                    break;
                case Activity.RESULT_CANCELED:
                    reportAuthError(data);
                    break;
                default:
                    pendingAuthCallback.respondEmpty();
                    break;
            }
        } else if (requestCode == 1003) {
            pendingAuthCallback.respondEmpty();
        } else if (requestCode == 1004) {
            pendingAuthCallback.respondEmpty();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Only intents that carry both an action and a requestCode are handled, and only while a
        // callback is waiting. A login completion returns {"token": ...}, while logout and
        // service-connect completions answer empty. Any other action, such as "appAuthCanceled",
        // is reported as an error.
        if (action != null) {
            String requestCode = intent.getStringExtra("requestCode");
            if (requestCode != null && pendingAuthCallback != null) {
                if (requestCode.equals("actionEZChannelAuthRequestLogin")) {
                    if (action.equals("appAuthComplete")) {
                        String accessToken = intent.getStringExtra("accessToken");
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("token", accessToken);
                        pendingAuthCallback.respondWithMap(map);
                    } else {
                        reportAuthError(intent);
                    }
                } else if (requestCode.equals("actionEZChannelAuthRequestLogout")) {
                    if (action.equals("appAuthComplete")) {
                        pendingAuthCallback.respondEmpty();
                    } else {
                        reportAuthError(intent);
                    }
                } else if (requestCode.equals("actionEZChannelAuthConnectToService")) {
                    if (action.equals("appAuthComplete")) {
                        pendingAuthCallback.respondEmpty();
                    } else {
                        reportAuthError(intent);
                    }
                }
            }
        }
    }

    private void reportAuthError(Intent intent) {
        // A null intent reports "unknown". A present intent passes on its "error" extra, which may
        // itself be null.
        String error = (intent != null) ? intent.getStringExtra("error") : "unknown";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("error", error);
        pendingAuthCallback.respondWithMap(map);
    }
}
