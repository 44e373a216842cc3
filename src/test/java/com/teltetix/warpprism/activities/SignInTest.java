/*
 * Tests the sign-in, sign-out and service-connect requests that the page's script sends through
 * the bridge. request sends one message, checks that AppAuthActivity was started, sets it up, and
 * returns the url of the page that activity then started. redirect plays the browser's return
 * through RedirectUriReceiverActivity, hands the result to AppAuthActivity, and passes that
 * activity's answer to the main screen as a new intent. The page gets each answer as a reply to
 * the callback id sent with the request, which the tests read through page.replyTo.
 */
package com.teltetix.warpprism.activities;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-in requests of the page go through AppAuthActivity to the service's page and back. */
public class SignInTest extends PageTestBase {
    /**
     * The AppAuthActivity set up by the latest request; redirect resumes this one, so a request
     * must come before each redirect.
     */
    private ActivityController<AppAuthActivity> auth;
    private String base;

    @Before
    public void openScreen() {
        open(service);
        // The JSON text is left open, without its closing brace, so each test either closes it or
        // appends more fields.
        base = "{\"baseUrl\":\"" + service.url + "\"";
    }

    /** The page calls the handler; AppAuthActivity starts and opens a page: its url. */
    private String request(String handler, String data, String callbackId) {
        page.bridge().sendMessageFromJs(handler, data, callbackId);
        // The first started intent must be the auth screen; the call to started after setup picks
        // up the page that screen opened.
        Intent intent = started();
        assertEquals(AppAuthActivity.class.getName(), intent.getComponent().getClassName());
        auth = Robolectric.buildActivity(AppAuthActivity.class, intent).setup();
        return started().getDataString();
    }

    /** The browser hands a redirect to RedirectUriReceiverActivity; AppAuthActivity answers the main screen. */
    private void redirect(String uri) {
        // The activity is only created, not set up; creating it is enough for it to start the
        // intent that the next line reads.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create();
        // The intent is handed over between pause and resume, as Android delivers a new intent to
        // an activity in the background; once resumed, the auth screen starts the reply that the
        // next line passes on.
        auth.pause().newIntent(started()).resume();
        page.controller.newIntent(started());
    }

    /**
     * Encodes for a query parameter: ':' and '/' become percent escapes and a space becomes '+'.
     */
    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }

    @Test
    public void eachRequestOpensTheServicePage() throws Exception {
        // Login and logout open the service's sso pages, each with the app's own scheme as the
        // url-encoded redirect_url.
        assertEquals(service.url + "/sso_login?redirect_url=" + encode("com.teltetix.ezchannel.auth://login"),
                request("onUserRequestLogin", base + "}", "login_1"));
        assertEquals(service.url + "/sso_logout?redirect_url=" + encode("com.teltetix.ezchannel.auth://logout"),
                request("onUserRequestLogout", base + "}", "logout_1"));
        // The connect url keeps the service's own query and then gets redirect_uri and a state
        // whose value is not fixed, so only the prefix is compared.
        String connect = request("onUserRequestConnectToService", base + ",\"type\":\"youtube\",\"accessToken\":\"alice-token-0001\","
                + "\"serviceConnectUrl\":\"" + service.url + "/oauth?client=1\"}", "connect_1");
        assertTrue(connect, connect.startsWith(service.url + "/oauth?client=1&redirect_uri="
                + encode(service.url + "/oauth/connect_channel_google") + "&state="));
    }

    @Test
    public void loginRedirectAnswersThePageWithTheToken() throws Exception {
        HttpURLConnection servicePage = (HttpURLConnection) new URL(request("onUserRequestLogin", base + "}", "login_1")).openConnection();
        // With redirects not followed, the Location header stays readable, and the client never
        // tries to open the app's own scheme.
        servicePage.setInstanceFollowRedirects(false);
        String location = servicePage.getHeaderField("Location");
        assertEquals("com.teltetix.ezchannel.auth://login?token=alice-token-0001", location);
        // The token reaches the page only after the login redirect has passed through both
        // activities.
        redirect(location);
        assertTrue(page.replyTo("login_1").toString().contains("alice-token-0001"));
    }

    @Test
    public void cancelAndErrorAnswerThePageWithTheError() throws Exception {
        request("onUserRequestLogin", base + "}", "login_1");
        // Resuming the auth screen with no redirect in between counts as a cancel.
        auth.pause().resume();  // back from the service page with no redirect
        page.controller.newIntent(started());
        assertTrue(page.replyTo("login_1").toString().contains("user cancel"));

        request("onUserRequestLogin", base + "}", "login_2");
        // A login redirect that carries no token is answered with an unknown error.
        redirect("com.teltetix.ezchannel.auth://login?action=denied");
        assertTrue(page.replyTo("login_2").toString().contains("unknown error"));

        request("onUserRequestConnectToService", base + ",\"type\":\"youtube\",\"accessToken\":\"alice-token-0001\","
                + "\"serviceConnectUrl\":\"" + service.url + "/oauth?client=1\"}", "connect_1");
        // The connect error code comes after the '#?' and reaches the page unchanged as the error
        // value.
        redirect("com.teltetix.ezchannel.auth://connect#?oauth_action_code=3");
        assertEquals("{\"error\":\"3\"}", page.replyTo("connect_1").getString("responseData"));
        // started() returns null here: every earlier intent was already taken, and the screen
        // started no second reply.
        assertNull(started());  // answered once
    }
}
