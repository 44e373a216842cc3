/*
 * Tests the developer-options gate of SettingsActivity. After setup, the test takes the
 * PreferenceFragment shown in android.R.id.content and taps the app_version preference by calling
 * its click listener directly. It checks that ten quick taps show the developer group, that a
 * two-second pause restarts the count, that the summaries of the two service urls follow their
 * edited text, and that ten more taps hide the group again.
 */
package com.teltetix.warpprism.activities;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PreferenceFragment settings;

    @Before
    public void openSettings() {
        // setup takes the activity through create, start and resume, so the fragment is already
        // attached when it is looked up by the content container's id.
        settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void tap(int times) {
        Preference version = settings.findPreference("app_version");
        // The listener is fetched again on every tap, so if a tap replaces the listener, the next
        // tap calls the new one.
        for (int i = 0; i < times; i++) version.getOnPreferenceClickListener().onPreferenceClick(version);
    }

    @Test
    public void tenQuickTapsShowTheDeveloperGroupWhoseUrlSummariesFollowEdits() {
        assertNull(settings.findPreference("developer_options"));
        tap(9);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);  // a pause starts the count again
        // Nine taps, a pause, then one more: had the count not restarted, this tenth tap would
        // have shown the group.
        tap(1);
        assertNull(settings.findPreference("developer_options"));
        // The restarted count already holds one tap, so nine more make ten and the group appears.
        tap(9);
        assertNotNull(settings.findPreference("developer_options"));

        for (String key : new String[] {"pref_ezchannel_url", "pref_iezvu_url"}) {
            EditTextPreference url = (EditTextPreference) settings.findPreference(key);
            // Each key gets its own url, so a summary showing the other key's text would fail the
            // check.
            url.setText("http://127.0.0.1:1/" + key);
            assertEquals("http://127.0.0.1:1/" + key, url.getSummary());
        }
        // Ten more quick taps while the group is shown hide it again.
        tap(10);
        assertNull(settings.findPreference("developer_options"));
    }
}
