/*
 * Adds to the page base the activities that the main screen starts. openStarted checks that the
 * next started intent names the wanted class, builds that activity from the intent through setup,
 * and keeps its controller in a list. pauseAndResume uses the same list to find a screen by
 * instance, and closeScreens tears every screen in it down after each test. playItem sends the
 * page a one-item playlist whose stream is first registered with the local player.
 */
package com.teltetix.warpprism.activities;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The main screen with the screens it starts, set up as the app starts them and destroyed after
 * each test, so the singletons keep no listener of theirs.
 */
public abstract class ScreensTestBase extends PageTestBase {
    /**
     * Holds the controllers in the order their screens were opened; only openStarted adds to the
     * list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Sets up the next activity the app started, which must be of this type. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = started();
        // Fails the test when the app started some other activity; when nothing was started, the
        // null intent throws here instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Pauses and resumes a screen that openStarted set up, as leaving the app and coming back does. */
    protected void pauseAndResume(Activity activity) {
        for (ActivityController<?> screen : screens) {
            // The match is by identity, so an activity that was not opened through openStarted is
            // left untouched.
            if (screen.get() == activity) screen.pause().resume();
        }
    }

    /** The page plays one item, which the local player can play. */
    protected void playItem(String title, String pageUrl, String src) throws Exception {
        // The title and the urls go into the JSON text as they are, so callers must pass values
        // without quotes or backslashes.
        page.call("playlist", "{\"playlist\":[{\"title\":\"" + title + "\",\"page\":\"" + pageUrl + "\",\"src\":\"" + media(src) + "\"}]}");
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }
}
