/*
 * Gives each Robolectric test a running ChannelService through a JUnit rule and a main screen
 * opened against it. open keeps the Page it opens so that the @After method can pause, stop and
 * destroy its controller when the test ends. Tests call open before they use page, read the
 * activities the app started from the application's shadow, and register streams with
 * ShadowMediaPlayer before the page asks to play them.
 */
package com.teltetix.warpprism.activities;

import android.content.Intent;

import com.teltetix.warpprism.ChannelService;
import com.teltetix.warpprism.Page;

import org.junit.After;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** The main screen pointed at the channel-service stand-in; closed after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Scripts.class)
public abstract class PageTestBase {
    @Rule
    public ChannelService service = new ChannelService();
    /**
     * Null until open runs, so closeScreen skips the teardown for a test that never opened the
     * screen.
     */
    protected Page page;

    /** Opens the main screen pointed at the service, with its portal loaded. */
    protected Page open(ChannelService at) {
        page = Page.open(at);
        page.finishLoading();
        return page;
    }

    @After
    public void closeScreen() {
        // Goes from resumed down to destroyed in the order Android requires of a resumed activity.
        if (page != null) page.controller.pause().stop().destroy();
    }

    /** The last activity any screen started. */
    protected static Intent started() {
        // The shadow removes the intent it returns, so a second call does not return the same
        // intent again and gives null once none is left; SignInTest relies on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Registers a stream the local player can play, and returns its url. */
    protected static String media(String url) {
        // MediaInfo(60000, 0) gives the stream a duration of 60000 ms and no preparation delay;
        // DeviceJobsTest's seek-bar maximum of 60000 and its 0:58 remaining both come from this.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return url;
    }
}
