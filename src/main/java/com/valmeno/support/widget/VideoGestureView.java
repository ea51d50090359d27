/*
 * Overlays a video view and watches every touch in dispatchTouchEvent before passing it on to the
 * children. A vertical drag on the left third changes this window's brightness and one on the
 * right third the music-stream volume, a horizontal drag builds a seek offset that
 * ControllerCallback.onSeek receives on release, and a tap shows a round speed button that opens a
 * choice dialog. gestureMode carries each touch from DOWN to UP: 0 undecided, 1 ignored, 2
 * brightness, 3 volume, 4 seek. The context must be an Activity, and a callback with positive
 * duration must be set before speed or seek gestures can be enabled.
 */
package com.valmeno.support.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.valmeno.support.dialog.DialogBuilder;

import app.ui.DimenRes;
import app.ui.PaletteRes;
import app.ui.animation.ViewAnimations;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

import lib.ui.view.ViewUtils;

public class VideoGestureView extends FrameLayout {
    /**
     * Speed choices in dialog order, fastest first; each label is the float's text plus x, such as
     * 1.5x, and the current rate is matched to these values by exact equality.
     */
    public static final float SPEEDS[] = {5.0f, 3.0f, 2.0f, 1.5f, 1.25f, 1.0f, 0.75f, 0.50f};
    /**
     * Position at ACTION_DOWN; brightness, volume and seek all use the total distance from this
     * point.
     */
    private int touchDownX, touchDownY;
    /**
     * Position at the previous event, used for the per-event step that decides the direction of
     * the gesture.
     */
    private int lastX, lastY;
    /**
     * Stream level when a vertical gesture starts; adjustVolume adds the drag fraction to
     * startVolume / maxVolume.
     */
    private int startVolume;
    private int maxVolume;
    private int gestureMode = 0;
    /**
     * Pixels a single step must exceed before a direction is chosen.
     */
    private int touchSlop;
    /**
     * Window brightness, from 0 to 1, when a vertical gesture starts.
     */
    private float startBrightness = 0.0f;
    private final TextView hintView;
    private final TextView rateView;
    /**
     * These flags can be true only while seekable is true, and setControllerCallback sets seekable
     * only for a callback whose duration is above 0.
     */
    private boolean progressGestureEnabled;
    private boolean rateEnabled;
    private boolean seekable;
    private float duration;
    /**
     * Offset built by adjustSeek in mode 4 and sent by commitSeek, which resets it to 0.
     */
    private int seekOffset;
    private float rate;
    private final AudioManager audioManager;
    private final ContentResolver contentResolver;
    private ControllerCallback controllerCallback;

    /**
     * Fades the speed button out. showRateView and the dialog's dismiss listener post it with a
     * delay, and it is removed before each new post, so only the latest delay counts.
     */
    private final Runnable hideRateRunnable = new Runnable() {
        @Override
        public void run() {
            if (rateView != null && rateView.isShown()) {
                ViewAnimations.hide(rateView, 1);
            }
        }
    };

    public VideoGestureView(Context context) {
        this(context, null);
    }

    public VideoGestureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoGestureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
//**************hint view start*************
        hintView = new TextView(context);
        // 16 dp base unit: the hint box is 7 units wide (112 dp), and the speed circle is 3 units
        // square (48 dp) with one unit of margin on each side.
        int padding = UiUtils.dpToPx(context, 16);
        hintView.setPadding(padding, padding, padding, padding);
        hintView.setCompoundDrawablePadding(padding / 4);
        hintView.setTextColor(Color.WHITE);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        hintView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(padding * 7, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ViewUtils.setBackground(hintView, createRoundedBackground(Color.argb(188, 0, 0, 0)));
        hintView.setLayoutParams(params);
        hintView.setGravity(Gravity.CENTER);
        hintView.setVisibility(VideoGestureView.GONE);
        // Index 0 puts each overlay at the start of the drawing order, so children added after
        // construction draw above it.
        addView(hintView, 0);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        contentResolver = context.getContentResolver();
        // Sets the window override to the current system level, so the first brightness gesture
        // starts from what the screen already shows.
        setWindowBrightness(getSystemBrightnessPercent());
        touchSlop = 12;
//**************hint view end***************

//**************rate view start*************
        rateView = new TextView(context);
        rateView.setPadding(0, padding / 2, 0, padding / 2);
        rateView.setTextColor(Color.WHITE);
        rateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        params = new FrameLayout.LayoutParams(padding * 3, padding * 3);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        params.leftMargin = params.rightMargin = padding;
        ViewUtils.setBackground(rateView, createCircleBackground(Color.argb(128, 0, 0, 0)));
        rateView.setLayoutParams(params);
        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending fade is cancelled so the button stays while the dialog is open; on
                // dismiss, a 1.5 s fade is scheduled instead.
                rateView.removeCallbacks(hideRateRunnable);
                // show popup window for choose playing speed
                String[] speeds = new String[SPEEDS.length];
                // Stays -1, so no row is checked, when rate is not one of SPEEDS.
                int checkedItem = -1;
                for (int index = 0; index < speeds.length; index++) {
                    speeds[index] = SPEEDS[index] + "x";
                    if (SPEEDS[index] == rate) {
                        checkedItem = index;
                    }
                }
                DialogBuilder dialogBuilder = DialogBuilder.create(v.getContext());
                dialogBuilder.setWidth(UiUtils.dpToPx(v.getContext(), 78));
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        rateView.postDelayed(hideRateRunnable, 1500);
                    }
                });
                dialogBuilder.setSingleChoiceItemsAdapter(speeds, checkedItem, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Without a callback a choice changes nothing, neither the rate nor the
                        // label.
                        if (controllerCallback != null) {
                            rate = SPEEDS[position];
                            controllerCallback.onRateChanged(rate);
                            rateView.setText(rate + "x");
                        }
                    }
                });
                dialogBuilder.showAnchored(v);
            }
        });
        rateView.setGravity(Gravity.CENTER);
        rateView.setVisibility(VideoGestureView.GONE);
        rateView.setText("1x");
        addView(rateView, 0);
//**************rate view end***************
    }

    /**
     * The callback must be non-null. Mode 4 is only entered while progressGestureEnabled is set,
     * which requires a callback and is cleared with it.
     */
    private void commitSeek() {
        controllerCallback.onSeek(seekOffset);
        seekOffset = 0;
    }

    /**
     * Acts only when speed control is on and this view is shown; a call before the delay runs out
     * restarts the countdown.
     */
    private void showRateView(long hideMillis) {
        if (rateEnabled && rateView != null && isShown()) {
            rateView.removeCallbacks(hideRateRunnable);
            ViewAnimations.show(rateView, 1);
            rateView.postDelayed(hideRateRunnable, hideMillis);
        }
    }

    private Drawable createRoundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // One radius for all corners; the array holds an x and a y radius for each of the four
        // corners.
        int cornerRadius = ChoiceUtils.resolveDimension(getContext(), DimenRes.cornerRadius);
        drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius});
        drawable.setColor(color);
        return drawable;
    }

    private Drawable createCircleBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    @SuppressLint("SetTextI18n")
    private void adjustBrightness(float delta) {
        float brightness = this.startBrightness + delta;
        if (brightness > 1f) {
            brightness = 1f;
        }
        if (brightness < 0.01f) {
            brightness = 0.01f;
        }
        setWindowBrightness(brightness);
        int percent = (int) (brightness * 100);
        hintView.setText(percent + "%");
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void adjustSeek(float delta) {
        int playDuration = (int) (delta * Math.min(duration, 300));
        seekOffset = playDuration;
        String sign = playDuration >= 0 ? "+" : "-";
        int min = Math.abs(playDuration / 60);
        int sec = Math.abs(seekOffset % 60);
        hintView.setText(String.format("%s%02d:%02d", sign, min, sec));
    }

    @SuppressLint("SetTextI18n")
    private void adjustVolume(float delta) {
        float volume = startVolume / (float) maxVolume + delta;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }
        int level = (int) (maxVolume * volume);
        int percent = (int) (volume * 100);
        hintView.setText(percent + "%");
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
    }

    /**
     * resId 0 clears the icon, so seek mode shows text only; any other resId gets a 24 dp square
     * icon on the start side. In both cases the hint is then shown.
     */
    private void setHintDrawable(@DrawableRes int resId) {
        Drawable drawable = null;
        if (resId != 0) {
            int size = UiUtils.dpToPx(hintView.getContext(), 24);
            drawable = ContextCompat.getDrawable(hintView.getContext(), resId);
            if (drawable != null) {
                drawable.setBounds(0, 0, size, size);
            }
        }
        TextViewCompat.setCompoundDrawablesRelative(hintView, drawable, null, null, null);
        ViewAnimations.show(hintView, 1);
    }

    /**
     * Changes only this Activity window's override, not the system setting; the cast throws if the
     * context is not an Activity.
     */
    private void setWindowBrightness(float brightness) {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ending an active gesture, or its cancel, hides the hint, and only seek commits.
                // A touch that is lifted without choosing a mode (mode 0) counts as a tap and
                // shows the rate button for 3 s.
                if (gestureMode == 3 || gestureMode == 2 || gestureMode == 4) {
                    // Only seek is committed on release or cancel; brightness and volume were
                    // already applied while moving.
                    ViewAnimations.hide(hintView, 1);
                    if (gestureMode == 4) {
                        commitSeek();
                    }
                    gestureMode = 0;
                } else {
                    if (rateEnabled) {
                        if (gestureMode == 0 && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            showRateView(3000);
                        }
                    }
                }
                gestureMode = 0;

                break;
            }
            case MotionEvent.ACTION_DOWN: {
                touchDownX = (int) ev.getX();
                touchDownY = (int) ev.getY();
                // Bands where no gesture starts: 48 dp at the top, 72 dp at the bottom, 24 dp on
                // the left and 48 dp on the right. A touch that starts in one of them keeps mode 1
                // until the next ACTION_DOWN.
                int padding = UiUtils.dpToPx(getContext(), 48);
                int bottomPadding = padding * 3 / 2;
                if (touchDownY < padding || touchDownY > getHeight() - bottomPadding) {
                    // y < padding or y > getHeight() - bottomPadding
                    gestureMode = 1;
                }
                else if (touchDownX < padding / 2 || touchDownX > getWidth() - padding) {
                    // x < padding / 2 || x > getWidth() - padding
                    gestureMode = 1;
                } else {
                    // Only an inner touch starts step tracking; mode 0 waits for a move before a
                    // direction is picked.
                    lastX = touchDownX;
                    lastY = touchDownY;
                    gestureMode = 0;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // An ignored touch skips all tracking until the next ACTION_DOWN.
                if (gestureMode == 1) {
                    return super.dispatchTouchEvent(ev);
                }
                // Step since the previous event; it picks the direction, while the adjustments
                // below use totals measured from the touch-down point.
                int x = (int) ev.getX() - lastX;
                int y = (int) ev.getY() - lastY;
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                if (gestureMode == 0) {
                    // The direction is decided on the first step longer than touchSlop on either
                    // axis: steeper than 1.4:1 counts as vertical, flatter than 1:3 as horizontal,
                    // and anything between ignores the rest of the touch.
                    if (Math.abs(x) > touchSlop || Math.abs(y) > touchSlop) {
                        // α = arctan(5/7)
                        if (Math.abs(y) > Math.abs(x) * 1.4) {
                            // only the left or right third of the width adjusts brightness or volume
                            if (touchDownX < getWidth() / 3 || touchDownX > getWidth() * 2 / 3) {
                                // Start values are captured once, when the mode is chosen, and
                                // each later step is applied relative to them.
                                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                startBrightness = getWindowBrightness();
                                boolean left = touchDownX < getWidth() / 3;
                                gestureMode = left ? 2 : 3;
                                setHintDrawable(left ? PaletteRes.icBrightness : PaletteRes.icVolume);
                            }
                        }
                        else if (Math.abs(x) > Math.abs(y) * 3) {
                            // With seeking off, a horizontal step leaves mode 0 and the next step
                            // is tested again; a vertical step in the middle third does the same.
                            if (progressGestureEnabled) {
                                gestureMode = 4;
                                setHintDrawable(0);
                            }
                        }
                        else {
                            gestureMode = 1;
                        }
                    }
                }
                // This also runs on the step that picks the mode, so the value appears together
                // with the icon. In the vertical modes the factor 2 makes half the view height
                // cover the full range: on a 1000 px view, moving up 250 px adds 0.5.
                if (gestureMode == 3 || gestureMode == 2 || gestureMode == 4) {
                    if (gestureMode == 4) {
                        adjustSeek((lastX - touchDownX) / (float) getWidth());
                    } else {
                        // moving up gives a positive delta, as y grows downwards
                        float percent = (touchDownY - lastY) * 2 / (float) getHeight();
                        if (gestureMode == 2) {
                            adjustBrightness(percent);
                        } else {
                            adjustVolume(percent);
                        }
                    }
                }
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getMaximumScreenBrightness() {
        try {
            // Looks up the framework integer resource by name; if the name does not exist,
            // getIdentifier returns 0 and getInteger throws, so the catch falls back to 255.
            return getResources().getInteger(getResources().getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android"));
        } catch (Exception e) {
            // fall back to the default maximum
        }
        return 255;
    }

    public int getMinimumScreenBrightnessSetting() {
        try {
            // Same lookup for the minimum, falling back to 0.
            return getResources().getInteger(getResources().getIdentifier("config_screenBrightnessSettingMinimum", "integer", "android"));
        } catch (Exception e) {
            // fall back to the default minimum
        }
        return 0;
    }

    public float getSystemBrightnessPercent() {
        // The setting, or 10 when it is unset, is mapped linearly between the minimum and the
        // maximum: min 0, max 255 and value 128 give about 0.50.
        int lightValue = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 10);
        int maxScreenBrightness = getMaximumScreenBrightness();
        int minScreenBrightness = getMinimumScreenBrightnessSetting();
        return (float) (lightValue - minScreenBrightness) / (float) (maxScreenBrightness - minScreenBrightness);
    }

    public float getWindowBrightness() {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // After onDetachedFromWindow this is BRIGHTNESS_OVERRIDE_NONE (negative), so the window
        // follows the system level, which is returned instead.
        return params.screenBrightness < 0 ? getSystemBrightnessPercent() : params.screenBrightness;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the override hands brightness back to the system when the view leaves the
        // window.
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        super.onDetachedFromWindow();
    }

    public void setControllerCallback(ControllerCallback controllerCallback) {
        // Duration and rate are read only here, so later changes on the callback's side show up
        // only after it is set again.
        this.controllerCallback = controllerCallback;
        if (controllerCallback != null) {
            duration = controllerCallback.getDuration();
            rate = controllerCallback.getRate();
            rateView.setText(rate + "x");
        }
        // Recomputes seekable; this can switch progress gestures off but never on, and rateEnabled
        // is not recomputed here.
        this.seekable = controllerCallback != null && duration > 0;
        this.progressGestureEnabled = this.progressGestureEnabled && seekable;
    }

    public void setProgressGestureEnabled(boolean progressGestureEnabled) {
        // Stays false while no seekable callback is set, so an earlier call has no effect.
        this.progressGestureEnabled = seekable && progressGestureEnabled;
    }

    public void setRateEnabled(boolean rateEnabled) {
        // Enabling shows the button for 3 s; disabling hides it at once.
        this.rateEnabled = seekable && rateEnabled;
        if (this.rateEnabled) {
            showRateView(3000);
        } else {
            rateView.setVisibility(GONE);
        }
    }

    /**
     * The duration is capped at 300 to scale seeks, offsets are shown as minutes and seconds, and
     * the rate is shown as the button label.
     */
    public interface ControllerCallback {
        float getDuration();

        void onSeek(int offset);

        float getRate();

        void onRateChanged(float rate);
    }
}
