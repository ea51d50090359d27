/*
 * Starts Shell through Robolectric with and without a WebView package reported: with one, the
 * browser fragment is visible; with none, there is no browser fragment and the message view shows
 * the webview_error string.
 */
package com.pelvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.pelvevan.vrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void startShowsTheBrowser() {
        // The test expects an empty PackageInfo to be enough for the shadow to report a WebView
        // package.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(shell.getBrowserFragment().isVisible());
    }

    @Test
    public void startWithoutWebViewOffersToInstallIt() {
        // Null makes the shadow report no WebView package at all.
        ShadowWebView.setCurrentWebViewPackage(null);
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shell.getBrowserFragment());
        TextView message = shell.findViewById(R.id.message);
        assertEquals(shell.getString(R.string.webview_error), message.getText().toString());
    }
}
