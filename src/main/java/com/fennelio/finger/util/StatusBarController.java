package com.fennelio.finger.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.fennelio.finger.R;

import java.util.Date;

/**
 * Fills the lock screen's own status bar (status_bar_ct), which stands in for the system one
 * while the window is full screen: the battery level, and the time when asked to.
 */
public class StatusBarController {
    private final Activity activity;
    private final boolean showTime;
    private BroadcastReceiver receiver;

    public StatusBarController(Activity activity, boolean showTime) {
        this.activity = activity;
        this.showTime = showTime;
    }

    /**
     * Makes the bar visible with the current values.
     */
    public void show() {
        activity.findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
        // A null receiver registers nothing and returns the last sticky battery intent, or null if
        // none has been sent yet.
        updateBattery(activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        if (showTime)
            updateTime();
    }

    /**
     * Keeps the values current from the system's broadcasts.
     */
    public void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // TIME_TICK arrives once a minute and only reaches receivers registered in code.
        if (showTime)
            filter.addAction(Intent.ACTION_TIME_TICK);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only these two actions are in the filter, so anything that is not a battery
                // broadcast is the tick.
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                    updateBattery(intent);
                else
                    updateTime();
            }
        };
        // Every start() needs a matching release(), or the activity keeps a registered receiver.
        activity.registerReceiver(receiver, filter);
    }

    /**
     * Stops listening.
     */
    public void release() {
        // The null check lets release run twice, or before start, without unregistering a receiver
        // that is not registered.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void updateBattery(Intent battery) {
        if (battery == null)
            return;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (-1) or a zero scale leaves the text as it was. The division is integer:
        // 57 of 100 shows "57%", and 7 of 9 shows "77%".
        if (level >= 0 && scale > 0)
            ((TextView) activity.findViewById(R.id.status_bar_battery)).setText(level * 100 / scale + "%");
    }

    private void updateTime() {
        ((TextView) activity.findViewById(R.id.status_bar_time)).setText(DateFormat.getTimeFormat(activity).format(new Date()));
    }
}
