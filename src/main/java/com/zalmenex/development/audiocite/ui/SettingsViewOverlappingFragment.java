/*
 * Shows the settings screen, built entirely from the preference definitions in the preferences XML
 * resource.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.zalmenex.development.audiocite.R;

public class SettingsViewOverlappingFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }
}
