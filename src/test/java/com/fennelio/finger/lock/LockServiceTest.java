/*
 * Covers how the lock gets going. The settings screen stores defaults and starts MainService, boot
 * starts the service only when the lock is enabled, and screen off starts the lock screen only
 * while the service lives and the lock is enabled. Each check reads what Robolectric records in
 * place of real starts: getNextStartedService and getNextStartedActivity take the next queued
 * intent, or null when none is queued.
 */
package com.fennelio.finger.lock;

import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.idle;
import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.key;
import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.fennelio.finger.R;
import com.fennelio.finger.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start and what runs in the background: settings, boot, service and screen off.
 */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsScreenWritesThePreferencesAndStartsTheService() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Opening the settings screen alone stores the default PIN and time format.
        assertEquals("0000", prefs().getString(key(R.string.preferences_lock_pin_value_key), null));
        assertEquals("24", prefs().getString(key(R.string.preferences_time_format_key), null));

        ListView list = (ListView) settings.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(prefs().getBoolean(key(R.string.preferences_lock_enabled_key), false));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheLockIsEnabled() {
        // Fresh preferences have the lock off, so boot queues no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs().edit().putBoolean(key(R.string.preferences_lock_enabled_key), true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOffStartsTheLockScreenWhileTheServiceRunsAndTheLockIsEnabled() {
        // The service gets two start commands; the assertNull that follows the enabled screen off
        // shows that one screen off still starts only one lock screen.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
        screenOff();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putBoolean(key(R.string.preferences_lock_enabled_key), true).commit();
        // Screen on starts nothing, even with the lock enabled.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        screenOff();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IphoneLockscreenActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a lock screen already on top instead of stacking another.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the service is destroyed, screen off starts nothing.
        service.destroy();
        screenOff();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }
}
