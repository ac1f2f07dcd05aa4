package com.fennelio.finger;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fennelio.finger.lock.MainService;

/**
 * Launcher screen: edits the "gogonea" preferences that the lock reads and starts MainService.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before addPreferencesFromResource, so that the defaults and edits go to
        // the "gogonea" file that the lock reads.
        getPreferenceManager().setSharedPreferencesName("gogonea");
        addPreferencesFromResource(R.xml.preferences);
        // The service is started on every open.
        startService(new Intent(this, MainService.class));
    }
}
