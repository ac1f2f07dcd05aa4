/*
 * Runs a full-screen lock screen that the user dismisses by dragging, with an optional four-digit
 * PIN pad, a pull-up control center of device toggles and app shortcuts, and a drag-up camera
 * shortcut. A single touch listener on the outer wrapper moves the layers by rewriting their
 * layout margins, reading flags that the touch listeners on the individual buttons set when a
 * gesture starts on them. Margins change either at once through slideTo or step by step through
 * animateMargins, whose background threads share the animating flag and post each step back to the
 * UI thread. Two more background threads run while the activity lives: one sweeps a mask across
 * the slide-to-unlock text, and ClockTicker refreshes the clock once a minute; clockState tells
 * the sweep thread whether to keep going, pause or exit. Unlocking ends in finishWithAd, which
 * counts unlocks in preferences and shows an interstitial on every adInterval-th one before the
 * activity finishes.
 */
package com.fennelio.finger.lock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fixxed.MyCustomLayout;
import com.flurry.android.FlurryAgent;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.fennelio.finger.MyApplication;
import com.fennelio.finger.R;
import com.fennelio.finger.util.BitmapUtils;
import com.fennelio.finger.util.StatusBarController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Also acts as the Facebook interstitial listener, so loading, errors and dismissal of that ad
 * come back to the methods of this class.
 */
public class IphoneLockscreenActivity extends Activity implements InterstitialAdListener {

    /**
     * Both sizes are read from the default display in onCreate, and screenHeight loses the status
     * bar height when the status bar is turned off; every drag limit and unlock threshold below is
     * measured against these values.
     */
    private int screenWidth;
    private int screenHeight;
    private TextView clockBig;
    private TextView periodText;
    private TextView dateText;
    private ImageView slideTextView;
    private Bitmap slideTextBitmap;
    private Bitmap maskBitmap;
    private Thread clockThread;
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * One unlock in this many shows an interstitial; with 120, the unlock that takes the stored
     * counter from 119 to 120 shows the ad.
     */
    int adInterval = 120;
    private MyApplication app;
    private StatusBarController statusBarController;
    private RelativeLayout outerWrapper = null;
    private MyCustomLayout innerWrapper = null;
    private RelativeLayout scrollContainer = null;
    private RelativeLayout lockscreenLayer = null;
    private RelativeLayout pinContainer = null;
    private LinearLayout controlCenterContainer = null;
    /**
     * Each of these touching flags is set by a button's own touch listener on ACTION_DOWN and
     * tells the outer wrapper listener which gesture the following move and up events belong to;
     * swiping covers the case where none is set.
     */
    private boolean cameraTouching = false;
    private boolean controlCenterTouching = false;
    private boolean controlCenterOpen = false;
    private View controlCenterButton = null;
    /**
     * Last computed drag distances, kept in fields so that ACTION_UP can compare them with the
     * camera and control center thresholds.
     */
    private int cameraDragOffset = 0;
    private int controlCenterDragOffset = 0;
    private int controlCenterHeight;
    private int swipeStartX;
    private boolean swiping = false;
    /**
     * Shared with the slide text thread: 1 while resumed, 0 while paused (the thread then pauses
     * two seconds before each sweep) and -1 after onDestroy (the thread exits).
     */
    private int clockState = 0;
    private boolean pinEnabled = false;
    private boolean pinScreenShown = false;
    /**
     * Digits in the order they were tapped; checked and cleared once it holds four, so only a
     * stored code of exactly four digits can ever match.
     */
    private Stack<Integer> pinEntry = new Stack<Integer>();
    private String pinCode = "0000";
    private boolean use24HourFormat = true;
    private Drawable wallpaper;
    /**
     * Shared by every animated animateMargins thread: starting an animation sets it, and any
     * ACTION_MOVE clears it, which stops all running animation loops at their next step.
     */
    private boolean animating = false;
    private InterstitialAd facebookInterstitial;
    /**
     * Opened on the first flash tap and released as soon as the torch is switched off, so the
     * camera is held only while the torch is lit; onDestroy releases it if it is still open.
     */
    private Camera flashCamera = null;

    /**
     * Runs after the lockscreen layer has slid back to the left edge; the check on animating keeps
     * the PIN pad visible when a new drag has interrupted that animation.
     */
    private Runnable hidePinRunnable = new Runnable() {
        @Override
        public void run() {
            // don't hide the PIN if this animation has been cancelled
            if (animating == true)
                pinContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Starts loading the interstitial as soon as the activity is created; since onAdLoaded shows
     * it at once, the ad may appear without any unlock.
     */
    private void setupAds() {
        facebookInterstitial = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        facebookInterstitial.setAdListener(this);
        facebookInterstitial.loadAd();
    }

    /**
     * Load errors are ignored; isAdLoaded then stays false, so finishWithAd falls back to the
     * other ad network.
     */
    @Override
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {

    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {
        facebookInterstitial.show();
    }

    /**
     * Dismissing the interstitial always finishes the lock screen activity, whether it was shown
     * from onAdLoaded or from finishWithAd.
     */
    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        finish();
    }

    /**
     * Used as the completion step of every close of the control center: it clears the open flag
     * and swaps the panel back for its button so a new pull can start.
     */
    private Runnable hideControlCenterRunnable = new Runnable() {
        @Override
        public void run() {
            controlCenterOpen = false;
            controlCenterContainer.setVisibility(View.GONE);
            controlCenterButton.setVisibility(View.VISIBLE);
            innerWrapper.invalidate();
        }
    };

    /**
     * Called when the started camera activity returns; moves the lockscreen back into place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Puts the inner wrapper back at top margin 0, undoing the upward shift made when the
        // camera was opened from a drag or from the control center.
        slideTo(innerWrapper, 0, 0);
    }

    /**
     * super is not called, so the system never closes the lock screen on back.
     */
    @Override
    public void onBackPressed() {
        // the back press only closes the PIN entry pad or the control center, otherwise it is ignored
        if (pinScreenShown) {
            pinScreenShown = false;
            pinEntry.clear();
            // Clearing the entry first makes every indicator dot show off before the pad slides
            // away.
            updatePinIndicators();
            animateMargins(lockscreenLayer, 0, 0, true /* animated */, hidePinRunnable);
        }
        if (controlCenterOpen) {
            animateMargins(controlCenterContainer, 0, screenHeight, true /* animated */, this.hideControlCenterRunnable);
        }
    }


    /**
     * Builds the whole screen: reads preferences, sizes and positions the layers, wires all touch
     * and click listeners and starts the slide text thread; the clock thread starts later in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupAds();
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        setContentView(R.layout.lockscreen);


        // The display width and height are read once, so a later rotation or size change is not
        // reflected in any of the limits below.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        controlCenterHeight = (int) getResources().getDimension(R.dimen.control_center_height);

        outerWrapper = (RelativeLayout) findViewById(R.id.outer_wrapper);
        innerWrapper = (MyCustomLayout) findViewById(R.id.inner_wrapper);
        scrollContainer = (RelativeLayout) findViewById(R.id.scroll_container);
        lockscreenLayer = (RelativeLayout) findViewById(R.id.lockscreen);
        controlCenterContainer = (LinearLayout) findViewById(R.id.control_center_container);


        // The PIN, its on/off switch and the 12 or 24 hour choice come from preferences; any time
        // format value other than "24" selects the 12-hour clock.
        SharedPreferences preferences = getSharedPreferences("gogonea", Activity.MODE_PRIVATE);
        pinEnabled = preferences.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false);
        pinCode = preferences.getString(getString(R.string.preferences_lock_pin_value_key), "0000");
        String timeFormat = preferences.getString(getString(R.string.preferences_time_format_key), "24");
        use24HourFormat = timeFormat.equals("24");

        statusBarController = new StatusBarController(this, false);
        boolean statusBarDisabled = preferences.getBoolean(getString(R.string.preferences_lock_status_bar_disabled_key), false);
        // With the status bar turned off, the system status bar stays visible and the usable
        // height shrinks by its height, so later positions such as the control center's closed top
        // margin stay on screen.
        if (statusBarDisabled) {
            View statusBar = findViewById(R.id.status_bar_ct);
            statusBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            screenHeight -= getResources().getDimension(R.dimen.status_bar_height);
        } else {
            // Otherwise the window covers the whole screen and the app draws its own status bar
            // through StatusBarController.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            statusBarController.show();
            statusBarController.start();
            View statusBar = findViewById(R.id.status_bar_ct);
            statusBar.setVisibility(View.VISIBLE);
        }

        String wallpaperSet = preferences.getString(getString(R.string.preferences_lock_wallpaper_key), getString(R.string.preferences_lock_wallpaper_default));
        // A custom wallpaper is a file path read from preferences, any other value names a file
        // under the wallpapers asset folder; any failure while loading either falls back to the
        // main_bg drawable.
        if (wallpaperSet.equals("custom")) {
            try {
                String wallpaper = preferences.getString(getString(R.string.preferences_lock_wallpaper_custom_key), getString(R.string.preferences_lock_wallpaper_default));
                Bitmap bitmap = loadWallpaper(wallpaper);
                this.wallpaper = new BitmapDrawable(getResources(), bitmap);
            } catch (Exception ex) {
                this.wallpaper = getResources().getDrawable(R.drawable.main_bg);
            }
        } else {
            try {
                Display display = getWindowManager().getDefaultDisplay();
                // Passes the larger screen side and the screen pixel count as decoding bounds, the
                // same two limits loadWallpaper uses for custom files.
                int maxSize = Math.max(display.getWidth(), display.getHeight());
                int maxPixels = display.getWidth() * display.getHeight();
                InputStream is = getAssets().open("wallpapers/" + wallpaperSet);
                Bitmap bitmap = BitmapUtils.decodeStream(maxSize, maxPixels, is, null);
                this.wallpaper = new BitmapDrawable(getResources(), bitmap);
            } catch (Exception ex) {
                this.wallpaper = getResources().getDrawable(R.drawable.main_bg);
            }
        }
        innerWrapper.setBackgroundDrawable(this.wallpaper);
        innerWrapper.setEnableDarkPaint(true);

        // This listener and the next ones only set flags and return false, leaving the event
        // unconsumed here; the outer wrapper listener reads the flags and does the actual
        // dragging.
        final ImageView cameraButton = (ImageView) findViewById(R.id.camera_btn);
        cameraButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the control center is open, touches on the camera button start no camera
                // drag.
                if (controlCenterOpen)
                    return false;
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        cameraTouching = true;
                        break;
                    default:
                        cameraTouching = false;
                }
                return false;
            }
        });


        controlCenterButton = findViewById(R.id.control_center_btn);
        controlCenterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (controlCenterOpen)
                    return false;
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The control center is made visible on the press, so it is already on
                        // screen when the first move event positions it.
                        controlCenterTouching = true;
                        // show the control center while it is dragged up
                        controlCenterContainer.setVisibility(View.VISIBLE);
                        controlCenterButton.setVisibility(View.GONE);
                        break;
                    default:
                        controlCenterTouching = false;
                }
                return false;
            }
        });
        // The handle at the top of the open control center starts a drag-to-close; it is ignored
        // while the panel is closed.
        View topBtnHandler = findViewById(R.id.cc_top_btn);
        topBtnHandler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!controlCenterOpen)
                    return false;
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        controlCenterTouching = true;
                        break;
                    default:
                        controlCenterTouching = false;
                }
                return false;
            }
        });
        controlCenterContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes touches on the open panel unless a handle drag is running, so taps
                // inside it do not reach the outer wrapper, which would close it.
                return controlCenterOpen && !controlCenterTouching;
            }
        });


        // Pins the inner wrapper to the computed screen height and the lockscreen layer to the
        // screen width, so margin changes move these views instead of resizing them.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) innerWrapper.getLayoutParams();
        params.height = screenHeight;
        innerWrapper.setLayoutParams(params);

        RelativeLayout.LayoutParams lockscreenInitialParams = (RelativeLayout.LayoutParams) lockscreenLayer.getLayoutParams();
        lockscreenInitialParams.width = screenWidth;
        lockscreenLayer.setLayoutParams(lockscreenInitialParams);

        RelativeLayout.LayoutParams ccInitialParams = (RelativeLayout.LayoutParams) controlCenterContainer.getLayoutParams();
        // The control center starts with its top margin equal to the screen height, which keeps it
        // just below the visible area until it is pulled up.
        ccInitialParams.topMargin = screenHeight;
        controlCenterContainer.setLayoutParams(ccInitialParams);
        controlCenterContainer.setVisibility(View.VISIBLE);

        // The PIN pad exists only when a PIN is enabled; every later use of pinContainer sits
        // behind a pinEnabled check.
        if (pinEnabled) {
            View v = getLayoutInflater().inflate(R.layout.pin_unlock, null);
            scrollContainer.addView(v);
            pinContainer = (RelativeLayout) findViewById(R.id.pin_container);
            RelativeLayout.LayoutParams pinInitialParams = (RelativeLayout.LayoutParams) pinContainer.getLayoutParams();
            pinInitialParams.width = screenWidth;
            // The pad has the screen width and starts off to the left of the lockscreen layer;
            // during a swipe it is moved to left margin -screenWidth plus the drag, so it follows
            // the layer in from the left edge.
            pinInitialParams.rightMargin = screenWidth;
            pinContainer.setLayoutParams(pinInitialParams);
            pinContainer.setVisibility(View.VISIBLE);

            OnClickListener pinButtonListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    // The tapped button's label is parsed as the digit, so every matched button
                    // must be labelled with a plain number.
                    pinEntry.add(Integer.parseInt((String) b.getText()));
                    // The comparison joins the digits in tap order: taps 1, 2, 3, 4 give "1234"; a
                    // wrong code shows a toast and empties the entry before the dots are redrawn.
                    if (pinEntry.size() >= 4) {
                        if (stackToDigits(pinEntry).equals(pinCode)) {
                            // unlock!
                            unlock();

                        } else {
                            Toast.makeText(IphoneLockscreenActivity.this, "Wrong pin!", Toast.LENGTH_SHORT).show();
                            pinEntry.clear();
                        }
                    }
                    updatePinIndicators();
                }
            };
            // Only views whose class is exactly android.widget.Button are matched, anywhere below
            // the button container; the cancel control is a TextView and gets its own listener
            // further down.
            for (View child : findChildrenByClass((ViewGroup) findViewById(R.id.pin_btn_container), Button.class.getName())) {
                child.setOnClickListener(pinButtonListener);
            }
        }

        // One listener drives all three gestures; it always returns true, so it receives the whole
        // event stream once the press lands on it or on an unconsumed child.
        outerWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch outside the open control center closes it, and the event is consumed
                // without starting a swipe.
                if (controlCenterOpen && !controlCenterTouching) {
                    animateMargins(controlCenterContainer, 0, screenHeight, true /* animated */, hideControlCenterRunnable);
                    return true;
                }
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A swipe starts only when no camera or control center drag is running and
                        // the PIN pad is not showing.
                        if (cameraTouching || controlCenterTouching || pinScreenShown)
                            break;// skip this while another gesture or the PIN pad is active
                        swiping = true;
                        swipeStartX = (int) motionEvent.getX();
                        // make the PIN pad visible behind the lockscreen
                        if (pinEnabled)
                            pinContainer.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Clearing the flag stops any animation still running from an earlier
                        // release, so the finger's position wins.
                        animating = false;
                        // handle finger drag
                        if (cameraTouching) {
                            // The drag is the distance from the finger to the bottom edge minus
                            // half the button height; with a 1920 px screen, y at 1000 and a 100
                            // px button the offset is 870 and the inner wrapper moves up by 870.
                            cameraDragOffset = (int) (screenHeight - motionEvent.getY() - cameraButton.getHeight() / 2);
                            if (cameraDragOffset < 0) cameraDragOffset = 0;// don't drag below the start position
                            slideTo(innerWrapper, 0, -cameraDragOffset);
                        } else if (controlCenterTouching) {
                            // The panel's top follows the finger minus half the button height and
                            // is clamped at screenHeight minus the panel height; with 1920 and 800
                            // it cannot rise above 1120.
                            controlCenterDragOffset = (int) (motionEvent.getY() - controlCenterButton.getHeight() / 2);
                            if (controlCenterDragOffset < screenHeight - controlCenterHeight) {
                                controlCenterDragOffset = screenHeight - controlCenterHeight;// don't drag past the fully open position
                            }
                            slideTo(controlCenterContainer, 0, controlCenterDragOffset);
                        } else if (swiping) {
                            // Left drags are capped at half the screen width; only right drags
                            // move the PIN pad and change the wrapper ratio, which is the drag as
                            // a fraction of the width, from 0 to 1.
                            int dragAmount = (int) motionEvent.getX() - swipeStartX;
                            if (dragAmount < -screenWidth / 2)
                                dragAmount = -screenWidth / 2;
                            if (dragAmount > 0) {
                                float dragAmountClamped = Math.min(screenWidth, Math.max(dragAmount, 0));
                                innerWrapper.setRatio(dragAmountClamped / screenWidth);
                                if (pinEnabled) {
                                    slideTo(pinContainer, -screenWidth + dragAmount, 0);
                                }
                            }
                            slideTo(lockscreenLayer, dragAmount, 0);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // handle dropped drag
                        if (cameraTouching) {
                            cameraTouching = false;
                            // The camera opens once the drag exceeds 65 percent of the height,
                            // 1248 px on a 1920 px screen; the wrapper is first pushed fully off
                            // the top and onActivityResult brings it back.
                            if (cameraDragOffset > screenHeight * 0.65) {
                                // camera unlock
                                slideTo(innerWrapper, 0, -screenHeight);
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(intent, 0);
                            } else {
                                // animate back
                                animateMargins(innerWrapper, 0, 0, true /* animated */, null);
                            }
                        } else if (controlCenterTouching) {
                            controlCenterTouching = false;
                            // The panel opens when more than 70 percent of its height is visible;
                            // with 1920 and 800 that means a release with the top above 1360,
                            // after which it animates to 1120.
                            if (screenHeight - controlCenterDragOffset > controlCenterHeight * 0.7) {
                                // control center open
                                controlCenterOpen = true;
                                animateMargins(controlCenterContainer, 0, screenHeight - controlCenterHeight, true /* animated */, null);
                            } else {
                                animateMargins(controlCenterContainer, 0, screenHeight, true /* animated */, hideControlCenterRunnable);
                            }
                        } else if (swiping) {
                            swiping = false;
                            // The unlock threshold is 60 percent of the width, 648 px on a 1080 px
                            // screen; the capped value from the move events is not used here.
                            float dragAmount = motionEvent.getX() - swipeStartX;
                            // the threshold for unlocking
                            if (dragAmount >= screenWidth * 0.6) {
                                // unlock!
                                if (pinEnabled) {
                                    // if pin unlock is active, show the pin entry pad instead of real unlocking
                                    pinScreenShown = true;
                                    // Sliding the layer a full width to the right leaves the PIN
                                    // pad, which follows it, covering the screen.
                                    animateMargins(lockscreenLayer, screenWidth, 0, true /* animated */, null);
                                } else
                                    unlock();
                            } else {
                                // restore the lockscreen to original position
                                animateMargins(lockscreenLayer, 0, 0, true /* animated */, pinEnabled ? hidePinRunnable : null);
                            }
                        }
                        break;
                    default:
                        // Any other action, such as a cancel, snaps the active gesture straight
                        // back without animation and clears its flag.
                        if (cameraTouching) {
                            slideTo(innerWrapper, 0, 0);
                            cameraTouching = false;
                        } else if (controlCenterTouching) {
                            slideTo(controlCenterContainer, 0, screenHeight);
                            controlCenterTouching = false;
                            controlCenterContainer.setVisibility(View.GONE);
                        } else if (swiping) {
                            swiping = false;
                            if (pinEnabled)
                                pinContainer.setVisibility(View.GONE);
                            slideTo(lockscreenLayer, 0, 0);
                        }
                }
                return true;
            }
        });

        // The large clock uses its own font; date, period and the PIN texts use the light font
        // loaded next.
        Typeface clockTypeface = Typeface.createFromAsset(getAssets(), "fonts/HLUL_.ttf");

        clockBig = (TextView) findViewById(R.id.clock_big);
        clockBig.setTypeface(clockTypeface);

        Typeface helveticaLight = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 45 Light.ttf");

        dateText = (TextView) findViewById(R.id.date);
        dateText.setTypeface(helveticaLight);

        periodText = (TextView) findViewById(R.id.period);
        periodText.setTypeface(helveticaLight);

        if (pinEnabled) {
            TextView passcodeText = (TextView) findViewById(R.id.enter_passcode);
            passcodeText.setTypeface(helveticaLight);

            TextView cancelBtn = (TextView) findViewById(R.id.cancel_btn);
            cancelBtn.setTypeface(helveticaLight);
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 55 Roman.ttf");

        slideTextView = (ImageView) findViewById(R.id.slide_text);
        slideTextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_text);
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
        // Sweeps the mask across the slide text forever on its own thread, building each frame off
        // the UI thread and posting only the finished bitmap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One frame per 10 px of text width: a 400 px image gives maxMask 40 and 41 frames
                // per sweep, about 3.3 seconds at 80 ms each.
                int maxMask = slideTextBitmap.getWidth() / 10;
                while (true) {
                    // A negative clockState ends the thread; zero pauses two seconds before the
                    // next sweep; a positive state starts the next sweep at once.
                    if (clockState <= 0) {
                        if (clockState < 0) {
                            return;
                        }
                        // wait between runs while the activity is not resumed
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            return;
                        }
                    }
                    int maskCount = -1;
                    while (maskCount < maxMask) {
                        Canvas slideTextCanvas = new Canvas();
                        // A new bitmap is allocated for every frame so the image view never shows
                        // a bitmap that is still being drawn.
                        final Bitmap frame = Bitmap.createBitmap(slideTextBitmap.getWidth(), slideTextBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        slideTextCanvas.setBitmap(frame);
                        // draw the slide text
                        Paint paint = new Paint();
                        paint.setFilterBitmap(false);
                        slideTextCanvas.drawBitmap(slideTextBitmap, 0, 0, paint);
                        // keep only the part under the moving mask
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        // DST_IN keeps the text pixels only where the mask is opaque; the mask's
                        // left edge moves from -20 px in 10 px steps, so the lit band travels
                        // across the text.
                        slideTextCanvas.drawBitmap(maskBitmap, (maskCount - 1) * 10, 0, paint);
                        paint.setXfermode(null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                slideTextView.setImageBitmap(frame);
                            }
                        });
                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e1) {
                            // An interrupt ends only the current sweep; the outer loop then checks
                            // clockState again.
                            break;
                        }
                        maskCount++;
                    }
                }
            }
        }).start();

        final ImageView airButton = (ImageView) findViewById(R.id.air_btn);
        airButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the opposite of the button's selected state, broadcasts the change with
                // the new state, then flips the selection so it mirrors the setting.
                Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, v.isSelected() ? 0 : 1);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", !v.isSelected());
                sendBroadcast(intent);
                v.setSelected(!v.isSelected());
            }
        });
        // The initial selection mirrors the current airplane setting, read with 0 as the default
        // when it is missing.
        airButton.setSelected(Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);

        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        final ImageView wifiButton = (ImageView) findViewById(R.id.wifi_btn);
        wifiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the enabled state counts as on; any other Wi-Fi state, including enabling
                // or disabling in progress, makes the tap turn Wi-Fi on.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    wifiManager.setWifiEnabled(false);
                    v.setSelected(false);
                } else {
                    wifiManager.setWifiEnabled(true);
                    v.setSelected(true);
                }
            }
        });
        wifiButton.setSelected(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);

        final ImageView btButton = (ImageView) findViewById(R.id.bt_btn);
        // On devices without Bluetooth the default adapter is null, so the isEnabled call below
        // throws and the catch hides the button.
        try {
            final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            btButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (defaultAdapter.isEnabled()) {
                        defaultAdapter.disable();
                        v.setSelected(false);
                    } else {
                        defaultAdapter.enable();
                        v.setSelected(true);
                    }
                }
            });
            btButton.setSelected(defaultAdapter.isEnabled());
        } catch (Exception ex) {
            btButton.setVisibility(View.GONE);
        }

        final AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        final ImageView silentButton = (ImageView) findViewById(R.id.silent_btn);
        silentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal ringer mode switches to silent; silent and vibrate both switch back to
                // normal, which is why both show the button as selected.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    v.setSelected(true);
                } else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    v.setSelected(false);
                }
            }
        });
        silentButton.setSelected(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        final SeekBar brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider);
        brightnessSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is read as a percentage with a floor of 0.01: progress 50 gives 0.5 and
                // a system value of 127, progress 0 gives 0.01 and a system value of 2.
                float realValue = Math.max(0.01f, progress / 100.0f);
                try {
                    // Automatic brightness would override the written value, so the mode is forced
                    // to manual before the level is stored.
                    if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (realValue * 255f));
                    LayoutParams lp = getWindow().getAttributes();
                    // The window brightness is set too, so the change shows on this screen at
                    // once.
                    lp.screenBrightness = realValue;
                    getWindow().setAttributes(lp);
                } catch (SettingNotFoundException ex) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        try {
            // The slider is preset only in manual mode, scaling 0 to 255 down to 0 to 100: a
            // stored level of 128 gives progress 50.
            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                brightnessSlider.setProgress((int) (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f * 100f));
            }
        } catch (SettingNotFoundException e) {
        }


        ImageView flashButton = (ImageView) findViewById(R.id.flash_btn);
        flashButton.setOnClickListener(new OnClickListener() {

            // The torch counts as on only while a camera is held and its flash mode reads back as
            // torch.
            public boolean isFlashOn(Context context) {
                return flashCamera != null && Parameters.FLASH_MODE_TORCH.equals(flashCamera.getParameters().getFlashMode());
            }

            @Override
            public void onClick(View v) {
                PackageManager pm = getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    // The camera is opened lazily on the first tap that needs it and reused until
                    // the torch is switched off.
                    if (flashCamera == null) flashCamera = Camera.open();
                    if (!isFlashOn(v.getContext())) {
                        v.setSelected(true);// turn on flash
                        Camera.Parameters params = flashCamera.getParameters();

                        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        flashCamera.setParameters(params);
                        flashCamera.startPreview();
                    } else {
                        v.setSelected(false);// turn off flash
                        try {
                            Camera.Parameters params = flashCamera.getParameters();
                            params.setFlashMode(Parameters.FLASH_MODE_OFF);
                            flashCamera.setParameters(params);
                            flashCamera.stopPreview();
                        } finally {
                            // The camera is released and the field cleared even if resetting the
                            // parameters throws, so the next tap opens it again.
                            flashCamera.release();
                            flashCamera = null;
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Flash not available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView cameraButton2 = (ImageView) findViewById(R.id.camera_btn2);
        cameraButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera, calculator and clock shortcuts all scan installed package names for
                // a lower-case substring and launch the first match.
                boolean intentStarted = false;
                try {
                    // launch the first installed package whose name mentions a camera
                    final PackageManager pm = getPackageManager();
                    List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                    boolean appFound = false;
                    for (PackageInfo packageInfo : packages) {
                        if (packageInfo.packageName.toLowerCase(Locale.ENGLISH).contains("camera")) {
                            Intent launch = pm.getLaunchIntentForPackage(packageInfo.packageName);
                            if (launch != null) {
                                appFound = true;
                                startActivity(launch);
                            }
                            // The scan stops at the first package whose name matches even when it
                            // has no launch intent; that case then counts as not found.
                            break;
                        }
                    }
                    // Not finding an app, or a failing start, lands in the catch and leaves
                    // intentStarted false.
                    if (!appFound)
                        throw (new Exception("Camera app not found"));
                    intentStarted = true;
                    // now hide the control center
                    animateMargins(controlCenterContainer, 0, screenHeight, false /* animated */, hideControlCenterRunnable);
                } catch (Exception ex) {
                    // fall back to the image capture intent below
                }
                if (!intentStarted) {
                    // The fallback is the image capture intent started for a result, so
                    // onActivityResult resets the inner wrapper when it returns.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, 0);
                    animateMargins(controlCenterContainer, 0, screenHeight, false /* animated */, hideControlCenterRunnable);
                }
            }
        });

        ImageView calcButton = (ImageView) findViewById(R.id.calc_btn);
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean intentStarted = false;
                try {
                    // launch the first installed package whose name mentions a calculator
                    final PackageManager pm = getPackageManager();
                    List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                    boolean appFound = false;
                    for (PackageInfo packageInfo : packages) {
                        // Same lookup as the camera shortcut, matching "calcul"; when it fails
                        // only a toast is shown and the control center stays open.
                        if (packageInfo.packageName.toLowerCase(Locale.ENGLISH).contains("calcul")) {
                            Intent launch = pm.getLaunchIntentForPackage(packageInfo.packageName);
                            if (launch != null) {
                                appFound = true;
                                startActivity(launch);
                            }
                            break;
                        }
                    }
                    if (!appFound)
                        throw (new Exception("Calculator app not found"));
                    intentStarted = true;
                    // now hide the control center
                    animateMargins(controlCenterContainer, 0, screenHeight, false /* animated */, hideControlCenterRunnable);
                } catch (Exception ex) {
                    // reported below
                }
                if (!intentStarted) {
                    Toast.makeText(getApplicationContext(), "No calculator app found.", Toast.LENGTH_SHORT).show();
                }
            }

        });

        ImageView timerButton = (ImageView) findViewById(R.id.stopwatch_btn);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean intentStarted = false;
                try {
                    // launch the first installed package whose name mentions a clock
                    final PackageManager pm = getPackageManager();
                    List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                    boolean appFound = false;
                    for (PackageInfo packageInfo : packages) {
                        // Same lookup matching "clock"; a failure shows a toast and leaves the
                        // control center open.
                        if (packageInfo.packageName.toLowerCase(Locale.ENGLISH).contains("clock")) {
                            Intent launch = pm.getLaunchIntentForPackage(packageInfo.packageName);
                            if (launch != null) {
                                appFound = true;
                                startActivity(launch);
                            }
                            break;
                        }
                    }
                    if (!appFound)
                        throw (new Exception("Clock app not found"));
                    intentStarted = true;
                    // now hide the control center
                    animateMargins(controlCenterContainer, 0, screenHeight, false /* animated */, hideControlCenterRunnable);
                } catch (Exception ex) {
                    // reported below
                }
                if (!intentStarted) {
                    Toast.makeText(getApplicationContext(), "No clock app found.", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // The application-wide flag stays true while this screen is up and is cleared only by
        // unlock.
        app = ((MyApplication) getApplication());
        app.lockscreenShowing = true;

    }

    /**
     * Setting clockState to -1 makes the slide text thread exit on its next check; ClockTicker
     * stops on its own once isFinishing is true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        statusBarController.release();
        if (flashCamera != null)
            flashCamera.release();
        clockState = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the flags that dismiss the keyguard and show this window over it, then disables the
        // system keyguard through a new KeyguardLock.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
        keyguard.disableKeyguard();
        // State 0 makes the slide text thread pause two seconds before each sweep while the
        // activity is not in front.
        clockState = 0;
    }

    /**
     * Disables the system keyguard again and marks the activity resumed so the slide text sweeps
     * run back to back.
     */
    @Override
    public void onResume() {
        super.onResume();
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
        keyguard.disableKeyguard();
        clockState = 1;
        // The clock thread is started when none exists or the old one has ended; otherwise the
        // clock is refreshed at once, since the running thread only wakes at the next minute.
        if (clockThread == null || !clockThread.isAlive()) {
            clockThread = new ClockTicker();
            clockThread.start();
        } else {
            updateClock();
        }
    }

    /**
     * Shared unlock path for the swipe and the correct PIN; vibration and sound are each optional
     * and read from preferences.
     */
    public void unlock() {
        SharedPreferences preferences = getSharedPreferences("gogonea", Activity.MODE_PRIVATE);
        if (preferences.getBoolean(getString(R.string.preferences_vibrate_key), false)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        if (preferences.getBoolean(getString(R.string.preferences_sound_key), false)) {
            // The player releases itself on completion, so the sound keeps playing after the
            // activity finishes.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.unlock);
            mp.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
        app.lockscreenShowing = false;
        // finishWithAd either finishes directly or shows an interstitial whose callbacks finish
        // later; finish is then called here as well.
        finishWithAd();
        finish();
    }

    /**
     * Lights one dot per digit entered: with two digits, dots one and two are on and three and
     * four are off; nothing happens without a PIN.
     */
    public void updatePinIndicators() {
        if (pinEnabled) {
            if (pinEntry.size() > 0)
                ((ImageView) findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_on);
            else
                ((ImageView) findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_off);
            if (pinEntry.size() > 1)
                ((ImageView) findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_on);
            else
                ((ImageView) findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_off);
            if (pinEntry.size() > 2)
                ((ImageView) findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_on);
            else
                ((ImageView) findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_off);
            if (pinEntry.size() > 3)
                ((ImageView) findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);
            else
                ((ImageView) findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_off);
        }
    }

    /**
     * Instant slide. Does not cancel the current running thread.
     */
    public void slideTo(View view, int left, int top) {
        // Uses the non-animated branch, which never touches the animating flag, so an animation
        // running on the same view can still overwrite this position.
        animateMargins(view, left, top, false, null);
    }

    /**
     * Moves the view to the given margins, stepwise on a background thread when animated.
     * A running animation stops once the animating flag is cleared.
     */
    public void animateMargins(final View view, final int leftEnd, final int topEnd, boolean animated, final Runnable runAfter) {
        // The right margin is always the negated left margin, so a shift changes both sides by the
        // same amount and the view keeps its width.
        MarginLayoutParams mp = (MarginLayoutParams) view.getLayoutParams();
        final int rightEnd = -leftEnd;
        if (animated) {
            // The flag is set before the thread starts, so every running loop keeps going until
            // the next ACTION_MOVE clears it.
            animating = true;
            new Thread(new Runnable() {
                public void run() {
                    int top;
                    int bottom;
                    int left;
                    int right;
                    // The start position is read from the view's current margins, so an animation
                    // starts wherever a drag or an earlier animation left the view.
                    MarginLayoutParams mp = (MarginLayoutParams) view.getLayoutParams();
                    top = mp.topMargin;
                    bottom = mp.bottomMargin;
                    left = mp.leftMargin;
                    right = mp.rightMargin;
                    // Each step moves every margin a quarter of the remaining distance, rounded
                    // away from zero so every step moves at least 1 px: from 0 toward 1000 the top
                    // goes 250, 438, 579 and ends exactly on 1000 without overshooting.
                    while ((top != topEnd || bottom != 0 || left != leftEnd || right != rightEnd) && animating == true) {
                        top = top - roundAwayFromZero((top - topEnd) / 4f);
                        // The bottom margin is always driven toward 0.
                        bottom = bottom - roundAwayFromZero(bottom / 4f);
                        left = left - roundAwayFromZero((left - leftEnd) / 4f);
                        right = right - roundAwayFromZero((right - rightEnd) / 4f);

                        final int _leftUpd = left;
                        final int _topUpd = top;
                        // Layout changes must happen on the UI thread, so each step posts the new
                        // left and top there; the step's bottom and right are rebuilt by slideTo
                        // from left and top.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                slideTo(view, _leftUpd, _topUpd);
                                // When the lockscreen layer moves right, the wrapper ratio and the
                                // PIN pad follow it exactly as during a finger drag, so an
                                // animated return or reveal looks the same as a manual one.
                                if (view.getId() == R.id.lockscreen && _leftUpd >= 0) {
                                    float dragAmountClamped = Math.min(screenWidth, Math.max(_leftUpd, 0));
                                    innerWrapper.setRatio(dragAmountClamped / screenWidth);
                                    if (pinEnabled) {
                                        slideTo(pinContainer, -screenWidth + _leftUpd, _topUpd);
                                    }
                                }
                            }
                        });
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                        }
                    }
                    // When the loop was cut short by a cleared flag the view is snapped to the end
                    // position, and runAfter still runs; that is why hidePinRunnable checks the
                    // flag itself.
                    if (top != topEnd || bottom != 0 || left != leftEnd || right != rightEnd) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                slideTo(view, leftEnd, topEnd);
                                if (view.getId() == R.id.lockscreen && leftEnd >= 0) {
                                    float dragAmountClamped = Math.min(screenWidth, Math.max(leftEnd, 0));
                                    innerWrapper.setRatio(dragAmountClamped / screenWidth);
                                    if (pinEnabled) {
                                        slideTo(pinContainer, -screenWidth + leftEnd, topEnd);
                                    }
                                }
                            }
                        });
                    }
                    // runAfter is posted after the last step, so it runs on the UI thread once the
                    // final position is in place.
                    if (runAfter != null) {
                        runOnUiThread(runAfter);
                    }
                }
            }).start();
        } else {
            // Without animation the margins are set and runAfter is called at once on the calling
            // thread, before this method returns.
            mp.setMargins(leftEnd, topEnd, rightEnd, 0);
            view.setLayoutParams(mp);
            if (runAfter != null)
                runAfter.run();
        }
    }

    /**
     * Calendar is read separately for hour, minute and period, so a refresh exactly at a minute or
     * hour change can combine values from the two sides of it.
     */
    private void updateClock() {
        int hour = 0;
        if (use24HourFormat) {
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        } else {
            // Maps Calendar's 0 to 11 hour to 1 to 12: HOUR 0 gives (0 + 11) % 12 + 1 = 12, and
            // HOUR 5 gives 5.
            hour = (Calendar.getInstance().get(Calendar.HOUR) + 11) % 12 + 1;
        }
        int m = Calendar.getInstance().get(Calendar.MINUTE);
        int ap = Calendar.getInstance().get(Calendar.AM_PM);
        // Long weekday name, full month name and day of month, formatted for the current locale.
        CharSequence d = DateFormat.format("EEEE, MMMM d", new Date());
        if (use24HourFormat) {
            // 24-hour time pads both fields to two digits, such as 07:05, and hides the period;
            // 12-hour time leaves the hour unpadded, such as 7:05, and shows AM or PM.
            clockBig.setText(String.format("%02d:%02d", hour, m));
            periodText.setVisibility(View.GONE);
        } else {
            clockBig.setText(String.format("%d:%02d", hour, m));
            periodText.setText(
                    ap == Calendar.AM ? "AM" : "PM");
            periodText.setVisibility(View.VISIBLE);
        }
        dateText.setText(d);
    }

    /**
     * Refreshes the clock on the UI thread, then sleeps to just after the next minute boundary,
     * until the activity is finishing or the thread is interrupted.
     */
    public class ClockTicker extends Thread {
        @Override
        public void run() {
            final Activity activity = IphoneLockscreenActivity.this;
            try {
                // The sleep length is the rest of the current minute plus one second: at 15000 ms
                // into a minute it sleeps 60000 - 15000 + 1000 = 46000 ms and wakes one second
                // into the next minute.
                while (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateClock();
                        }
                    });
                    // wake up one second after the next full minute
                    Thread.sleep(60 * 1000 - new Date().getTime() % (60 * 1000) + 1000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Rounds to the integer farther from zero: 0.25 gives 1, -0.25 gives -1, and only exactly 0
     * gives 0, which is what lets animateMargins always reach its target.
     */
    public static int roundAwayFromZero(double d) {
        if (d == 0)
            return 0;
        else
            return d > 0 ? (int) Math.ceil(d) : (int) Math.floor(d);
    }

    /**
     * Recursively collects the child views whose class name equals the given one.
     */
    private static ArrayList<View> findChildrenByClass(ViewGroup viewGroup, String clazz) {
        // Depth first: a nested group's matches are added before the group itself is tested, and
        // only the exact class name counts, so subclasses of the given class are skipped.
        ArrayList<View> matchedViews = new ArrayList<View>();
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                matchedViews.addAll(findChildrenByClass(((ViewGroup) child), clazz));
            }
            final String name = child.getClass().getName();
            if (name != null && name.equals(clazz)) {
                matchedViews.add(child);
            }
        }
        return matchedViews;
    }

    /**
     * A Stack iterates from the bottom, so digits come out in the order they were pushed: pushes
     * of 4, 0, 1, 9 give "4019".
     */
    private static String stackToDigits(Stack<Integer> p) {
        String s = "";
        Iterator<Integer> i = p.iterator();
        while (i.hasNext())
            s += Integer.toString(i.next());
        return s;
    }

    /**
     * Reused for every wallpaper scale instead of allocating a new matrix per load.
     */
    private final Matrix wallMatrix = new Matrix();

    /**
     * Returns a bitmap of exactly the screen size; an IOException passes to the caller, whose
     * catch falls back to the default drawable.
     */
    private Bitmap loadWallpaper(String filePath) throws IOException {
        Bitmap bitmap;
        // load the bitmap bounded to the screen size
        int scaleHint = Math.max(screenWidth, screenHeight);
        // The decode is bounded by the larger screen side and the screen pixel count, the same
        // limits used for asset wallpapers.
        int maxSize = screenWidth * screenHeight;
        bitmap = BitmapUtils.decodeFile(scaleHint, maxSize, filePath, null);
        // A file that decodes to null gives a blank screen-sized bitmap instead of an error.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        } else {
            final int bmpWidth = bitmap.getWidth();
            final int bmpHeight = bitmap.getHeight();
            // Any size mismatch, larger or smaller, is scaled to the exact screen width and
            // height.
            if (bmpWidth != screenWidth || bmpHeight != screenHeight) {
                // different dimensions, resize this thing!
                bitmap = BitmapUtils.scaleBitmap(wallMatrix, bitmap,
                        screenWidth, screenHeight, true, true);
            }
        }
        return bitmap;
    }

    /**
     * Counts every unlock in its own preferences file and commits the count at once, so it
     * survives the activity finishing right after.
     */
    void finishWithAd() {
        SharedPreferences prefs = getSharedPreferences("your_prefs", Context.MODE_PRIVATE);
        int times = prefs.getInt("times", 0);
        times++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("times", times);
        editor.commit();
        // Only the adInterval-th unlock shows an ad, and the counter restarts at 0 so the next ad
        // comes adInterval unlocks later; every other unlock finishes straight away.
        if (times % adInterval == 0) {
            editor.putInt("times", 0);
            editor.commit();
            // A loaded Facebook interstitial is preferred, and dismissing it finishes through
            // onInterstitialDismissed; otherwise the StartApp ad is shown.
            if(facebookInterstitial.isAdLoaded())
                facebookInterstitial.show();
            else {
                // Every outcome except the ad actually being displayed finishes the activity;
                // adDisplayed leaves finishing to adHidden or adClicked.
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        finish();
                    }

                    @Override
                    public void adDisplayed(Ad ad) {

                    }

                    @Override
                    public void adClicked(Ad ad) {
                        finish();
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        finish();
                    }
                });
            }
        } else {
            finish();
        }
    }
}
