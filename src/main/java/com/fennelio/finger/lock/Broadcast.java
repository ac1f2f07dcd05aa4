/*
 * On screen-off, if the lock-enabled flag in the "gogonea" preferences is set, disables the system
 * keyguard and opens IphoneLockscreenActivity. MainService registers this receiver at runtime for
 * the screen-off action.
 */
package com.fennelio.finger.lock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennelio.finger.R;

/**
 *
 * Broadcast receiver that listens for android.intent.action.SCREEN_OFF intent (triggered when the
 * power button is pressed) and launches the IphoneLockscreenActivity.
 */

public class Broadcast extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(
                "gogonea", Context.MODE_PRIVATE);

        boolean isLockEnabled = preferences.getBoolean(context
                .getString(R.string.preferences_lock_enabled_key), false);
        // Both checks must pass; any other action, or a disabled lock, does nothing.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && isLockEnabled) {
            //Disable stock Android LockScreen
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(
                    Context.KEYGUARD_SERVICE);
            // A new KeyguardLock is made on each screen-off, and no reference to it is kept after
            // this method returns.
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager
                    .newKeyguardLock("keyguard");
            keyguardLock.disableKeyguard();

            Intent lockscreenIntent = new Intent(context, IphoneLockscreenActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a lockscreen already on top instead of stacking
            // copies; NEW_TASK is required because a receiver's context is not an activity.
            lockscreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            lockscreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            lockscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(lockscreenIntent);
        }
    }
}
