/*
 * Checks what the lock screen shows right after it opens, with each case writing the "gogonea"
 * preferences it needs and then building a fresh activity through open(). Since some views are
 * filled after the activity is built, the helpers run the main looper again and again, with short
 * sleeps, until a view changes or a time has passed. The other lock tests in this package reuse
 * open, prefs, key, idle and settle through static imports.
 */
package com.fennelio.finger.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.fennelio.finger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The lock screen as it shows: clock, date, wallpaper and status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class IphoneLockscreenActivityTest {

    @Test
    public void showsClockAndDateIn24And12HourFormat() {
        IphoneLockscreenActivity activity = open();
        TextView clock = (TextView) activity.findViewById(R.id.clock_big);
        // The clock is filled after open() returns, so the test waits until its text is no longer
        // empty.
        idleUntil(clock, "");
        // matchesNow accepts the current or the previous minute, so a minute ending between the
        // update and this check does not fail the test.
        assertTrue(clock.getText().toString(), matchesNow("HH:mm", clock.getText()));
        assertEquals(DateFormat.format("EEEE, MMMM d", new Date()).toString(),
                ((TextView) activity.findViewById(R.id.date)).getText().toString());
        // With no time format stored, the clock shows HH:mm and the AM/PM view is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.period).getVisibility());

        // 12-hour format, in a time zone where it is now noon: 12:mm PM
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        // The offset in hours is (12 - hour + 35) % 24 - 11, which is 12 - hour brought into
        // -11..12; the +35 keeps the dividend positive, since Java's % keeps the sign. For UTC
        // hour 5: 42 % 24 = 18, minus 11 = +7, and 5 + 7 = 12; for hour 20: 27 % 24 = 3, minus 11
        // = -8, and 20 - 8 = 12.
        TimeZone.setDefault(new SimpleTimeZone(((12 - hour + 35) % 24 - 11) * 3600 * 1000, "noon"));
        try {
            prefs().edit().putString(key(R.string.preferences_time_format_key), "12").commit();
            activity = open();
            clock = (TextView) activity.findViewById(R.id.clock_big);
            idleUntil(clock, "");
            assertTrue(clock.getText().toString(), matchesNow("h:mm", clock.getText()));
            TextView period = (TextView) activity.findViewById(R.id.period);
            assertEquals(View.VISIBLE, period.getVisibility());
            assertEquals(DateFormat.format("a", new Date()).toString().toUpperCase(), period.getText().toString());
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customWallpaperFileIsScaledToTheScreenAndANonImageStillOpens() throws Exception {
        // Writes a 100 x 50 all-red PNG into the app's files dir and points the custom wallpaper
        // preference at its path.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wall.png");
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs().edit().putString(key(R.string.preferences_lock_wallpaper_key), "custom")
                .putString(key(R.string.preferences_lock_wallpaper_custom_key), file.getPath()).commit();
        IphoneLockscreenActivity activity = open();
        Bitmap wallpaper = ((BitmapDrawable) activity.findViewById(R.id.inner_wrapper).getBackground()).getBitmap();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // The wallpaper comes back at the display's full size, and its centre pixel is red because
        // it lies inside the source once that is scaled and centred.
        assertEquals(width, wallpaper.getWidth());
        assertEquals(height, wallpaper.getHeight());
        assertEquals(Color.RED, wallpaper.getPixel(width / 2, height / 2));

        // With a path that holds no image, the activity still opens, with a screen-wide background
        // bitmap and a visible clock.
        prefs().edit().putString(key(R.string.preferences_lock_wallpaper_custom_key), "/no/such/image").commit();
        activity = open();
        assertEquals(width, ((BitmapDrawable) activity.findViewById(R.id.inner_wrapper).getBackground()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_big).getVisibility());
    }

    @Test
    public void ownStatusBarShowsTheBatteryUnlessTheSystemBarIsChosen() {
        Context app = RuntimeEnvironment.getApplication();
        // A sticky broadcast is kept, so show() reads 57 through registerReceiver(null, ...) while
        // the activity opens; the plain broadcast later reaches only the receiver that start()
        // registered, giving 56 * 100 / 100 = 56.
        app.sendStickyBroadcast(battery(57));
        IphoneLockscreenActivity activity = open();
        TextView level = (TextView) activity.findViewById(R.id.status_bar_battery);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_bar_ct).getVisibility());
        assertEquals("57%", level.getText().toString());
        app.sendBroadcast(battery(56));
        idle();
        assertEquals("56%", level.getText().toString());

        // With the system status bar chosen, the lock screen's own bar container stays GONE.
        prefs().edit().putBoolean(key(R.string.preferences_lock_status_bar_disabled_key), true).commit();
        assertEquals(View.GONE, open().findViewById(R.id.status_bar_ct).getVisibility());
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    static IphoneLockscreenActivity open() {
        IphoneLockscreenActivity activity = Robolectric.buildActivity(IphoneLockscreenActivity.class).setup().get();
        idle();
        return activity;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gogonea", Context.MODE_PRIVATE);
    }

    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the activity's threads post to the main looper for a while, running what they post. */
    static void settle() {
        // 100 rounds of 20 ms give about two seconds of idling, whatever has changed.
        for (int i = 0; i < 100; i++) {
            sleep(20);
            idle();
        }
    }

    /** Runs the main looper, for up to five seconds, until the view's text is no longer the given one. */
    static void idleUntil(TextView view, String text) {
        // 250 rounds of 20 ms make the five seconds; on timeout it returns quietly, and the
        // caller's assertion then reports the unchanged text.
        for (int i = 0; i < 250 && view.getText().toString().equals(text); i++) {
            sleep(20);
            idle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private static boolean matchesNow(String format, CharSequence shown) {
        return shown.toString().equals(DateFormat.format(format, new Date()).toString())
                || shown.toString().equals(DateFormat.format(format, new Date(System.currentTimeMillis() - 60000)).toString());
    }
}
