/*
 * Keeps a screen-off receiver registered while the service lives: the first start command creates
 * and registers a Broadcast instance, later starts reuse it, and onDestroy unregisters it.
 */
package com.fennelio.finger.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Service that registers the screen-off receiver
 */
public class MainService extends Service {
    private BroadcastReceiver screenOffReceiver;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops repeated start commands, such as the one from BootReceiver, from registering
        // duplicate receivers.
        if (screenOffReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenOffReceiver = new Broadcast();
            registerReceiver(screenOffReceiver, filter);
        }

        // Asks the system to recreate the service after it is killed, which restores the
        // registration.
        return START_STICKY;
    }

    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

}
