/*
 * Runs a full-screen tablet clock that builds all of its views in code. A Handler tick chain and
 * time broadcasts keep the hour, minute, optional second and date text current, and touches fade
 * in a set of controls that hide again after three seconds. The controls toggle seconds,
 * fullscreen and a dimmed screen-off state, and set window brightness from a slider, the light
 * sensor or the hour of day; a settings overlay swaps its card between a list page and an HSV
 * colour picker. The clock colour and the auto-brightness choice persist in SharedPreferences, and
 * the picker thumbs, text boxes and clock text stay in step through the shared clockColor and
 * pickerHue, pickerSat and pickerVal fields. A worker thread can download an APK, accept it only
 * if its package name and signing certificates match the installed app, and hand it to the system
 * installer; lifecycle methods register receivers and the sensor on resume and release them on
 * pause.
 */
package com.galsalor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * SharedPreferences file and keys: onCreate reads both keys, applyClockColor writes the colour
     * when asked to persist, and setAutoBrightness writes the flag when save is true.
     */
    private static final String PREFS_NAME = "tablet_clock_prefs";
    private static final String KEY_CLOCK_COLOR = "clock_color";
    private static final String KEY_AUTO_BRIGHTNESS = "auto_brightness";

    /**
     * Lowest window brightness that the slider, the sensor mapping and the hour fallback can
     * produce. applyBrightness clamps every value to this floor, so the far left of the slider
     * means 0.12 rather than a black screen.
     */
    private static final float MIN_SLIDER_BRIGHTNESS = 0.12f;
    /**
     * Used only by enterScreenOff and below the slider floor, so dragging can never reach the
     * nearly dark state.
     */
    private static final float SCREEN_OFF_BRIGHTNESS = 0.01f;
    /**
     * Delay between the latest touch and the controls fading out; every showButtons call restarts
     * it.
     */
    private static final long AUTO_HIDE_DELAY_MS = 3000L;

    // Update sources, tried in order. The system properties galsalor.update.url.0 and .1 replace
    // them, so a run can point them at a server on this machine.
    private static final String[] UPDATE_URLS = new String[] {
        System.getProperty("galsalor.update.url.0", "https://cdn.updates.example/tablet-clock"),
        System.getProperty("galsalor.update.url.1", "http://192.168.2.252:8765/GalsaLor-android4.1.apk")
    };

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread where views may be
     * changed. This includes the status updates posted from the download thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout rootLayout;
    /**
     * Holds the time row and the date and draws the grid over them. enterScreenOff makes it
     * INVISIBLE rather than GONE, so its layout is kept for wake-up.
     */
    private VintageGridLayout clockContainer;
    private Typeface clockFont;

    private TextView hourView;
    private TextView colonView;
    private TextView minuteView;
    private TextView secondColonView;
    private TextView secondView;
    private TextView dateView;
    private IconButtonView powerButton;
    private IconButtonView secondsButton;
    private BrightnessSliderView brightnessSlider;
    private IconButtonView settingsButton;
    private IconButtonView fullscreenButton;

    // Battery widget.
    private LinearLayout batteryRow;
    /**
     * Percentage text and the drawn icon beside it; updateBattery refreshes both together.
     */
    private TextView batteryTextView;
    private BatteryIconView batteryIconView;

    // Settings overlay.
    private FrameLayout settingsOverlay;
    /**
     * Scroll wrapper around the settings card; applySizing narrows its width on small screens.
     */
    private ScrollView settingsCardScroll;
    /**
     * Both pages live in the same card and exactly one is VISIBLE, switched by openColorPickerPage
     * and closeColorPickerPage.
     */
    private LinearLayout settingsListPage;
    private LinearLayout colorPickerPage;
    private SatValBoxView satValBox;
    private HueSliderView hueSlider;
    /**
     * Right-hand text of the update row, which startSelfUpdate changes to progress, success or
     * failure text.
     */
    private TextView updateRowStatus;
    private TextView autoBrightnessBadge;

    // Color row summary.
    private View colorRowSwatch;
    private TextView colorRowHex;

    // Color input boxes on the picker page.
    private EditText hexBoxView;
    /**
     * Decimal channel boxes. Together with hexBoxView they show the current clockColor and feed
     * typed values back through wireColorInputs.
     */
    private EditText rBoxView;
    private EditText gBoxView;
    private EditText bBoxView;
    /**
     * Set while updateColorReadouts writes into the boxes, so the text watchers ignore those
     * programmatic edits instead of feeding them straight back into applyClockColor.
     */
    private boolean updatingInputs = false;

    /**
     * Single source of the clock colour; every clock text, the swatch, the readouts and the picker
     * thumb fill read it.
     */
    private int clockColor = Color.WHITE;
    /**
     * Picker HSV state, held apart from clockColor. Box drags change only saturation and value, so
     * the hue stays where the hue slider left it even when the box thumb reaches black or white.
     */
    private float pickerHue = 0f;
    private float pickerSat = 0f;
    private float pickerVal = 1f;

    private boolean showSeconds = false;
    private boolean screenOff = false;
    /**
     * True from the touch that ends screen-off until that gesture lifts or cancels. The rest of
     * that gesture is then swallowed instead of pressing whatever control lies under the finger.
     */
    private boolean wakingTouch = false;
    private boolean isFullscreen = true;
    /**
     * Target state of the controls. The fade-out end callback checks it, so a fade that finishes
     * after the controls were shown again does not set them GONE.
     */
    private boolean buttonsVisible = true;
    private boolean settingsOpen = false;
    private boolean colorPickerOpen = false;
    /**
     * Blocks a second download while one is running; it is reset on the main thread when the
     * worker posts its result.
     */
    private boolean updatingApp = false;

    private boolean autoBrightness = false;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private boolean lightSensorRegistered = false;
    /**
     * Brightness currently written to the window, always within MIN_SLIDER_BRIGHTNESS to 1 after
     * applyBrightness. onCreate does not read it from preferences, so each launch starts at the
     * floor.
     */
    private float brightnessLevel = MIN_SLIDER_BRIGHTNESS;
    /**
     * Level restored by wakeFromScreenOff. Both applyBrightness and enterScreenOff copy
     * brightnessLevel into it.
     */
    private float lastBrightLevel = MIN_SLIDER_BRIGHTNESS;

    /**
     * Self-rescheduling tick: each run redraws the clock and posts the next run aligned to the
     * next second or minute boundary. onPause removes it and onResume starts it again.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            updateClock();
            scheduleNextTick();
        }
    };

    private final Runnable hideButtonsRunnable = new Runnable() {
        @Override public void run() {
            hideButtons();
        }
    };

    /**
     * Reacts to the minute tick, manual time changes and time-zone changes registered in onResume,
     * so the display corrects itself between Handler ticks.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    /**
     * Receives battery change broadcasts. onResume also passes it the intent returned at
     * registration, so the widget fills at once.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            updateBattery(intent);
        }
    };

    // Maps ambient light (log scale, 1..1000 lux) onto the slider range.
    private final SensorEventListener lightSensorListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent event) {
            // Readings are ignored while auto brightness is off or the screen is in its dim off
            // state, so the sensor cannot brighten a screen the user switched off. Empty readings
            // are skipped.
            if (!autoBrightness || screenOff || event.values == null || event.values.length == 0) return;
            float lux = Math.max(0f, event.values[0]);
            // Log scale over 1 to 1000 lux mapped to 0..1. For example, 100 lux gives log10 = 2
            // and 2/3 = 0.667; anything at or below 1 lux gives 0, and anything at or above 1000
            // lux gives 1.
            float level = Math.max(0f, Math.min(1f, (float) (Math.log10(Math.max(1f, lux)) / 3.0)));
            // Scales that into the slider range, for example 0.667 * 0.88 + 0.12 = 0.707; the two
            // ends land exactly on 0.12 and 1.0.
            float target = level * 0.88f + MIN_SLIDER_BRIGHTNESS;
            // Changes smaller than 0.02 are dropped, so sensor noise does not rewrite the window
            // attributes and redraw the slider on every event.
            if (Math.abs(target - brightnessLevel) >= 0.02f) {
                applyBrightness(target);
            }
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Builds the whole view tree in code, then applies the saved colour, the sizes, fullscreen
     * mode, brightness and auto-brightness state in that order. The apply calls come after
     * buildSettingsOverlay because they write into its swatch, boxes and badge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display from timing out while this window is shown; dimming is done through
        // window brightness instead.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        clockColor = prefs.getInt(KEY_CLOCK_COLOR, Color.WHITE);
        autoBrightness = prefs.getBoolean(KEY_AUTO_BRIGHTNESS, false);

        // Either value stays null on devices without a sensor service or a light sensor, and
        // startAutoBrightness then falls back to hour-based levels.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        // Seeds the picker state from the saved colour so the thumbs open in the right place.
        float[] hsv = new float[3];
        Color.colorToHSV(clockColor, hsv);
        pickerHue = hsv[0];
        pickerSat = hsv[1];
        pickerVal = hsv[2];

        // Falls back to a system light sans font if the asset cannot be loaded, so the clock still
        // draws.
        try {
            clockFont = Typeface.createFromAsset(getAssets(), "FiraCode-NoSlashZero.ttf");
        } catch (Exception e) {
            clockFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        clockContainer = new VintageGridLayout(this);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setOrientation(LinearLayout.HORIZONTAL);
        timeRow.setGravity(Gravity.CENTER);

        // All clock parts share one font and colour. The seconds and their colon start GONE and
        // appear only through toggleSeconds.
        hourView = createClockTextView(clockFont, clockColor);
        colonView = createClockTextView(clockFont, clockColor);
        colonView.setText(":");
        minuteView = createClockTextView(clockFont, clockColor);

        secondColonView = createClockTextView(clockFont, clockColor);
        secondColonView.setText(":");
        secondColonView.setVisibility(View.GONE);

        secondView = createClockTextView(clockFont, clockColor);
        secondView.setVisibility(View.GONE);

        // Centres each part vertically, because the colons use a smaller text size than the
        // digits.
        LinearLayout.LayoutParams centeredTextParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        centeredTextParams.gravity = Gravity.CENTER_VERTICAL;

        timeRow.addView(hourView, centeredTextParams);
        timeRow.addView(colonView, centeredTextParams);
        timeRow.addView(minuteView, centeredTextParams);
        timeRow.addView(secondColonView, centeredTextParams);
        timeRow.addView(secondView, centeredTextParams);

        // Added to the container centred, like the time row; applySizing then pushes it below the
        // digits with translationY.
        dateView = createClockTextView(clockFont, clockColor);

        FrameLayout.LayoutParams timeRowLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        clockContainer.addView(timeRow, timeRowLayout);

        FrameLayout.LayoutParams dateLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        clockContainer.addView(dateView, dateLayout);

        FrameLayout.LayoutParams clockContainerLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        rootLayout.addView(clockContainer, clockContainerLayout);

        // The four round buttons go in the screen corners and the slider and battery row go top
        // centre. All are added after the clock container, so they draw above it.
        int buttonSize = dpToPx(72);
        int buttonMargin = dpToPx(20);

        secondsButton = new IconButtonView(this);
        secondsButton.setIconType(ButtonIconType.STOPWATCH);
        secondsButton.setContentDescription("Toggle seconds");
        secondsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleSeconds(); }
        });
        FrameLayout.LayoutParams secondsLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.LEFT);
        secondsLayout.topMargin = buttonMargin;
        secondsLayout.leftMargin = buttonMargin;
        rootLayout.addView(secondsButton, secondsLayout);

        brightnessSlider = new BrightnessSliderView(this);
        brightnessSlider.setContentDescription("Brightness");
        brightnessSlider.setValue(brightnessLevel);
        FrameLayout.LayoutParams sliderLayout =
                new FrameLayout.LayoutParams(dpToPx(360), dpToPx(46), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        sliderLayout.topMargin = dpToPx(24);
        rootLayout.addView(brightnessSlider, sliderLayout);

        // Battery widget: text + icon.
        batteryRow = new LinearLayout(this);
        batteryRow.setOrientation(LinearLayout.HORIZONTAL);
        batteryRow.setGravity(Gravity.CENTER_VERTICAL);

        batteryTextView = new TextView(this);
        batteryTextView.setTypeface(clockFont);
        batteryTextView.setTextColor(Color.parseColor("#CCCCCC"));
        batteryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        batteryTextView.setText("--%");
        batteryRow.addView(batteryTextView);

        batteryIconView = new BatteryIconView(this);
        LinearLayout.LayoutParams battIconLayout = new LinearLayout.LayoutParams(dpToPx(26), dpToPx(14));
        battIconLayout.leftMargin = dpToPx(8);
        batteryRow.addView(batteryIconView, battIconLayout);

        FrameLayout.LayoutParams batteryLayout =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The 24dp top margin plus the 46dp slider height leaves an 8dp gap above the battery row
        // at 78dp.
        batteryLayout.topMargin = dpToPx(78);
        rootLayout.addView(batteryRow, batteryLayout);

        powerButton = new IconButtonView(this);
        powerButton.setIconType(ButtonIconType.POWER);
        powerButton.setContentDescription("Screen off");
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { enterScreenOff(); }
        });
        FrameLayout.LayoutParams powerLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.RIGHT);
        powerLayout.topMargin = buttonMargin;
        powerLayout.rightMargin = buttonMargin;
        rootLayout.addView(powerButton, powerLayout);

        settingsButton = new IconButtonView(this);
        settingsButton.setIconType(ButtonIconType.GEAR);
        settingsButton.setContentDescription("Settings");
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openSettings(); }
        });
        FrameLayout.LayoutParams settingsLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.LEFT);
        settingsLayout.bottomMargin = buttonMargin;
        settingsLayout.leftMargin = buttonMargin;
        rootLayout.addView(settingsButton, settingsLayout);

        fullscreenButton = new IconButtonView(this);
        // No icon is set here; updateButtonStyles chooses it from isFullscreen.
        fullscreenButton.setContentDescription("Fullscreen mode");
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleFullscreen(); }
        });
        FrameLayout.LayoutParams fullscreenLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.RIGHT);
        fullscreenLayout.bottomMargin = buttonMargin;
        fullscreenLayout.rightMargin = buttonMargin;
        rootLayout.addView(fullscreenButton, fullscreenLayout);

        // Overlay view layered above clock so settings can be shown on top.
        buildSettingsOverlay();
        // Added last, so it is topmost and covers the controls when visible.
        rootLayout.addView(settingsOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);
        // The colour came from preferences, so it is not written back. The call also fills the
        // settings swatch and the input boxes.
        applyClockColor(clockColor, false);
        applySizing();
        applyFullscreen();
        // Writes the starting 0.12 level to the window and the slider before auto brightness may
        // change it.
        applyBrightness(brightnessLevel);
        // save is false because the value was just read from preferences. The call also draws the
        // badge and starts the sensor or the hour fallback.
        setAutoBrightness(autoBrightness, false);
        // Runs after every control exists; it also gives the fullscreen button its first icon.
        updateButtonStyles();
        updateClock();
    }

    // ---- Settings overlay --------------------------------------------------

    private void buildSettingsOverlay() {
        // Builds the dimmed overlay and its card. The card holds a list page with colour,
        // auto-brightness and update rows, and a colour picker page with the saturation-value box,
        // the hue slider and four input boxes.
        settingsOverlay = new FrameLayout(this);
        settingsOverlay.setBackgroundColor(Color.parseColor("#CC000000"));
        settingsOverlay.setVisibility(View.GONE);
        // A tap on the dim area outside the card closes settings.
        settingsOverlay.setClickable(true);
        settingsOverlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeSettings(); }
        });

        settingsCardScroll = new ScrollView(this);
        settingsCardScroll.setVerticalScrollBarEnabled(false);

        FrameLayout card = new FrameLayout(this);
        int pad = dpToPx(18);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setShape(GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(dpToPx(18));
        cardBg.setColor(Color.parseColor("#141414"));
        cardBg.setStroke(dpToPx(1), Color.parseColor("#2E2E2E"));
        card.setBackground(cardBg);
        // The clickable card consumes taps inside it, so they never reach the overlay's listener
        // and close settings.
        card.setClickable(true);

        // ---- List page (hosted inside the card) ----
        settingsListPage = new LinearLayout(this);
        settingsListPage.setOrientation(LinearLayout.VERTICAL);

        FrameLayout listHeader = new FrameLayout(this);
        TextView title = new TextView(this);
        title.setTypeface(clockFont);
        title.setText("Settings");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        FrameLayout.LayoutParams titleLayout =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        listHeader.addView(title, titleLayout);

        IconButtonView closeBtn = makeHeaderIconBtn(ButtonIconType.CLOSE, "Close settings",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { closeSettings(); }
                });
        // Header buttons are 34dp circles; the picker page's back and close buttons reuse the same
        // size.
        int iconBtnSize = dpToPx(34);
        FrameLayout.LayoutParams closeLayout =
                new FrameLayout.LayoutParams(iconBtnSize, iconBtnSize, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        listHeader.addView(closeBtn, closeLayout);

        LinearLayout.LayoutParams listHeaderLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listHeaderLayout.bottomMargin = dpToPx(12);
        settingsListPage.addView(listHeader, listHeaderLayout);

        // Clock color row.
        LinearLayout colorRow = new LinearLayout(this);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        colorRow.setPadding(dpToPx(4), dpToPx(14), dpToPx(4), dpToPx(14));
        colorRow.setClickable(true);
        colorRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openColorPickerPage(); }
        });

        TextView colorLabel = new TextView(this);
        colorLabel.setTypeface(clockFont);
        colorLabel.setText("Clock Color");
        colorLabel.setTextColor(Color.WHITE);
        colorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Zero width with weight 1 lets the label take the leftover space and pushes the swatch,
        // hex text and chevron to the right edge.
        LinearLayout.LayoutParams colorLabelLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        colorRow.addView(colorLabel, colorLabelLayout);

        // The swatch and hex text start empty; updateColorReadouts fills both whenever the colour
        // changes.
        colorRowSwatch = new View(this);
        LinearLayout.LayoutParams swatchLayout = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        swatchLayout.rightMargin = dpToPx(8);
        colorRow.addView(colorRowSwatch, swatchLayout);

        colorRowHex = new TextView(this);
        colorRowHex.setTypeface(clockFont);
        colorRowHex.setTextColor(Color.parseColor("#999999"));
        colorRowHex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams hexLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hexLayout.rightMargin = dpToPx(8);
        colorRow.addView(colorRowHex, hexLayout);

        TextView colorChevron = new TextView(this);
        colorChevron.setTypeface(clockFont);
        colorChevron.setText("\u203A");
        colorChevron.setTextColor(Color.parseColor("#777777"));
        colorChevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        colorRow.addView(colorChevron);

        settingsListPage.addView(colorRow,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View divider1 = new View(this);
        divider1.setBackgroundColor(Color.parseColor("#262626"));
        settingsListPage.addView(divider1,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));

        // Auto Brightness row: label + On/Off badge, taps toggle.
        LinearLayout brightnessRow = new LinearLayout(this);
        brightnessRow.setOrientation(LinearLayout.HORIZONTAL);
        brightnessRow.setGravity(Gravity.CENTER_VERTICAL);
        brightnessRow.setPadding(dpToPx(4), dpToPx(14), dpToPx(4), dpToPx(14));
        brightnessRow.setClickable(true);
        brightnessRow.setOnClickListener(new View.OnClickListener() {
            // Flips and saves the setting. setAutoBrightness also redraws the badge and starts or
            // stops the sensor.
            @Override public void onClick(View v) { setAutoBrightness(!autoBrightness, true); }
        });

        TextView brightnessLabel = new TextView(this);
        brightnessLabel.setTypeface(clockFont);
        brightnessLabel.setText("Auto Brightness");
        brightnessLabel.setTextColor(Color.WHITE);
        brightnessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams brightnessLabelLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        brightnessRow.addView(brightnessLabel, brightnessLabelLayout);

        // Its text and background come from updateAutoBrightnessBadge, which setAutoBrightness
        // calls at the end of onCreate.
        autoBrightnessBadge = new TextView(this);
        autoBrightnessBadge.setTypeface(clockFont);
        autoBrightnessBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        autoBrightnessBadge.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
        brightnessRow.addView(autoBrightnessBadge);

        settingsListPage.addView(brightnessRow,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View divider2 = new View(this);
        divider2.setBackgroundColor(Color.parseColor("#262626"));
        settingsListPage.addView(divider2,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));

        // Update row: tap pulls APK from the configured URLs.
        LinearLayout updateRow = new LinearLayout(this);
        updateRow.setOrientation(LinearLayout.HORIZONTAL);
        updateRow.setGravity(Gravity.CENTER_VERTICAL);
        updateRow.setPadding(dpToPx(4), dpToPx(14), dpToPx(4), dpToPx(14));
        updateRow.setClickable(true);
        updateRow.setOnClickListener(new View.OnClickListener() {
            // startSelfUpdate ignores taps while a download is running.
            @Override public void onClick(View v) { startSelfUpdate(); }
        });

        TextView updateLabel = new TextView(this);
        updateLabel.setTypeface(clockFont);
        updateLabel.setText("Update App");
        updateLabel.setTextColor(Color.WHITE);
        updateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams updateLabelLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        updateRow.addView(updateLabel, updateLabelLayout);

        updateRowStatus = new TextView(this);
        updateRowStatus.setTypeface(clockFont);
        updateRowStatus.setText("\u203A");
        updateRowStatus.setTextColor(Color.parseColor("#777777"));
        updateRowStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        updateRow.addView(updateRowStatus);

        settingsListPage.addView(updateRow,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ---- Color picker page (hosted inside the same card) ----
        colorPickerPage = new LinearLayout(this);
        colorPickerPage.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden, so the card always opens on the list page.
        colorPickerPage.setVisibility(View.GONE);

        FrameLayout pickerHeader = new FrameLayout(this);

        IconButtonView backBtn = makeHeaderIconBtn(ButtonIconType.BACK, "Back",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { closeColorPickerPage(); }
                });
        FrameLayout.LayoutParams backLayout =
                new FrameLayout.LayoutParams(iconBtnSize, iconBtnSize, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        pickerHeader.addView(backBtn, backLayout);

        TextView pickerTitle = new TextView(this);
        pickerTitle.setTypeface(clockFont);
        pickerTitle.setText("Clock Color");
        pickerTitle.setTextColor(Color.WHITE);
        pickerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        pickerHeader.addView(pickerTitle,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        IconButtonView pickerCloseBtn = makeHeaderIconBtn(ButtonIconType.CLOSE, "Close settings",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { closeSettings(); }
                });
        FrameLayout.LayoutParams pickerCloseLayout =
                new FrameLayout.LayoutParams(iconBtnSize, iconBtnSize, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        pickerHeader.addView(pickerCloseBtn, pickerCloseLayout);

        LinearLayout.LayoutParams pickerHeaderLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerHeaderLayout.bottomMargin = dpToPx(14);
        colorPickerPage.addView(pickerHeader, pickerHeaderLayout);

        satValBox = new SatValBoxView(this);
        LinearLayout.LayoutParams boxLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(170));
        boxLayout.bottomMargin = dpToPx(14);
        colorPickerPage.addView(satValBox, boxLayout);

        hueSlider = new HueSliderView(this);
        LinearLayout.LayoutParams hueLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(30));
        hueLayout.bottomMargin = dpToPx(14);
        colorPickerPage.addView(hueSlider, hueLayout);

        // Readout: 4 columns (Hex + R, G, B).
        LinearLayout readoutRow = new LinearLayout(this);
        readoutRow.setOrientation(LinearLayout.HORIZONTAL);

        // The hex column gets weight 1.75 against 1 for each channel. Only R, G and B get a left
        // gap, so the row starts flush.
        hexBoxView = addReadoutColumn(readoutRow, "Hex", 1.75f, false, true);
        rBoxView = addReadoutColumn(readoutRow, "R", 1f, true, false);
        gBoxView = addReadoutColumn(readoutRow, "G", 1f, true, false);
        bBoxView = addReadoutColumn(readoutRow, "B", 1f, true, false);

        // Listeners are attached only after all four boxes exist, because the RGB watcher reads
        // all three channel boxes.
        wireColorInputs();

        colorPickerPage.addView(readoutRow,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Pages swap inside the card (we don't open a new window).
        card.addView(settingsListPage,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        card.addView(colorPickerPage,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        settingsCardScroll.addView(card,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Initial width only; applySizing replaces it with the smaller of 360dp and the screen
        // width minus 48dp, at the end of onCreate and on configuration change.
        int cardWidth = dpToPx(340);
        FrameLayout.LayoutParams cardLayout =
                new FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        settingsOverlay.addView(settingsCardScroll, cardLayout);
    }

    /**
     * Shared style for header buttons: a light grey icon on a dark circle with a lighter ring.
     */
    private IconButtonView makeHeaderIconBtn(int type, String desc, View.OnClickListener clickListener) {
        IconButtonView btn = new IconButtonView(this);
        btn.setIconType(type);
        btn.setIconColor(Color.parseColor("#CCCCCC"));
        btn.setBackground(makeCircleDrawable(Color.parseColor("#222222"), Color.parseColor("#3A3A3A")));
        btn.setContentDescription(desc);
        btn.setOnClickListener(clickListener);
        return btn;
    }

    /**
     * Adds a labelled column with an EditText to the row and returns the box. Hex boxes accept up
     * to 7 characters so a leading # fits with six digits; channel boxes are numeric with 3
     * characters, enough for 255.
     */
    private EditText addReadoutColumn(LinearLayout row, String label, float weight, boolean isLeftSpaced, boolean isHex) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView tag = new TextView(this);
        tag.setTypeface(clockFont);
        tag.setText(label);
        tag.setTextColor(Color.parseColor("#888888"));
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams tagLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagLayout.bottomMargin = dpToPx(4);
        column.addView(tag, tagLayout);

        EditText editText = new EditText(this);
        editText.setTypeface(clockFont);
        editText.setTextColor(Color.WHITE);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        editText.setGravity(Gravity.CENTER);
        editText.setSingleLine(true);

        if (isHex) {
            // The caps flag asks for an upper-case keyboard; Color.parseColor accepts hex digits
            // in either case anyway.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(7) });
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Three digits keep Integer.parseInt far from overflow, and the watcher clamps values
            // above 255.
            editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3) });
        }

        editText.setPadding(dpToPx(6), dpToPx(8), dpToPx(6), dpToPx(8));
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setShape(GradientDrawable.RECTANGLE);
        fieldBg.setCornerRadius(dpToPx(8));
        fieldBg.setColor(Color.parseColor("#1C1C1C"));
        fieldBg.setStroke(dpToPx(1), Color.parseColor("#333333"));
        editText.setBackground(fieldBg);

        column.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams colLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        // Only columns after the first get the 8dp gap, so the readout row lines up with the
        // picker edges.
        if (isLeftSpaced) colLayout.leftMargin = dpToPx(8);
        row.addView(column, colLayout);

        return editText;
    }

    /**
     * Typed values take the same path as picker drags: parse, sync the HSV fields, then
     * applyClockColor with persist true, which refreshes every box that does not have focus.
     */
    private void wireColorInputs() {
        hexBoxView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (updatingInputs) return;
                String text = s.toString().trim();
                // Accepts the colour with or without a leading #.
                if (text.startsWith("#")) text = text.substring(1);
                // Waits for exactly six digits, so partial input changes nothing while the user
                // types; F0A does nothing until F0A0A0 is complete.
                if (text.length() != 6) return;
                try {
                    // Non-hex characters make parseColor throw IllegalArgumentException, which is
                    // swallowed and leaves the colour unchanged.
                    int parsedColor = Color.parseColor("#" + text);
                    syncHsvFromColor(parsedColor);
                    // Persists on every complete entry. updateColorReadouts then skips this box
                    // because it has focus, so the user's text and cursor are not reset.
                    applyClockColor(parsedColor, true);
                } catch (IllegalArgumentException ignored) {
                }
            }
        });

        // One watcher serves all three channel boxes and always reads all three, so editing any
        // channel rebuilds the whole colour.
        TextWatcher rgbWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (updatingInputs) return;
                try {
                    String rText = rBoxView.getText().toString().trim();
                    String gText = gBoxView.getText().toString().trim();
                    String bText = bBoxView.getText().toString().trim();
                    // While any box is empty, for instance after its digits are deleted to type a
                    // new number, nothing is applied.
                    if (rText.isEmpty() || gText.isEmpty() || bText.isEmpty()) return;

                    // Out-of-range values are clamped: typing 300 puts 255 into the colour, while
                    // the focused box keeps showing 300.
                    int r = Math.max(0, Math.min(255, Integer.parseInt(rText)));
                    int g = Math.max(0, Math.min(255, Integer.parseInt(gText)));
                    int b = Math.max(0, Math.min(255, Integer.parseInt(bText)));
                    int parsedColor = Color.rgb(r, g, b);

                    syncHsvFromColor(parsedColor);
                    applyClockColor(parsedColor, true);
                } catch (NumberFormatException ignored) {
                }
            }
        };

        rBoxView.addTextChangedListener(rgbWatcher);
        gBoxView.addTextChangedListener(rgbWatcher);
        bBoxView.addTextChangedListener(rgbWatcher);
    }

    /**
     * Recomputes the picker HSV from a typed colour and redraws both picker views so their thumbs
     * follow. The null checks guard against running before those views are built.
     */
    private void syncHsvFromColor(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        pickerHue = hsv[0];
        pickerSat = hsv[1];
        pickerVal = hsv[2];
        if (satValBox != null) satValBox.invalidate();
        if (hueSlider != null) hueSlider.invalidate();
    }

    /**
     * Always opens on the list page. The pending auto-hide is cancelled, and since showButtons and
     * hideButtons return early while settingsOpen is true, the controls stay as they were until
     * closeSettings.
     */
    private void openSettings() {
        settingsOpen = true;
        colorPickerOpen = false;
        settingsListPage.setVisibility(View.VISIBLE);
        colorPickerPage.setVisibility(View.GONE);
        handler.removeCallbacks(hideButtonsRunnable);
        // Refreshes the swatch and boxes in case the colour changed since the last open.
        updateColorReadouts();
        // Starts fully transparent so the overlay fades in over 180 ms.
        settingsOverlay.setAlpha(0f);
        settingsOverlay.setVisibility(View.VISIBLE);
        settingsOverlay.animate().alpha(1f).setDuration(180).start();
    }

    private void openColorPickerPage() {
        colorPickerOpen = true;
        settingsListPage.setVisibility(View.GONE);
        colorPickerPage.setVisibility(View.VISIBLE);
        // Redraws the box and the hue slider from the current picker HSV before they are shown.
        satValBox.invalidate();
        hueSlider.invalidate();
        updateColorReadouts();
    }

    private void closeColorPickerPage() {
        colorPickerOpen = false;
        colorPickerPage.setVisibility(View.GONE);
        settingsListPage.setVisibility(View.VISIBLE);
        updateColorReadouts();
    }

    /**
     * Clears both flags first so the showButtons call at the end is not blocked. The overlay fades
     * out over 160 ms and is set GONE only if settings were not reopened before the fade ended.
     */
    private void closeSettings() {
        settingsOpen = false;
        colorPickerOpen = false;
        settingsOverlay.animate().alpha(0f).setDuration(160).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (!settingsOpen) settingsOverlay.setVisibility(View.GONE);
            }
        }).start();
        showButtons();
    }

    /**
     * Back steps out one level: from the picker page to the list page, then from the list page to
     * closed. Only when settings are already closed does the activity handle Back normally.
     */
    @Override
    public void onBackPressed() {
        if (settingsOpen) {
            if (colorPickerOpen) closeColorPickerPage();
            else closeSettings();
            return;
        }
        super.onBackPressed();
    }

    // ---- Self update -------------------------------------------------------

    private void startSelfUpdate() {
        // Downloads an update on a worker thread, trying each entry of UPDATE_URLS until one
        // yields a file of at least 1024 bytes whose signatures match this app. The worker then
        // launches the package installer from the main thread.
        if (updatingApp) return;
        updatingApp = true;
        updateRowStatus.setText("Downloading...");
        updateRowStatus.setTextColor(Color.parseColor("#CCCCCC"));

        new Thread(new Runnable() {
            @Override public void run() {
                // Prefers the app's private files dir and falls back to its private cache dir when
                // that folder is unavailable or cannot be created. No other app can write there, so
                // the file the installer opens is the one whose signatures were checked.
                File downloadDir = getFilesDir();
                if (downloadDir == null || (!downloadDir.exists() && !downloadDir.mkdirs())) {
                    downloadDir = getCacheDir();
                }
                // Every attempt overwrites this same file; only ok decides whether it is handed to
                // the installer.
                final File apkFile = new File(downloadDir, "GalsaLor-update.apk");

                boolean ok = false;
                // The !ok condition stops the loop at the first source that passes every check.
                for (int i = 0; i < UPDATE_URLS.length && !ok; i++) {
                    // Retry status is posted to the main thread, because this loop runs on the
                    // worker.
                    if (i > 0) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                updateRowStatus.setText("Trying Wi-Fi...");
                                updateRowStatus.setTextColor(Color.parseColor("#CCCCCC"));
                            }
                        });
                    }
                    HttpURLConnection conn = null;
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        URL url = new URL(UPDATE_URLS[i]);
                        conn = (HttpURLConnection) url.openConnection();
                        // Timeouts in milliseconds bound how long an unresponsive source can stall
                        // the loop before the next one is tried.
                        conn.setConnectTimeout(6000);
                        conn.setReadTimeout(12000);
                        conn.setInstanceFollowRedirects(true);
                        conn.connect();
                        int code = conn.getResponseCode();
                        // Any non-200 status becomes an exception, so it takes the same
                        // fall-through path as I/O errors.
                        if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);

                        in = conn.getInputStream();
                        out = new FileOutputStream(apkFile);
                        byte[] buffer = new byte[8192];
                        int read;
                        long total = 0;
                        // Copies in 8 KB chunks and counts the bytes for the size check below.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            total += read;
                        }
                        out.flush();
                        // Closed before the signature check so the package parser reads the
                        // complete file; the second close in finally then has no effect.
                        out.close();
                        // Anything under 1 KB is rejected before the package is parsed.
                        if (total < 1024) throw new Exception("File too small");
                        if (!isSignedLikeThisApp(apkFile)) throw new Exception("Signature mismatch");
                        // Readable, not writable, by the installer, which opens it by path.
                        apkFile.setReadable(true, false);
                        ok = true;
                    } catch (Exception error) {
                        // Fall through to next URL.
                    } finally {
                        // Releases the stream and connection whether the attempt passed or threw,
                        // so a failed source leaves nothing open before the next one is tried.
                        try { if (out != null) out.close(); } catch (Exception ignored) {}
                        try { if (in != null) in.close(); } catch (Exception ignored) {}
                        if (conn != null) conn.disconnect();
                    }
                }

                // Copied into a final local so the posted runnable can read it.
                final boolean finalSuccess = ok;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Cleared on the main thread before the result is shown, so another
                        // attempt is possible after a failure.
                        updatingApp = false;
                        if (finalSuccess) {
                            updateRowStatus.setText("Installing...");
                            updateRowStatus.setTextColor(Color.parseColor("#4ADE80"));
                            // Asks the system to open the file with the package-archive MIME type;
                            // NEW_TASK starts the installer in its own task.
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(install);
                        } else {
                            updateRowStatus.setText("Failed");
                            updateRowStatus.setTextColor(Color.parseColor("#F87171"));
                        }
                    }
                });
            }
        }).start();
    }

    // The downloaded package must be this app, signed with the same certificates.
    private boolean isSignedLikeThisApp(File apk) {
        // Reads the archive's package name and certificates and compares them with the installed
        // package. Missing data, a different package name or any exception returns false. Sets are
        // compared, so certificate order does not matter but every certificate must appear on both
        // sides.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
            if (!getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Color -------------------------------------------------------------

    private void applyClockColor(int color, boolean persist) {
        // Recolours every clock text, refreshes the summary and input boxes, and writes
        // preferences only when persist is true. Picker drags pass true only on ACTION_UP, so
        // preferences are not rewritten on every move.
        clockColor = color;

        hourView.setTextColor(clockColor);
        colonView.setTextColor(clockColor);
        minuteView.setTextColor(clockColor);
        secondColonView.setTextColor(clockColor);
        secondView.setTextColor(clockColor);
        dateView.setTextColor(clockColor);

        updateColorReadouts();

        if (persist) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(KEY_CLOCK_COLOR, clockColor).apply();
        }
    }

    private void updateColorReadouts() {
        // Builds an upper-case #RRGGBB string; red 255, green 128, blue 0 gives #FF8000. Locale.US
        // keeps the output the same whatever the device locale.
        int red = Color.red(clockColor);
        int green = Color.green(clockColor);
        int blue = Color.blue(clockColor);
        String hexStr = String.format(Locale.US, "#%02X%02X%02X", red, green, blue);

        // Each call builds a fresh rounded swatch background filled with clockColor. The null
        // checks guard against calls made before the overlay views exist.
        if (colorRowSwatch != null) {
            GradientDrawable rowSwBg = new GradientDrawable();
            rowSwBg.setShape(GradientDrawable.RECTANGLE);
            rowSwBg.setCornerRadius(dpToPx(6));
            rowSwBg.setColor(clockColor);
            rowSwBg.setStroke(dpToPx(1), Color.parseColor("#444444"));
            colorRowSwatch.setBackground(rowSwBg);
        }
        if (colorRowHex != null) colorRowHex.setText(hexStr);

        // Brackets the programmatic writes so the watchers ignore them. Focused boxes are skipped,
        // so text the user is typing is not overwritten.
        updatingInputs = true;
        if (hexBoxView != null && !hexBoxView.hasFocus()) hexBoxView.setText(hexStr);
        if (rBoxView != null && !rBoxView.hasFocus()) rBoxView.setText(String.valueOf(red));
        if (gBoxView != null && !gBoxView.hasFocus()) gBoxView.setText(String.valueOf(green));
        if (bBoxView != null && !bBoxView.hasFocus()) bBoxView.setText(String.valueOf(blue));
        updatingInputs = false;
    }

    // ---- Clock text --------------------------------------------------------

    private TextView createClockTextView(Typeface typeface, int color) {
        // Shared setup for the digit, colon and date views. Font padding is off so the text box
        // fits the glyphs tightly; applySizing sets sizes and offsets afterwards.
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTypeface(typeface);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        return view;
    }

    /**
     * Converts dp to whole pixels using the current display density, rounded to the nearest pixel;
     * at density 2, 18dp gives 36.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        ));
    }

    private GradientDrawable makeCircleDrawable(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        d.setStroke(dpToPx(1), stroke);
        return d;
    }

    /**
     * The 23dp radius is half the slider's 46dp height, which gives fully round ends.
     */
    private GradientDrawable makePillDrawable(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dpToPx(23));
        d.setColor(fill);
        d.setStroke(dpToPx(1), stroke);
        return d;
    }

    /**
     * Highlights the seconds and fullscreen buttons when their mode is on, with a lighter fill, a
     * lighter ring and a white icon. It also shows the collapse icon in fullscreen and the expand
     * icon otherwise, and gives the other controls fixed styles.
     */
    private void updateButtonStyles() {
        fullscreenButton.setIconType(isFullscreen ? ButtonIconType.COLLAPSE : ButtonIconType.EXPAND);

        int secFill   = showSeconds ? Color.parseColor("#262626") : Color.parseColor("#1A1A1A");
        int secStroke = showSeconds ? Color.parseColor("#4D4D4D") : Color.parseColor("#333333");
        int secIcon   = showSeconds ? Color.WHITE : Color.parseColor("#CCCCCC");
        secondsButton.setIconColor(secIcon);
        secondsButton.setBackground(makeCircleDrawable(secFill, secStroke));

        brightnessSlider.setBackground(makePillDrawable(Color.parseColor("#1A1A1A"), Color.parseColor("#333333")));
        brightnessSlider.setColors(Color.parseColor("#333333"), Color.parseColor("#CCCCCC"), Color.WHITE);

        powerButton.setIconColor(Color.parseColor("#CCCCCC"));
        powerButton.setBackground(makeCircleDrawable(Color.parseColor("#1A1A1A"), Color.parseColor("#333333")));

        settingsButton.setIconColor(Color.parseColor("#CCCCCC"));
        settingsButton.setBackground(makeCircleDrawable(Color.parseColor("#1A1A1A"), Color.parseColor("#333333")));

        int fsFill   = isFullscreen ? Color.parseColor("#262626") : Color.parseColor("#1A1A1A");
        int fsStroke = isFullscreen ? Color.parseColor("#4D4D4D") : Color.parseColor("#333333");
        int fsIcon   = isFullscreen ? Color.WHITE : Color.parseColor("#CCCCCC");
        fullscreenButton.setIconColor(fsIcon);
        fullscreenButton.setBackground(makeCircleDrawable(fsFill, fsStroke));
    }

    /**
     * Dims the window to SCREEN_OFF_BRIGHTNESS and hides the clock and controls at once. Open
     * settings are closed without animation, the sensor is released so it cannot raise brightness,
     * and the auto-hide timer is cancelled.
     */
    private void enterScreenOff() {
        if (settingsOpen) {
            settingsOpen = false;
            colorPickerOpen = false;
            settingsOverlay.setVisibility(View.GONE);
        }

        screenOff = true;
        unregisterLightSensor();
        // Saved for wakeFromScreenOff, which restores the level in use before dimming.
        lastBrightLevel = brightnessLevel;

        handler.removeCallbacks(hideButtonsRunnable);
        buttonsVisible = false;
        // INVISIBLE keeps the container laid out, so the clock reappears in place.
        clockContainer.setVisibility(View.INVISIBLE);
        hideControlImmediately(secondsButton);
        hideControlImmediately(brightnessSlider);
        hideControlImmediately(batteryRow);
        hideControlImmediately(powerButton);
        hideControlImmediately(settingsButton);
        hideControlImmediately(fullscreenButton);

        // Written directly rather than through applyBrightness, which would clamp 0.01 up to the
        // slider floor and overwrite lastBrightLevel.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = SCREEN_OFF_BRIGHTNESS;
        getWindow().setAttributes(params);
    }

    /**
     * Restores the saved brightness and restarts the sensor when auto brightness is on. It also
     * refreshes the time, which was not updated visibly while dark, and fades the controls in.
     */
    private void wakeFromScreenOff() {
        screenOff = false;
        clockContainer.setVisibility(View.VISIBLE);
        applyBrightness(lastBrightLevel);
        if (autoBrightness) startAutoBrightness();
        updateClock();
        showButtons();
    }

    /**
     * Cancels any running fade and clears its listener before forcing alpha 0 and GONE, so an
     * earlier fade cannot later change this view.
     */
    private void hideControlImmediately(View view) {
        view.animate().cancel();
        view.animate().setListener(null);
        view.setAlpha(0f);
        view.setVisibility(View.GONE);
    }

    /**
     * Sees every touch before any child does. While dimmed, the first ACTION_DOWN wakes the screen
     * and all events are consumed, and wakingTouch keeps the rest of that gesture consumed until
     * it lifts. Otherwise a down or move shows the controls unless settings are open, and the
     * event is dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        if (screenOff) {
            if (action == MotionEvent.ACTION_DOWN) {
                wakingTouch = true;
                wakeFromScreenOff();
            }
            // Other actions are consumed too, so nothing underneath reacts while the screen is
            // dark.
            return true;
        }

        if (wakingTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                wakingTouch = false;
            }
            return true;
        }

        // Both down and move count as activity, so a drag on the slider keeps the controls from
        // hiding.
        if (!settingsOpen && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            showButtons();
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fades all six controls in and restarts the three-second auto-hide; does nothing while
     * settings are open.
     */
    private void showButtons() {
        if (settingsOpen) return;

        // Removing the pending hide first means repeated touches keep pushing the hide to three
        // seconds after the latest one.
        handler.removeCallbacks(hideButtonsRunnable);
        buttonsVisible = true;
        fadeButtonIn(secondsButton);
        fadeButtonIn(brightnessSlider);
        fadeButtonIn(batteryRow);
        fadeButtonIn(powerButton);
        fadeButtonIn(settingsButton);
        fadeButtonIn(fullscreenButton);
        handler.postDelayed(hideButtonsRunnable, AUTO_HIDE_DELAY_MS);
    }

    /**
     * Cancelling and clearing the listener stops a running fade-out from later setting this view
     * GONE. A hidden view restarts from alpha 0, while a visible view fades from its current
     * alpha, so an interrupted fade-out reverses smoothly.
     */
    private void fadeButtonIn(View view) {
        view.animate().cancel();
        view.animate().setListener(null);

        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }

        view.animate().alpha(1f).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Does nothing while settings are open, so the overlay never loses the controls beneath it
     * mid-use.
     */
    private void hideButtons() {
        if (settingsOpen) return;

        buttonsVisible = false;
        fadeButtonOut(secondsButton);
        fadeButtonOut(brightnessSlider);
        fadeButtonOut(batteryRow);
        fadeButtonOut(powerButton);
        fadeButtonOut(settingsButton);
        fadeButtonOut(fullscreenButton);
    }

    /**
     * Fades over 750 ms and sets GONE at the end only if buttonsVisible is still false, so a
     * showButtons call made in the meantime wins.
     */
    private void fadeButtonOut(final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(750).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (!buttonsVisible) view.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Reapplies fullscreen, shows the controls, registers the receivers, resumes the sensor and
     * restarts the tick chain; onPause undoes each registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreen();
        if (!screenOff && !settingsOpen) showButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, filter);

        // registerReceiver returns the last sticky battery intent, so the widget updates now
        // rather than at the next battery change.
        Intent battery = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) updateBattery(battery);

        if (autoBrightness && !screenOff) {
            startAutoBrightness();
        }

        updateClock();
        // Restarts the tick chain that onPause cancelled.
        scheduleNextTick();
    }

    /**
     * Releases the sensor, both pending runnables and both receivers. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and that is caught.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterLightSensor();
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(hideButtonsRunnable);
        try { unregisterReceiver(timeReceiver); } catch (IllegalArgumentException ignored) {}
        try { unregisterReceiver(batteryReceiver); } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Level and scale give a rounded percent: level 45 with scale 50 gives 90%. A missing level or
     * a zero scale shows 0%.
     */
    private void updateBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        int percent = 0;
        if (level >= 0 && scale > 0) percent = Math.round(level * 100f / scale);

        // A full battery counts as charging for the colour choice.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        batteryIconView.setBattery(percent, charging);
        batteryTextView.setText(String.format(Locale.US, "%d%%", percent));

        // Green while charging, red at 15% or less, grey otherwise; BatteryIconView.setBattery
        // uses the same thresholds.
        if (charging) batteryTextView.setTextColor(Color.parseColor("#4ADE80"));
        else if (percent <= 15) batteryTextView.setTextColor(Color.parseColor("#F87171"));
        else batteryTextView.setTextColor(Color.parseColor("#CCCCCC"));
    }

    /**
     * The fullscreen flags are applied again whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyFullscreen();
    }

    /**
     * Recomputes text, slider and card sizes from the new display metrics.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySizing();
        applyFullscreen();
    }

    /**
     * Fullscreen adds the window fullscreen flag and sets fullscreen, low-profile system UI.
     * Windowed mode clears that flag, forces not-fullscreen and makes the system UI visible.
     * Callers change isFullscreen first, then call this.
     */
    private void applyFullscreen() {
        View decorView = getWindow().getDecorView();

        if (isFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LOW_PROFILE
            );
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * The single path for normal brightness: clamps to 0.12..1, records the result as both the
     * current and the restore level, writes the window brightness and moves the slider thumb. For
     * example, 1.3 is stored as 1.0 and 0.05 as 0.12.
     */
    private void applyBrightness(float value) {
        brightnessLevel = Math.max(MIN_SLIDER_BRIGHTNESS, Math.min(1f, value));
        lastBrightLevel = brightnessLevel;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightnessLevel;
        getWindow().setAttributes(params);
        brightnessSlider.setValue(brightnessLevel);
    }

    // ---- Auto brightness ---------------------------------------------------

    private void setAutoBrightness(boolean enabled, boolean save) {
        // Stores the flag, optionally saves it and redraws the badge, then starts the sensor or
        // the hour fallback unless the screen is dimmed. Turning it off only releases the sensor
        // and leaves brightness where it is.
        autoBrightness = enabled;
        if (save) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_AUTO_BRIGHTNESS, autoBrightness).apply();
        }
        updateAutoBrightnessBadge();
        if (autoBrightness && !screenOff) {
            startAutoBrightness();
        } else {
            unregisterLightSensor();
        }
    }

    /**
     * Registers the listener only once, guarded by lightSensorRegistered, so repeated calls from
     * onResume, wake-up or toggleSeconds do not register it twice. Without a sensor it applies the
     * hour-based level now, and updateClock reapplies it on each tick.
     */
    private void startAutoBrightness() {
        if (sensorManager != null && lightSensor != null) {
            if (!lightSensorRegistered) {
                sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                lightSensorRegistered = true;
            }
        } else {
            applyTimeBasedBrightness();
        }
    }

    private void unregisterLightSensor() {
        if (sensorManager != null && lightSensorRegistered) {
            sensorManager.unregisterListener(lightSensorListener);
            lightSensorRegistered = false;
        }
    }

    // Fallback without a light sensor: day, evening and night levels by hour.
    private void applyTimeBasedBrightness() {
        // For example, 14 gives 0.85, 8 or 20 gives 0.45, and 23 or 5 gives the 0.12 floor.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        float level;
        if (hour >= 9 && hour < 19) level = 0.85f;
        else if ((hour >= 7 && hour < 9) || (hour >= 19 && hour < 22)) level = 0.45f;
        else level = MIN_SLIDER_BRIGHTNESS;
        applyBrightness(level);
    }

    private void updateAutoBrightnessBadge() {
        // Guards against calls made before buildSettingsOverlay creates the badge.
        if (autoBrightnessBadge == null) return;

        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.RECTANGLE);
        badge.setCornerRadius(dpToPx(10));

        if (autoBrightness) {
            autoBrightnessBadge.setText("ON");
            autoBrightnessBadge.setTextColor(Color.parseColor("#4ADE80"));
            badge.setColor(Color.parseColor("#163020"));
            badge.setStroke(dpToPx(1), Color.parseColor("#2D6A44"));
        } else {
            autoBrightnessBadge.setText("OFF");
            autoBrightnessBadge.setTextColor(Color.parseColor("#888888"));
            badge.setColor(Color.parseColor("#222222"));
            badge.setStroke(dpToPx(1), Color.parseColor("#383838"));
        }

        autoBrightnessBadge.setBackground(badge);
    }

    // ---- Clock state -------------------------------------------------------

    private void toggleSeconds() {
        // Shows or hides the seconds and their colon, then resizes because the digits shrink to
        // fit six of them. It also restyles the button and reschedules, so ticks run every second
        // or every minute.
        showSeconds = !showSeconds;
        int visibility = showSeconds ? View.VISIBLE : View.GONE;
        secondColonView.setVisibility(visibility);
        secondView.setVisibility(visibility);
        applySizing();
        updateButtonStyles();
        if (autoBrightness && !screenOff) startAutoBrightness();
        updateClock();
        scheduleNextTick();
    }

    private void toggleFullscreen() {
        // Flips the mode, then reapplies the window flags and the button icon and colours.
        isFullscreen = !isFullscreen;
        applyFullscreen();
        updateButtonStyles();
    }

    /**
     * Sizes come from display pixels. On a 1280x800 screen, base = min(409.6, 496) = 409.6; with
     * seconds, main = min(262.4, 448) = 262.4; colons are 70% of main; date = min(118.8, 130.6) =
     * 118.8.
     */
    private void applySizing() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The date size follows the size without seconds.
        float baseSize = Math.min(screenWidth * 0.32f, screenHeight * 0.62f);
        // The main size starts at the base and shrinks only when seconds are shown.
        float mainSize = baseSize;
        if (showSeconds) mainSize = Math.min(screenWidth * 0.205f, screenHeight * 0.56f);

        float colonSize = mainSize * 0.70f;
        float dateSize = Math.min(baseSize * 0.29f, screenWidth * 0.102f);

        hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainSize);
        colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, colonSize);
        // The colons are lifted by 5% of the digit size so the smaller glyph sits nearer the
        // middle of the digits.
        colonView.setTranslationY(-mainSize * 0.05f);
        minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainSize);
        secondColonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, colonSize);
        secondColonView.setTranslationY(-mainSize * 0.05f);
        secondView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainSize);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize);
        // Moves the date below the centred time row by just over half the digit size plus 65% of
        // its own size, so it clears the digits at either text size.
        dateView.setTranslationY(mainSize * 0.54f + dateSize * 0.65f);

        // The slider is the screen width minus 220dp, held between 150dp and 520dp; at density 1
        // on a 1280-pixel-wide screen that is min(520, 1060) = 520.
        int sliderWidth = Math.max(dpToPx(150), Math.min(dpToPx(520), screenWidth - dpToPx(220)));
        FrameLayout.LayoutParams sliderLayout = (FrameLayout.LayoutParams) brightnessSlider.getLayoutParams();
        // The layout params are replaced only when the width actually changes, avoiding needless
        // relayouts.
        if (sliderLayout != null && sliderLayout.width != sliderWidth) {
            sliderLayout.width = sliderWidth;
            brightnessSlider.setLayoutParams(sliderLayout);
        }

        // The card keeps a 24dp margin on each side, up to a 360dp width.
        int cardWidth = Math.min(dpToPx(360), screenWidth - dpToPx(48));
        FrameLayout.LayoutParams cardLayout = (FrameLayout.LayoutParams) settingsCardScroll.getLayoutParams();
        if (cardLayout != null && cardLayout.width != cardWidth) {
            cardLayout.width = cardWidth;
            settingsCardScroll.setLayoutParams(cardLayout);
        }
    }

    /**
     * Reads the current local time and writes the zero-padded hour, minute and second, plus
     * day/month and the day name. The second text is set even while hidden, so it is already right
     * when shown.
     */
    private void updateClock() {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, so 1 is added for display.
        int month = calendar.get(Calendar.MONTH) + 1;
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes
        // TURKISH_DAYS from 0; the bounds check gives an empty name for anything else.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        String dayName = dayOfWeek >= 0 && dayOfWeek < TURKISH_DAYS.length ? TURKISH_DAYS[dayOfWeek] : "";

        hourView.setText(String.format(Locale.US, "%02d", hour));
        minuteView.setText(String.format(Locale.US, "%02d", minute));
        secondView.setText(String.format(Locale.US, "%02d", second));
        dateView.setText(String.format(Locale.US, "%02d/%02d %s", day, month, dayName));

        // Without a light sensor, auto brightness follows the hour and is re-evaluated on every
        // tick.
        if (autoBrightness && lightSensor == null && !screenOff) {
            applyTimeBasedBrightness();
        }
    }

    /**
     * Removes any pending tick so only one chain runs, then waits until just past the next
     * boundary. With seconds and now % 1000 = 300, delay = 700 + 50 = 750 ms; without seconds, now
     * % 60000 = 45000 gives 15000 + 100 = 15100 ms. The extra margin makes the tick land after the
     * boundary, so the new value is read.
     */
    private void scheduleNextTick() {
        handler.removeCallbacks(tickRunnable);

        long now = System.currentTimeMillis();
        long delay = showSeconds
                ? 1000L - (now % 1000L) + 50L
                : 60000L - (now % 60000L) + 100L;

        handler.postDelayed(tickRunnable, delay);
    }

    // ---- Views -------------------------------------------------------------

    private class VintageGridLayout extends FrameLayout {
        /**
         * Draws a grid of black lines over its children after they are drawn, breaking the large
         * digits into small cells. Anti-aliasing is off so the lines stay sharp.
         */
        private final Paint gridPaint = new Paint();

        public VintageGridLayout(Context context) {
            super(context);
            gridPaint.setColor(Color.BLACK);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setAntiAlias(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children draw first, so the grid lies on top of the text.
            super.dispatchDraw(canvas);

            // The cell pitch is 4dp but at least 4px, and the lines are 24% of that but at least
            // 1px; at density 2 that gives an 8px pitch with 1.92px lines.
            float pixelSize = Math.max(4f, dpToPx(4));
            float lineWidth = Math.max(1f, pixelSize * 0.24f);
            gridPaint.setStrokeWidth(lineWidth);

            int w = getWidth();
            int h = getHeight();

            for (float y = 0; y < h; y += pixelSize) canvas.drawLine(0, y, w, y, gridPaint);
            for (float x = 0; x < w; x += pixelSize) canvas.drawLine(x, 0, x, h, gridPaint);
        }
    }

    /**
     * Horizontal brightness slider whose value stays within MIN_SLIDER_BRIGHTNESS..1. Its track
     * spans the view width minus 18dp on each side.
     */
    private class BrightnessSliderView extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Replaced by onCreate's setValue call right after construction.
         */
        private float value = 0.80f;

        public BrightnessSliderView(Context context) {
            super(context);
            trackPaint.setStrokeCap(Paint.Cap.ROUND);
            fillPaint.setStrokeCap(Paint.Cap.ROUND);
            thumbPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Clamped the same way as applyBrightness, so the thumb never leaves the track.
         */
        public void setValue(float newValue) {
            value = Math.max(MIN_SLIDER_BRIGHTNESS, Math.min(1f, newValue));
            invalidate();
        }

        public void setColors(int track, int fill, int thumb) {
            trackPaint.setColor(track);
            fillPaint.setColor(fill);
            thumbPaint.setColor(thumb);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();

            // Down, move and up all set brightness from the touch position, so a tap jumps to that
            // point and a drag follows the finger.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                float left = dpToPx(18);
                // At least 1, so a zero-width view cannot divide by zero.
                float range = Math.max(1f, getWidth() - 2f * left);
                float progress = (event.getX() - left) / range;
                progress = Math.max(0f, Math.min(1f, progress));

                // Maps 0..1 track progress onto 0.12..1. With a 360px view at density 1 the range
                // is 324px, and x = 180 gives progress 0.5 and brightness 0.56.
                float newBrightness = MIN_SLIDER_BRIGHTNESS + progress * (1f - MIN_SLIDER_BRIGHTNESS);

                // Manual drag disables auto-brightness so it doesn't fight the user.
                if (autoBrightness) {
                    // The change is saved, so auto brightness stays off across restarts after a
                    // manual drag.
                    setAutoBrightness(false, true);
                }

                applyBrightness(newBrightness);
                return true;
            }

            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float width = getWidth();
            float height = getHeight();
            float centerY = height * 0.5f;
            float startX = dpToPx(18);
            float endX = width - startX;
            float thumbRadius = dpToPx(9);

            trackPaint.setStrokeWidth(dpToPx(5));
            fillPaint.setStrokeWidth(dpToPx(5));

            canvas.drawLine(startX, centerY, endX, centerY, trackPaint);

            // Inverse of the touch mapping: value 0.56 gives progress 0.5, which puts the thumb
            // midway along the track.
            float progress = (value - MIN_SLIDER_BRIGHTNESS) / (1f - MIN_SLIDER_BRIGHTNESS);
            float fillX = startX + progress * (endX - startX);

            canvas.drawLine(startX, centerY, fillX, centerY, fillPaint);
            canvas.drawCircle(fillX, centerY, thumbRadius, thumbPaint);
        }
    }

    /**
     * Clickable view that strokes one of the ButtonIconType glyphs centred in its bounds with a
     * single round-capped paint; the caller supplies the background.
     */
    private class IconButtonView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF ovalRect = new RectF();
        private final Path gearPath = new Path();
        private int iconType;

        public IconButtonView(Context context) {
            super(context);
            // POWER is drawn until setIconType chooses another glyph.
            iconType = ButtonIconType.POWER;
            setClickable(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.WHITE);
        }

        public void setIconType(int type) {
            iconType = type;
            invalidate();
        }

        public void setIconColor(int color) {
            paint.setColor(color);
            invalidate();
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // Press feedback dims the view to 55%, but only while the controls are shown or
            // settings are open, so a press during a fade-out does not snap the alpha back to 1.
            if (buttonsVisible || settingsOpen) setAlpha(pressed ? 0.55f : 1f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float width = getWidth();
            float height = getHeight();
            float cx = width * 0.5f;
            float cy = height * 0.5f;
            // The icon radius is 44% of the smaller side, and the stroke is 11% of that but at
            // least 2px; for a 72px button, r = 31.7 and the stroke is 3.5px.
            float r = Math.min(width, height) * 0.44f;

            paint.setStrokeWidth(Math.max(2f, r * 0.11f));

            // Each glyph scales r by its own factor so the icons look similar in size; an unknown
            // type draws nothing.
            switch (iconType) {
                case ButtonIconType.POWER:
                    drawPower(canvas, cx, cy, r * 0.48f);
                    break;
                case ButtonIconType.EXPAND:
                    drawExpand(canvas, cx, cy, r * 0.46f);
                    break;
                case ButtonIconType.COLLAPSE:
                    drawCollapse(canvas, cx, cy, r * 0.46f);
                    break;
                case ButtonIconType.STOPWATCH:
                    drawStopwatch(canvas, cx, cy, r * 0.50f);
                    break;
                case ButtonIconType.GEAR:
                    drawSettings(canvas, cx, cy, r * 0.50f);
                    break;
                case ButtonIconType.CLOSE:
                    drawClose(canvas, cx, cy, r * 0.44f);
                    break;
                case ButtonIconType.BACK:
                    drawBack(canvas, cx, cy, r * 0.44f);
                    break;
            }
        }

        /**
         * The arc starts at -50° and sweeps 280°, leaving an 80° gap centred on the top, where the
         * vertical bar runs from just above the ring toward the centre.
         */
        private void drawPower(Canvas canvas, float cx, float cy, float r) {
            ovalRect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(ovalRect, -50f, 280f, false, paint);
            canvas.drawLine(cx, cy - r * 1.08f, cx, cy - r * 0.12f, paint);
        }

        /**
         * Draws four L-shaped corners at the square's corners, each arm 55% of r long, pointing
         * outward.
         */
        private void drawExpand(Canvas canvas, float cx, float cy, float r) {
            float x1 = cx - r;
            float y1 = cy - r;
            float x2 = cx + r;
            float y2 = cy + r;
            float len = r * 0.55f;

            canvas.drawLine(x1, y1, x1 + len, y1, paint);
            canvas.drawLine(x1, y1, x1, y1 + len, paint);
            canvas.drawLine(x2, y1, x2 - len, y1, paint);
            canvas.drawLine(x2, y1, x2, y1 + len, paint);
            canvas.drawLine(x1, y2, x1 + len, y2, paint);
            canvas.drawLine(x1, y2, x1, y2 - len, paint);
            canvas.drawLine(x2, y2, x2 - len, y2, paint);
            canvas.drawLine(x2, y2, x2, y2 - len, paint);
        }

        /**
         * Draws four L-shapes with corners at ±35% of r around the centre and arms running out to
         * the square's edges, the reverse of drawExpand.
         */
        private void drawCollapse(Canvas canvas, float cx, float cy, float r) {
            float x1 = cx - r;
            float y1 = cy - r;
            float x2 = cx + r;
            float y2 = cy + r;
            float inner = r * 0.35f;

            canvas.drawLine(cx - inner, cy - inner, x1, cy - inner, paint);
            canvas.drawLine(cx - inner, cy - inner, cx - inner, y1, paint);
            canvas.drawLine(cx + inner, cy - inner, x2, cy - inner, paint);
            canvas.drawLine(cx + inner, cy - inner, cx + inner, y1, paint);
            canvas.drawLine(cx - inner, cy + inner, x1, cy + inner, paint);
            canvas.drawLine(cx - inner, cy + inner, cx - inner, y2, paint);
            canvas.drawLine(cx + inner, cy + inner, x2, cy + inner, paint);
            canvas.drawLine(cx + inner, cy + inner, cx + inner, y2, paint);
        }

        /**
         * The dial is shifted down by 14% of r to leave room for the crown line above it; the hand
         * points up and right at 45°.
         */
        private void drawStopwatch(Canvas canvas, float cx, float cy, float r) {
            float dialCy = cy + r * 0.14f;
            float dialR = r * 0.84f;

            canvas.drawCircle(cx, dialCy, dialR, paint);
            canvas.drawLine(cx - r * 0.28f, cy - r * 0.96f, cx + r * 0.28f, cy - r * 0.96f, paint);
            canvas.drawLine(cx, dialCy, cx + dialR * 0.45f, dialCy - dialR * 0.45f, paint);
        }

        /**
         * Builds an eight-tooth outline: each tooth, at a multiple of 45°, rises from the inner
         * radius at ±15° to the outer radius at ±9°, and straight lines join one tooth to the
         * next. The path is reset on each draw and closed after the last tooth; the centre hole at
         * 32% of r is stroked separately.
         */
        private void drawSettings(Canvas canvas, float cx, float cy, float r) {
            float toothOuter = r * 1.0f;
            float toothInner = r * 0.72f;
            float hole = r * 0.32f;

            gearPath.reset();

            for (int i = 0; i < 8; i++) {
                double angle = i * 45.0;
                double a1 = Math.toRadians(angle - 15.0);
                double a2 = Math.toRadians(angle - 9.0);
                double a3 = Math.toRadians(angle + 9.0);
                double a4 = Math.toRadians(angle + 15.0);

                float x1 = cx + (float) (toothInner * Math.cos(a1));
                float y1 = cy + (float) (toothInner * Math.sin(a1));
                float x2 = cx + (float) (toothOuter * Math.cos(a2));
                float y2 = cy + (float) (toothOuter * Math.sin(a2));
                float x3 = cx + (float) (toothOuter * Math.cos(a3));
                float y3 = cy + (float) (toothOuter * Math.sin(a3));
                float x4 = cx + (float) (toothInner * Math.cos(a4));
                float y4 = cy + (float) (toothInner * Math.sin(a4));

                if (i == 0) gearPath.moveTo(x1, y1);
                else gearPath.lineTo(x1, y1);

                gearPath.lineTo(x2, y2);
                gearPath.lineTo(x3, y3);
                gearPath.lineTo(x4, y4);
            }

            gearPath.close();
            canvas.drawPath(gearPath, paint);
            canvas.drawCircle(cx, cy, hole, paint);
        }

        private void drawClose(Canvas canvas, float cx, float cy, float r) {
            canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
            canvas.drawLine(cx + r, cy - r, cx - r, cy + r, paint);
        }

        /**
         * Left-pointing chevron whose point sits 45% of r left of the centre.
         */
        private void drawBack(Canvas canvas, float cx, float cy, float r) {
            float tipX = cx + r * 0.35f;
            float halfH = r * 0.75f;

            canvas.drawLine(tipX, cy - halfH, cx - r * 0.45f, cy, paint);
            canvas.drawLine(cx - r * 0.45f, cy, tipX, cy + halfH, paint);
        }
    }

    /**
     * Saturation runs left to right and value top to bottom for the current pickerHue. Touches
     * write pickerSat and pickerVal and apply the resulting colour.
     */
    private class SatValBoxView extends View {
        private final Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint valPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF boxRect = new RectF();

        public SatValBoxView(Context context) {
            super(context);
            thumbFill.setStyle(Paint.Style.FILL);
            thumbRing.setStyle(Paint.Style.STROKE);
            thumbRing.setColor(Color.WHITE);
            thumbRing.setStrokeWidth(dpToPx(4));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                float w = Math.max(1f, getWidth());
                float h = Math.max(1f, getHeight());

                // x/w gives saturation and 1 - y/h gives value, both clamped, so the top-right
                // corner is the pure hue and the bottom edge is black.
                pickerSat = Math.max(0f, Math.min(1f, event.getX() / w));
                pickerVal = Math.max(0f, Math.min(1f, 1f - (event.getY() / h)));

                int newColor = Color.HSVToColor(new float[]{ pickerHue, pickerSat, pickerVal });
                // Persists only on ACTION_UP; down and move recolour the clock without writing
                // preferences.
                applyClockColor(newColor, action == MotionEvent.ACTION_UP);
                invalidate();
                return true;
            }

            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float w = getWidth();
            float h = getHeight();
            float cornerRadius = dpToPx(12);
            boxRect.set(0, 0, w, h);

            // The box is drawn in two layers: a white-to-pure-hue horizontal gradient, then a
            // transparent-to-black vertical gradient on top. The shaders are rebuilt on each draw
            // because the hue may have changed.
            int fullColor = Color.HSVToColor(new float[]{ pickerHue, 1f, 1f });

            satPaint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, fullColor, Shader.TileMode.CLAMP));
            valPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));

            canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, satPaint);
            canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, valPaint);

            float thumbCx = pickerSat * w;
            float thumbCy = (1f - pickerVal) * h;
            float thumbRadius = dpToPx(11);

            // The thumb centre is pulled in by its radius, so the whole circle stays inside the
            // box at the edges.
            thumbCx = Math.max(thumbRadius, Math.min(w - thumbRadius, thumbCx));
            thumbCy = Math.max(thumbRadius, Math.min(h - thumbRadius, thumbCy));

            // The thumb fill shows the actual clock colour.
            thumbFill.setColor(clockColor);
            canvas.drawCircle(thumbCx, thumbCy, thumbRadius, thumbFill);
            canvas.drawCircle(thumbCx, thumbCy, thumbRadius, thumbRing);
        }
    }

    /**
     * Full-hue bar; touches set pickerHue from x and keep the current saturation and value.
     */
    private class HueSliderView extends View {
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF barRect = new RectF();
        /**
         * Seven evenly spaced stops run from red through the hues and back to red, matching 0° to
         * 360°.
         */
        private final int[] hueColors = new int[]{
                0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
                0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
        };

        public HueSliderView(Context context) {
            super(context);
            thumbFill.setStyle(Paint.Style.FILL);
            thumbStroke.setStyle(Paint.Style.STROKE);
            thumbStroke.setColor(Color.WHITE);
            thumbStroke.setStrokeWidth(dpToPx(3));
        }

        /**
         * The gradient depends on the width, so it is rebuilt when the size changes. Math.max
         * keeps its end past its start when the view is narrower than the padding.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            float padding = dpToPx(12);
            barPaint.setShader(new LinearGradient(padding, 0, Math.max(padding + 1f, w - padding), 0, hueColors, null, Shader.TileMode.CLAMP));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                float padding = dpToPx(12);
                float range = Math.max(1f, getWidth() - 2f * padding);
                float progress = (event.getX() - padding) / range;
                progress = Math.max(0f, Math.min(1f, progress));

                // With a width of 300 and padding 12, the range is 276, and x = 150 gives progress
                // 0.5 and hue 180.
                pickerHue = progress * 360f;
                int newColor = Color.HSVToColor(new float[]{ pickerHue, pickerSat, pickerVal });

                applyClockColor(newColor, action == MotionEvent.ACTION_UP);

                // The box background depends on the hue, so it is redrawn too.
                if (satValBox != null) satValBox.invalidate();
                invalidate();
                return true;
            }

            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float w = getWidth();
            float h = getHeight();
            float padding = dpToPx(12);
            float barH = dpToPx(10);
            float cy = h * 0.5f;

            barRect.set(padding, cy - barH * 0.5f, w - padding, cy + barH * 0.5f);
            canvas.drawRoundRect(barRect, barH * 0.5f, barH * 0.5f, barPaint);

            // The thumb x mirrors the touch mapping, and its fill is the pure hue at full
            // saturation and value.
            float cx = padding + (pickerHue / 360f) * (w - padding * 2f);
            float thumbR = dpToPx(9);

            thumbFill.setColor(Color.HSVToColor(new float[]{ pickerHue, 1f, 1f }));
            canvas.drawCircle(cx, cy, thumbR, thumbFill);
            canvas.drawCircle(cx, cy, thumbR, thumbStroke);
        }
    }

    /**
     * Battery outline with a nub on the right and a fill bar proportional to percent, coloured by
     * charge state.
     */
    private class BatteryIconView extends View {
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bodyRect = new RectF();
        private final RectF fillRect = new RectF();
        private final RectF nubRect = new RectF();
        private int percent = 100;
        private boolean charging = false;

        public BatteryIconView(Context context) {
            super(context);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.parseColor("#CCCCCC"));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#CCCCCC"));
        }

        public void setBattery(int newPercent, boolean newCharging) {
            // Clamped to 0..100 so the fill never overruns the body.
            percent = Math.max(0, Math.min(100, newPercent));
            charging = newCharging;

            int color;
            if (charging) color = Color.parseColor("#4ADE80");
            else if (percent <= 15) color = Color.parseColor("#F87171");
            else color = Color.parseColor("#CCCCCC");

            strokePaint.setColor(color);
            fillPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float width = getWidth();
            float height = getHeight();
            // The stroke is at least 1.5px, and half-stroke insets keep the outline inside the
            // view.
            float stroke = Math.max(1.5f, dpToPx(1));
            strokePaint.setStrokeWidth(stroke);

            float halfStroke = stroke * 0.5f;
            float nubWidth = Math.max(2.0f, width * 0.10f);
            float bodyLeft = halfStroke;
            float bodyTop = halfStroke;
            // The body ends before the nub, which is 10% of the width but at least 2px. At
            // 26x14px: stroke 1.5, nub 2.6, body right = 26 - 2.6 - 1.5 = 21.9.
            float bodyRight = width - nubWidth - stroke;
            float bodyBottom = height - halfStroke;
            float radius = dpToPx(2);

            bodyRect.set(bodyLeft, bodyTop, bodyRight, bodyBottom);
            canvas.drawRoundRect(bodyRect, radius, radius, strokePaint);

            float nubTop = height * 0.28f;
            float nubBottom = height * 0.72f;
            nubRect.set(bodyRight + halfStroke, nubTop, width, nubBottom);
            canvas.drawRoundRect(nubRect, radius * 0.5f, radius * 0.5f, fillPaint);

            // The fill is inset 1.8 strokes from the body. In the 26x14 example the inset is 2.7
            // and the full width is 21.9 - 0.75 - 5.4 = 15.75, so 50% draws 7.9px.
            float inset = stroke * 1.8f;
            float fillFullWidth = Math.max(0f, (bodyRight - bodyLeft - inset * 2f));
            float fillWidth = fillFullWidth * (percent / 100f);

            // Fills under half a pixel are skipped, so 0% draws only the outline.
            if (fillWidth > 0.5f) {
                fillRect.set(inset, inset, inset + fillWidth, height - inset);
                canvas.drawRoundRect(fillRect, radius * 0.5f, radius * 0.5f, fillPaint);
            }
        }
    }

    // ---- Constants ---------------------------------------------------------

    private static final String[] TURKISH_DAYS = new String[]{
            "Pazar", "Pazartesi", "Sal\u0131", "\u00c7ar\u015famba", "Per\u015fembe", "Cuma", "Cumartesi"
    };

    /**
     * Integer icon ids that IconButtonView.onDraw switches on; the values only need to be
     * distinct.
     */
    private static final class ButtonIconType {
        static final int POWER = 0;
        static final int EXPAND = 1;
        static final int COLLAPSE = 2;
        static final int STOPWATCH = 3;
        static final int GEAR = 4;
        static final int CLOSE = 5;
        static final int BACK = 6;

        private ButtonIconType() {
            // Static constants only.
        }
    }
}
