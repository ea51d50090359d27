package com.pelvevan.search;

import android.webkit.WebView;

import com.valmeno.support.widget.VideoGestureView;

/**
 * Seeks and changes the speed of the video that a page shows in full screen, through JavaScript
 * on the page; the gestures of VideoGestureView drive it.
 */
class PageVideoController implements VideoGestureView.ControllerCallback {
    // The full-screen element when it is a video, else the first video in it or in the page.
    private static final String VIDEO = "var f=document.fullscreenElement,v=f&&f.tagName=='VIDEO'?f:"
            + "(f&&f.querySelector('video'))||document.querySelector('video');";

    private final WebView page;
    private final float duration;
    private final float rate;

    private PageVideoController(WebView page, float duration, float rate) {
        this.page = page;
        this.duration = duration;
        this.rate = rate;
    }

    /**
     * Reads the video's length and speed, then hands the gestures their controller; without a
     * video they keep only brightness and volume.
     */
    static void bind(WebView page, VideoGestureView gestures) {
        page.evaluateJavascript("(function(){" + VIDEO + "return v?v.duration+','+v.playbackRate:''})()", value -> {
            String[] parts = value == null ? new String[0] : value.replace("\"", "").split(",");
            if (parts.length == 2) {
                gestures.setControllerCallback(new PageVideoController(page, Float.parseFloat(parts[0]), Float.parseFloat(parts[1])));
                gestures.setProgressGestureEnabled(true);
                gestures.setRateEnabled(true);
            }
        });
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public void onSeek(int offset) {
        run("v.currentTime+=" + offset);
    }

    @Override
    public float getRate() {
        return rate;
    }

    @Override
    public void onRateChanged(float rate) {
        run("v.playbackRate=" + rate);
    }

    private void run(String action) {
        page.evaluateJavascript("(function(){" + VIDEO + "if(v)" + action + "})()", null);
    }
}
