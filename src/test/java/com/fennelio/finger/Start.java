/*
 * Plays the whole start under Robolectric as one JUnit test, which main can also run as a plain
 * program. The test opens the launcher screen from the launch intent, ticks a preference, builds
 * the service that screen queued, sends a screen-off broadcast and builds the activity that
 * broadcast queued, printing the visible texts at each stage. After each step the main looper is
 * idled, so posted work and broadcasts are delivered before the next step reads them.
 */
package com.fennelio.finger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelio.finger.lock.MainService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the device. Opens the launcher screen, switches the lock on, starts
 * the service, presses the power button and shows the lock screen that comes up.
 * Run with: mvn test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Exits with 0 only when every test passed, so the exit code carries the result.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // a tap on the launcher icon
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its preference
        // rows are laid out before one is clicked.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        idle();
        // tick "Lock screen enabled", the first row
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        print("Settings", settings);
        System.out.println("Saved preferences: " + app.getSharedPreferences("gogonea", 0).getAll());

        // the service that the settings screen asked for
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Started service: " + service.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the recorded
        // intent and given one start command; LockServiceTest shows that screen off starts nothing
        // unless the service is running.
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);

        // the power button
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Started activity: " + started.getComponent().getClassName());
        // Started activities are only recorded as well, so the lock screen class is resolved by
        // name from the queued intent and built.
        Activity lockscreen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        // About a second of sleeps and idles lets work done off the main thread post its results
        // before the texts are printed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        print("Lock screen", lockscreen);

        View root = lockscreen.getWindow().getDecorView();
        // The decor view has its size from setup(); createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/lockscreen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/lockscreen.png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
