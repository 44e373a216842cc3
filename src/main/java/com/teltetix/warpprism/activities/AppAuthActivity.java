/*
 * Runs a browser-based sign-in, sign-out or service-connect round trip and reports the outcome
 * through two PendingIntents that the caller supplies. The launch intent carries an action and
 * extras under the STATE_* keys; onCreate loads them, and the first onResume builds the target URL
 * and opens it in a custom tab or a plain browser. When the page redirects to the custom scheme,
 * the redirect comes back into this same instance, onNewIntent swaps in the new intent, and the
 * next onResume parses its data and fires completeIntent or cancelIntent before finishing. Coming
 * back without redirect data counts as a user cancel.
 */
package com.teltetix.warpprism.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import com.teltetix.ezchannel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppAuthActivity extends Activity {
    private static final String TAG = "AppAuthActivity";

    /**
     * The STATE_* keys are both the launch extras a caller must supply and the saved-instance
     * keys, so restoreState reads either source the same way.
     */
    private static final String STATE_AUTH_STARTED = "authStarted";

    private static final String STATE_BASE_URL = "baseUrl";

    private static final String STATE_CUSTOM_SCHEME = "customScheme";

    private static final String STATE_ACCESS_TOKEN = "accessToken";

    private static final String STATE_TYPE = "type";

    private static final String STATE_SERVICE_CONNECT_URL = "serviceConnectUrl";

    private static final String STATE_COMPLETE_INTENT = "completeIntent";

    private static final String STATE_CANCEL_INTENT = "cancelIntent";

    /**
     * False until the auth page has been opened. It is saved and restored, so a recreated activity
     * treats its next resume as the return from the browser rather than as a new launch.
     */
    private boolean authStarted = false;
    private String baseUrl;
    private String customScheme;
    private String accessToken;
    private String serviceType;
    private String serviceConnectUrl;
    /**
     * Sent on success, with a fill-in intent only for login; cancelIntent gets an error extra on
     * every failure or cancel path.
     */
    private PendingIntent completeIntent;
    private PendingIntent cancelIntent;
    private boolean browserFallback = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // this is the first creation of this activity for the auth request
            // process
            restoreState(getIntent().getExtras());
        } else {
            // we have already created this activity, and are recreating it from the
            // saved state. This implies that we may have skipped several normal
            // lifecycle methods before onResume is called again
            restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the following onResume reads the redirect URI from it;
        // without this, getIntent().getData() would still return the original launch data.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Must write the same keys that restoreState reads; a field added to one and not the other
        // is lost when the activity is recreated.
        state.putBoolean(STATE_AUTH_STARTED, authStarted);
        state.putString(STATE_BASE_URL, baseUrl);
        state.putString(STATE_CUSTOM_SCHEME, customScheme);
        state.putString(STATE_ACCESS_TOKEN, accessToken);
        state.putString(STATE_TYPE, serviceType);
        state.putString(STATE_SERVICE_CONNECT_URL, serviceConnectUrl);
        state.putParcelable(STATE_COMPLETE_INTENT, completeIntent);
        state.putParcelable(STATE_CANCEL_INTENT, cancelIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume opens the page. Any later resume means the user came back, either
        // through a redirect carrying URI data or by leaving the browser some other way, and both
        // cases end the activity.
        if (!authStarted) {
            handleAuthAction();
            // Set even when handleAuthAction returns early, so the next resume always takes the
            // finishing branch.
            authStarted = true;
        } else {
            if (getIntent().getData() != null) {
                handleRedirect(getIntent());
            } else {
                sendCancel();
            }
            finish();
        }
    }

    private void sendCancel() {
        // Reuses the current intent as the fill-in, so the cancel result carries that intent's
        // extras and action along with the error string.
        Intent cancelIntentData = getIntent();
        cancelIntentData.putExtra("error", "user cancel");
        try {
            cancelIntent.send(this, 0, cancelIntentData);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void restoreState(Bundle state) {
        // Null when the activity is started with no extras, for example when a redirect intent
        // from createIntent creates a fresh instance; the activity then ends instead of running
        // with null fields.
        if (state == null) {
            Log.w(TAG, "No stored state - unable to handle response");
            finish();
            return;
        } else {
            authStarted = state.getBoolean(STATE_AUTH_STARTED, false);
            baseUrl = state.getString(STATE_BASE_URL);
            customScheme = state.getString(STATE_CUSTOM_SCHEME);
            accessToken = state.getString(STATE_ACCESS_TOKEN);
            serviceType = state.getString(STATE_TYPE);
            serviceConnectUrl = state.getString(STATE_SERVICE_CONNECT_URL);
            completeIntent = state.getParcelable(STATE_COMPLETE_INTENT);
            cancelIntent = state.getParcelable(STATE_CANCEL_INTENT);
        }
    }

    private void openAuthPage(Uri targetUri) {
        // Works on a local copy, so a failed custom-tab launch switches only this call to the
        // browser and leaves the field as it was.
        boolean useBrowserFallback = browserFallback;

        // if we have already fallen back, skip launching a custom tab.
        if (!useBrowserFallback) {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.setToolbarColor(getResources().getColor(R.color.ezchannel_purple));
            // make and launch the intent
            CustomTabsIntent tabsIntent = intentBuilder.build();
            try {
                // Launch failures such as a missing handler activity surface as runtime
                // exceptions, and any of them sends the same URI through a plain ACTION_VIEW
                // intent instead.
                tabsIntent.launchUrl(this, targetUri);
            } catch (RuntimeException e) {
                useBrowserFallback = true;
            }
        }

        if (useBrowserFallback) {
            startActivity(new Intent(Intent.ACTION_VIEW, targetUri));
        }
    }

    private void handleAuthAction() {
        final String action = getIntent().getAction();
        if (action == null) {
            Log.d(TAG, "action should not be null");
            return;
        }
        try {
            if ("actionEZChannelAuthRequestLogin".equals(action)) {
                // With baseUrl B and customScheme s this builds
                // B/sso_login?redirect_url=s%3A%2F%2Flogin; the host login is what handleRedirect
                // later matches.
                final String redirectUri = this.customScheme + "://login";
                final String authUrlString = new String(this.baseUrl) + "/sso_login?redirect_url="
                        + URLEncoder.encode(redirectUri, "utf-8");
                Uri authUrl = Uri.parse(authUrlString);

                openAuthPage(authUrl);
            } else if ("actionEZChannelAuthRequestLogout".equals(action)) {
                // Same shape as login, with host logout and path /sso_logout.
                final String redirectUri = this.customScheme + "://logout";
                final String authUrlString = new String(this.baseUrl) + "/sso_logout?redirect_url="
                        + URLEncoder.encode(redirectUri, "utf-8");
                Uri authUrl = Uri.parse(authUrlString);

                openAuthPage(authUrl);
            } else if ("actionEZChannelAuthConnectToService".equals(action)) {
                final String redirectUri = this.customScheme + "://connect";
                final String redirectPath = buildServiceConnectPath(this.serviceType,
                        new String(this.baseUrl));

                final String authUrlString = new StringBuilder(this.serviceConnectUrl)
                        .append("&redirect_uri=" + URLEncoder.encode(redirectPath, "utf-8"))
                        .append("&state=" + URLEncoder.encode(buildAuthState(redirectUri, this.accessToken), "utf-8"))
                        .toString();
                Uri authUrl = Uri.parse(authUrlString);

                openAuthPage(authUrl);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the service type to a path under baseUrl. A type other than the two listed cases yields
     * an empty string, which is then sent as an empty redirect_uri.
     */
    private static String buildServiceConnectPath(final String type, final String baseUrl) {
        String redirectPath = "";
        switch (type) {
            case "youtube":
                redirectPath = baseUrl + "/oauth/connect_channel_google";
                break;
            case "facebook":
                redirectPath = baseUrl + "/oauth/connect_channel_facebook";
                break;
        }
        return redirectPath;
    }

    private static String buildAuthState(final String redirectUri, final String accessToken) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("callback_url=" + URLEncoder.encode(redirectUri, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.append("&app=ezchannel");
        builder.append("&user_token=" + accessToken);
        return builder.toString();
    }

    private void handleRedirect(Intent intent) {
        final Uri uri = intent.getData();

        int action = -1;
        String host = uri.getAuthority();
        switch (host) {
            case "login":
                action = 0;
                break;
            case "logout":
                action = 1;
                break;
            case "connect":
                action = 2;
                break;
        }
        switch (action) {
            case 0:
                // login
                String accessToken = uri.getQueryParameter("token");
                if (accessToken != null) {
                    // success
                    final Intent result = new Intent();
                    result.putExtra("accessToken", accessToken);
                    try {
                        // send result intent if auth succeed
                        completeIntent.send(this, 0, result);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    final Intent result = new Intent();
                    String queryActionResult = uri.getQueryParameter("action");
                    // Only action=cancel is reported as a user cancel; a redirect with neither a
                    // token nor that value is reported as an unknown error.
                    if (queryActionResult != null && queryActionResult.equals("cancel")) {
                        // user canceled
                        result.putExtra("error", "user cancel");
                    } else {
                        // unknown error
                        result.putExtra("error", "unknown error");
                    }
                    try {
                        // send cancel intent if auth failed
                        cancelIntent.send(this, 0, result);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 1:
                // logout
                try {
                    // send complete intent after logout
                    completeIntent.send(this, 0, null);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // connect
                boolean succeed = false;
                // The connect result sits in the URI fragment, which is parsed again as a URI so
                // its query can be read; for example, a fragment of ?oauth_action_code=0 means
                // success.
                final String fragment = uri.getFragment();
                if (fragment != null) {
                    Uri fragmentUri = Uri.parse(fragment);
                    if (fragmentUri != null) {
                        final String code = fragmentUri.getQueryParameter("oauth_action_code");
                        if (code != null && code.equals("0")) {
                            try {
                                completeIntent.send(this, 0, null);
                                succeed = true;
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other code, including an absent one, is sent as is under the
                            // error extra, and the return skips the generic error below.
                            sendError(code);
                            return;
                        }
                    }
                }
                // Reached with succeed false when there is no fragment or when sending
                // completeIntent threw, so a failed success send is reported as Unknown Error.
                if (!succeed) {
                    sendError("Unknown Error");
                }
                break;
        }
    }

    private void sendError(final String errorString) {
        final Intent result = new Intent();
        result.putExtra("error", errorString);
        try {
            cancelIntent.send(this, 0, result);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes an existing instance on the back stack receive the redirect
     * through onNewIntent instead of a new instance being created. The intent carries only the URI
     * data, with no action and no extras.
     */
    public static Intent createIntent(final Context context, final Uri redirectUri) {
        final Intent intent = createBaseIntent(context);
        intent.setData(redirectUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static Intent createBaseIntent(final Context context) {
        return new Intent(context, AppAuthActivity.class);
    }
}
