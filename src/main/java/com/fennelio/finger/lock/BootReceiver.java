/*
 * On any broadcast it receives, reads the lock-enabled flag from the private "gogonea" preferences
 * and starts MainService only when that flag is true.
 */
package com.fennelio.finger.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennelio.finger.R;

/**
 * Starts MainService after boot when the lock is enabled.
 *
 */
public class BootReceiver extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = context.getSharedPreferences(
                "gogonea", Context.MODE_PRIVATE);

        // A missing flag reads as false, so nothing starts until the lock has been enabled.
        if(preferences.getBoolean(context
                .getString(R.string.preferences_lock_enabled_key), false) == true)
        context.startService(new Intent(context, MainService.class));
    }
}
