package com.fennelio.finger;

import android.app.Application;

/**
 * The application; holds whether the lock screen is showing.
 */
public class MyApplication extends Application {
    /**
     * True from the moment the lock screen opens until it unlocks; the gesture tests check both
     * states.
     */
    public boolean lockscreenShowing = false;
}
