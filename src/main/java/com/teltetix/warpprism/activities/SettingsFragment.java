/*
 * Builds the settings screen from an XML resource and shows the stored values of two server URL
 * preferences, plus the app version, as summaries. A shared-preferences listener, registered in
 * onCreate and removed in onDestroy, keeps the URL summaries current. The entry keyed
 * "developer_options" stays hidden unless the "pref_test_mode" flag is true. Ten quick taps on the
 * version entry flip that flag and add or remove the hidden entry. The click listener and the
 * helpers share the handler, the tap counter and the saved preference.
 */
package com.teltetix.warpprism.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.util.AppUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Handler handler;
    /**
     * Holds the developer entry while it is off the screen so it can be added back later; it is
     * null whenever the entry is shown or was never found.
     */
    private Preference developerPreference;
    private int clickCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        // Each summary shows the stored URL, or the built-in default when nothing has been saved
        // yet.
        findPreference("pref_ezchannel_url").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_ezchannel_url", "https://media.vendor.example"));
        findPreference("pref_iezvu_url").setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_iezvu_url", "https://www.vendor.example"));
        findPreference("app_version").setSummary(AppUtils.getAppVersion(getActivity()));
        // Must be created before watchVersionClicks, which posts to it straight away.
        handler = new Handler( Looper.getMainLooper());
        // Runs after the XML is loaded, because the developer entry can only be found and removed
        // once it is on the screen.
        if (!isDeveloperModeEnabled()) removeDeveloperPreference();
        watchVersionClicks();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so summary updates stop once the fragment is
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void watchVersionClicks() {
        final Preference versionPreference = findPreference("app_version");
        final Runnable resetClickCount = new Runnable() {
            @Override
            public void run() {
                Log.d("SettingsFragment", "fast click timeout");
                clickCount = 0;
            }
        };
        handler.postDelayed(resetClickCount, 2000);
        versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d("SettingsFragment", "onPreferenceClick");
                // Cancelling and reposting moves the reset to 2000 ms after the latest tap. Taps
                // only add up while each comes within 2 seconds of the one before, and a longer
                // pause sets the count back to 0.
                handler.removeCallbacks(resetClickCount);
                handler.postDelayed(resetClickCount, 2000);
                clickCount++;
                // Example: the fifth quick tap shows a nudge, and the tenth toggles test mode,
                // reading the current flag to decide which way.
                if (clickCount == 5) {
                    Toast.makeText(getActivity(), "Hurry Up", Toast.LENGTH_SHORT).show();
                } else if (clickCount == 10) {
                    if (isDeveloperModeEnabled()) {
                        Toast.makeText(getActivity(), "You are no longer a developer.", Toast.LENGTH_LONG).show();
                        disableDeveloperOptions();
                    } else {
                        Toast.makeText(getActivity(), "You are now a developer.", Toast.LENGTH_LONG).show();
                        enableDeveloperOptions();
                    }
                    // Starting again from zero means another ten quick taps toggle the mode back.
                    clickCount = 0;
                }
                return true;
            }
        });
    }

    private void enableDeveloperOptions() {
        // apply changes the in-memory value at once, so the next isDeveloperModeEnabled call
        // already sees the new flag.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_test_mode", true).apply();
        restoreDeveloperPreference();
    }

    private void disableDeveloperOptions() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_test_mode", false).apply();
        removeDeveloperPreference();
    }

    private void restoreDeveloperPreference() {
        // Only re-adds an entry that was removed earlier, so repeated calls never add it twice.
        if (developerPreference != null) {
            getPreferenceScreen().addPreference(developerPreference);
            developerPreference = null;
        }
    }

    private void removeDeveloperPreference() {
        // After removal this lookup finds nothing, so a second call leaves the saved reference
        // untouched.
        Preference pref = findPreference("developer_options");
        if (pref != null) {
            developerPreference = pref;
            getPreferenceScreen().removePreference(pref);
        }
    }

    private boolean isDeveloperModeEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_test_mode", false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // let's update the summary.
        if (key.equals("pref_ezchannel_url") || key.equals("pref_iezvu_url")) {
            // Only the two URL preferences show their value as a summary, so changes to other
            // keys, such as the test-mode flag, are ignored; a removed value shows as empty.
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setSummary(sharedPreferences.getString(key, ""));
            }
        }
    }
}
