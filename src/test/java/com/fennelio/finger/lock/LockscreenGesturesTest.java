/*
 * Drives the lock screen with synthetic touch sequences and clicks, then reads back layout
 * margins, visibility, started intents, toasts and system state. drag sends one DOWN, a single
 * MOVE straight to the end point and an UP, then settles so that slide animations and posted work
 * finish before the assertions. The cases cover the right slide that unlocks, with its vibration,
 * sound and unlock counter, the PIN pad, the camera swipe, opening and closing the control center,
 * and its toggles and shortcuts. A Camera shadow keeps the last opened camera, so the test can
 * check that the camera is released.
 */
package com.fennelio.finger.lock;

import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.key;
import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.open;
import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.prefs;
import static com.fennelio.finger.lock.IphoneLockscreenActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fennelio.finger.MyApplication;
import com.fennelio.finger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen's gestures and controls, driven by touch events as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class LockscreenGesturesTest {

    @Test
    public void slideRightUnlocksAndAShortSlideSlidesBack() {
        // Vibration and sound are switched on so that the unlock can be checked for both.
        prefs().edit().putBoolean(key(R.string.preferences_vibrate_key), true)
                .putBoolean(key(R.string.preferences_sound_key), true).commit();
        final List<DataSource> sounds = new ArrayList<DataSource>();
        // Each media source the player is handed is recorded and given a 100 ms duration with no
        // preparation delay, so each sound played counts once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        IphoneLockscreenActivity activity = open();
        int width = activity.findViewById(R.id.outer_wrapper).getWidth();
        MyApplication app = (MyApplication) activity.getApplication();
        // open() alone sets the application's lockscreenShowing flag.
        assertTrue(app.lockscreenShowing);

        // A drag of half the width leaves the activity open and slides the lock screen panel back
        // to left margin 0; 70% of the width finishes it, so the unlock distance lies between the
        // two.
        drag(activity, 10, 200, 10 + width / 2, 200);
        assertFalse(activity.isFinishing());
        assertEquals(0, leftMargin(activity.findViewById(R.id.lockscreen)));

        drag(activity, 10, 200, 10 + width * 0.7f, 200);
        assertTrue(activity.isFinishing());
        assertFalse(app.lockscreenShowing);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The unlock vibrates for 50 ms, plays one sound and sets the unlock counter to 1.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, sounds.size());
        assertEquals(1, unlocks());

        // every 120th unlock goes through the ads, which show none here
        RuntimeEnvironment.getApplication().getSharedPreferences("your_prefs", Context.MODE_PRIVATE)
                .edit().putInt("times", 119).commit();
        activity = open();
        drag(activity, 10, 200, 10 + width * 0.7f, 200);
        assertTrue(activity.isFinishing());
        // From 119 this unlock is the 120th, and it leaves the counter at 0, so the count starts
        // over.
        assertEquals(0, unlocks());
    }

    @Test
    public void pinPadUnlocksWithTheStoredPinOnly() {
        prefs().edit().putBoolean(key(R.string.preferences_lock_pin_enabled_key), true)
                .putString(key(R.string.preferences_lock_pin_value_key), "1234").commit();
        IphoneLockscreenActivity activity = open();
        View pin = activity.findViewById(R.id.pin_container);
        int width = activity.findViewById(R.id.outer_wrapper).getWidth();
        // Before any slide, the PIN pad sits off screen to the left.
        assertTrue(pin.getRight() <= 0);

        drag(activity, 10, 200, 10 + width * 0.7f, 200);
        assertFalse(activity.isFinishing());
        // With a PIN on, the same slide that unlocks otherwise keeps the activity open and brings
        // the pad to left 0.
        assertEquals(0, pin.getLeft());

        pinButton(activity, "1").performClick();
        pinButton(activity, "2").performClick();
        // Each digit entered lights one more of the four step dots.
        assertPinSteps(activity, 2);
        pinButton(activity, "9").performClick();
        pinButton(activity, "9").performClick();
        // Four digits that are not "1234" show a toast and clear every dot without finishing.
        assertEquals("Wrong pin!", ShadowToast.getTextOfLatestToast());
        assertPinSteps(activity, 0);
        assertFalse(activity.isFinishing());

        pinButton(activity, "1").performClick();
        // Cancel after one digit slides the lock screen back, hides the pad and clears the digit.
        activity.findViewById(R.id.cancel_btn).performClick();
        settle();
        assertEquals(0, leftMargin(activity.findViewById(R.id.lockscreen)));
        assertEquals(View.GONE, pin.getVisibility());
        assertPinSteps(activity, 0);

        drag(activity, 10, 200, 10 + width * 0.7f, 200);
        for (String digit : new String[]{"1", "2", "3", "4"})
            pinButton(activity, digit).performClick();
        // The stored PIN, entered after a fresh slide, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraSwipeStartsTheCameraAndItsResultSlidesBack() {
        IphoneLockscreenActivity activity = open();
        View inner = activity.findViewById(R.id.inner_wrapper);
        View camera = activity.findViewById(R.id.camera_btn);
        int height = activity.findViewById(R.id.outer_wrapper).getHeight();

        // Dragging the camera button to 60% of the height starts nothing and leaves the inner
        // wrapper at top margin 0; dragging it to 20% starts the capture intent for a result and
        // moves the wrapper up by a full height.
        drag(activity, centreX(camera), centreY(camera), centreX(camera), height * 0.6f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, topMargin(inner));

        drag(activity, centreX(camera), centreY(camera), centreX(camera), height * 0.2f);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertEquals(-height, topMargin(inner));

        // The result coming back slides the wrapper down to top margin 0 again.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(0, topMargin(inner));
    }

    @Test
    public void controlCenterOpensPastSeventyPercentAndClosesOnTapOutsideOrBack() {
        IphoneLockscreenActivity activity = open();
        View container = activity.findViewById(R.id.control_center_container);
        View button = activity.findViewById(R.id.control_center_btn);
        int height = activity.findViewById(R.id.outer_wrapper).getHeight();
        // ccHeight is read from the layout params, the size the layout gives the panel, not a
        // measured one.
        int ccHeight = container.getLayoutParams().height;
        float x = centreX(button);
        float y = centreY(button);

        // Released with half the panel's height above the bottom edge, the panel stays closed and
        // the button stays; at 90% it opens flush with the bottom, at top margin height -
        // ccHeight, so the opening point lies between 50% and 90%.
        drag(activity, x, y, x, height - ccHeight * 0.5f);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        drag(activity, x, y, x, height - ccHeight * 0.9f);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(height - ccHeight, topMargin(container));

        // a tap on the control center itself keeps it open, a tap above it closes it
        touch(activity, MotionEvent.ACTION_DOWN, x, height - ccHeight / 2f);
        touch(activity, MotionEvent.ACTION_UP, x, height - ccHeight / 2f);
        settle();
        assertEquals(View.VISIBLE, container.getVisibility());
        touch(activity, MotionEvent.ACTION_DOWN, x, 50);
        touch(activity, MotionEvent.ACTION_UP, x, 50);
        settle();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        drag(activity, x, y, x, height - ccHeight);
        // Back also closes an open panel.
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    @Config(shadows = OpenedCamera.class)
    public void controlCenterTogglesChangeTheSystemAndShortcutsOpenApps() {
        // The controller is kept so the activity can be taken through pause, stop and destroy at
        // the end.
        ActivityController<IphoneLockscreenActivity> screen = Robolectric.buildActivity(IphoneLockscreenActivity.class).setup();
        IphoneLockscreenActivity activity = screen.get();
        ContentResolver resolver = activity.getContentResolver();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        View wifiButton = activity.findViewById(R.id.wifi_btn);
        boolean wifiWas = wifi.isWifiEnabled();
        // Each toggle's selected state starts from the system state and follows it after a click.
        assertEquals(wifiWas, wifiButton.isSelected());
        wifiButton.performClick();
        assertEquals(!wifiWas, wifi.isWifiEnabled());
        assertEquals(!wifiWas, wifiButton.isSelected());

        View bt = activity.findViewById(R.id.bt_btn);
        boolean btWas = BluetoothAdapter.getDefaultAdapter().isEnabled();
        bt.performClick();
        assertEquals(!btWas, BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(!btWas, bt.isSelected());

        // The ringer is set to normal first, so the click is a move to silent whatever mode the
        // test started in.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        View silent = activity.findViewById(R.id.silent_btn);
        silent.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(silent.isSelected());

        View air = activity.findViewById(R.id.air_btn);
        air.performClick();
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0));
        assertTrue(air.isSelected());

        // With automatic mode set beforehand, progress 40 of 100 gives system brightness 40 * 255
        // / 100 = 102 and window brightness 0.4.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ((SeekBar) activity.findViewById(R.id.brightness_slider)).setProgress(40);
        assertEquals(102, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);

        View flash = activity.findViewById(R.id.flash_btn);
        // Without the camera flash feature, the flash button only toasts; once the feature is
        // declared, the click turns it on and opens the camera through OpenedCamera.
        flash.performClick();
        assertEquals("Flash not available", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        flash.performClick();
        assertTrue(flash.isSelected());

        // With no matching app installed, the calculator and stopwatch buttons toast, and the
        // camera shortcut gives the capture intent.
        activity.findViewById(R.id.calc_btn).performClick();
        assertEquals("No calculator app found.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.stopwatch_btn).performClick();
        assertEquals("No clock app found.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.camera_btn2).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        // a package that only names a camera, with nothing to launch, still leaves the capture intent
        PackageInfo cameraService = new PackageInfo();
        cameraService.packageName = "com.example.cameraservice";
        shadowOf(activity.getPackageManager()).installPackage(cameraService);
        activity.findViewById(R.id.camera_btn2).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        // Once a package with a launcher activity exists, the calculator button launches into it.
        install(activity, "com.example.calculator");
        activity.findViewById(R.id.calc_btn).performClick();
        assertEquals("com.example.calculator", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // the torch that is still on is given back when the lock screen goes
        screen.pause().stop().destroy();
        // The flash left on above holds the camera; destroying the activity releases it, and the
        // static reference lets the test check that.
        assertTrue(shadowOf(OpenedCamera.last).isReleased());
    }

    /** Keeps the camera that the lock screen opened. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static, so the test can reach the camera after the activity is gone; it holds the camera
         * from the latest open().
         */
        static Camera last;

        @Implementation
        protected static Camera open() {
            // Delegates to ShadowCamera, so the camera behaves as usual and is only remembered.
            last = ShadowCamera.open();
            return last;
        }
    }

    /**
     * Adds an activity with a MAIN/LAUNCHER filter under the package, so a launch intent for that
     * package resolves, unlike the bare PackageInfo used above.
     */
    private static void install(Activity activity, String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /**
     * Only one MOVE is sent, straight to the end point, so the views see a jump rather than a
     * path; settle() then lets slide-back animations and posted work finish.
     */
    static void drag(Activity activity, float fromX, float fromY, float toX, float toY) {
        touch(activity, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(activity, MotionEvent.ACTION_MOVE, toX, toY);
        touch(activity, MotionEvent.ACTION_UP, toX, toY);
        settle();
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0; the coordinates are window
        // coordinates because the event enters at the activity.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Window coordinates, matching those that touch() dispatches at the activity.
     */
    static float centreX(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0] + view.getWidth() / 2f;
    }

    static float centreY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1] + view.getHeight() / 2f;
    }

    /**
     * The cast throws ClassCastException when the view's parent gives no margin params.
     */
    static int leftMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    static int topMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    /**
     * Returns -1 when the counter has never been written.
     */
    private static int unlocks() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("your_prefs", Context.MODE_PRIVATE).getInt("times", -1);
    }

    /**
     * Searches each row of the pad for a Button whose text is the digit, and fails the test when
     * none has it.
     */
    private static Button pinButton(Activity activity, String digit) {
        ViewGroup pad = (ViewGroup) activity.findViewById(R.id.pin_btn_container);
        for (int row = 0; row < pad.getChildCount(); row++) {
            ViewGroup buttons = (ViewGroup) pad.getChildAt(row);
            for (int i = 0; i < buttons.getChildCount(); i++)
                if (((Button) buttons.getChildAt(i)).getText().toString().equals(digit))
                    return (Button) buttons.getChildAt(i);
        }
        throw new AssertionError("no button " + digit);
    }

    /**
     * Checks each dot by the drawable resource it was made from: the first on dots must be
     * pin_step_on and the rest pin_step_off.
     */
    private static void assertPinSteps(Activity activity, int on) {
        int[] steps = {R.id.pin_step_1, R.id.pin_step_2, R.id.pin_step_3, R.id.pin_step_4};
        for (int i = 0; i < steps.length; i++) {
            ImageView step = (ImageView) activity.findViewById(steps[i]);
            assertEquals("step " + (i + 1), i < on ? R.drawable.pin_step_on : R.drawable.pin_step_off,
                    shadowOf(step.getDrawable()).getCreatedFromResId());
        }
    }
}
