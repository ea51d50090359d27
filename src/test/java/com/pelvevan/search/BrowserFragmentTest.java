/*
 * End-to-end checks of the browser screen that Screens.start opens with a view intent for one URL.
 * They cover loading and back handling, an address typed into the search screen, the ad blocker's
 * filtering of requests and new windows, restoring tabs in a fresh Shell, and the file chooser
 * round trip. RxJava's io scheduler is replaced by trampoline before the start, so background work
 * runs on the calling thread and each assertion sees its result. The plugin hooks are reset after
 * every test so the swap does not carry into other classes.
 */
package com.pelvevan.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevan.BrowserApp;
import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;


import app.adblock.AdBlocker;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {
    private Shell shell;

    @Before
    public void startWithViewIntent() {
        // The handler is installed before Screens.start so that io work done during startup
        // already runs inline.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Screens.start("http://example.com/a");
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void viewIntentLoadsInATabAndBackGoesBackBeforeLeaving() {
        WebView view = Screens.webView(shell);
        assertEquals("http://example.com/a", shadowOf(view).getLastLoadedUrl());

        // While the shadow reports history, back goes back in the page once and the activity stays
        // open; once it cannot go back, the same press finishes Shell.
        shadowOf(view).setCanGoBack(true);
        shell.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(shell.isFinishing());

        shadowOf(view).setCanGoBack(false);
        shell.onBackPressed();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void addressTypedInTheSearchScreenLoads() {
        shell.findViewById(R.id.browser_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shell.findViewById(R.id.at)).setText("example.org/x");
        shell.findViewById(R.id.bk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.org/x", shadowOf(Screens.webView(shell)).getLastLoadedUrl());
    }

    @Test
    public void requestThatAFilterBlocksGetsTheEmptyResponse() {
        BrowserApp.getAppComponent().getAdBlocker().addCustomRule("||ads.example.com^");
        WebView view = Screens.webView(shell);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client is told that a page started before it is asked about requests, as happens
        // during a real load.
        client.onPageStarted(view, "http://example.com/a", null);
        // The custom rule ||ads.example.com^ matches the ads host, so that request gets the shared
        // EMPTY_RESPONSE instance; the example.com request returns null, which lets WebView fetch
        // it normally.
        assertSame(AdBlocker.EMPTY_RESPONSE, client.shouldInterceptRequest(view, Screens.request("https://ads.example.com/banner.js")));
        assertNull(client.shouldInterceptRequest(view, Screens.request("https://example.com/app.js")));
    }

    @Test
    public void tabsAreRestoredOnTheNextStart() {
        // Pausing and stopping the running activity gives it the chance to save its tabs; a new
        // Shell started with a plain MAIN intent carries no URL, yet must show the page the first
        // one had open.
        Screens.controller().pause().stop();
        Shell next = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("http://example.com/a", Screens.webView(next).getUrl());
    }

    @Test
    public void aPageFileInputOpensThePickerAndHearsThePickedFileOrNull() {
        WebView view = Screens.webView(shell);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return pick; }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        List<Uri[]> heard = new ArrayList<>();
        Uri file = Uri.parse("content://files/photo.png");
        // The chooser is run twice, answered first with RESULT_OK and then with RESULT_CANCELED.
        // Each time it must start the params' own intent for a result, and the callback must hear
        // the picked file the first time and null the second.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, heard::add, params));
            ShadowActivity.IntentForResult started = shadowOf(shell).getNextStartedActivityForResult();
            assertSame(pick, started.intent);
            shadowOf(shell).receiveResult(started.intent, result, new Intent().setData(file));
        }
        assertArrayEquals(new Uri[]{file}, heard.get(0));
        assertNull(heard.get(1));
    }

    @Test
    public void aNewWindowToABlockedAddressDoesNotOpen() {
        BrowserApp.getAppComponent().getAdBlocker().addCustomRule("||ads.example.com^");
        WebView view = Screens.webView(shell);
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://ads.example.com/w"));
        // The outcome follows the hit test result, so a link on the blocked host is refused and
        // onCreateWindow returns false.
        assertFalse(client.onCreateWindow(view, false, true, null));
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/w"));
        // For an allowed link the chrome client gets a real WebViewTransport message to hand the
        // new window to; accepting it adds a tab, and the counter reads 2.
        assertTrue(client.onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, view.new WebViewTransport())));
        assertEquals("2", ((TextView) shell.findViewById(R.id.browser_tabs)).getText().toString());
    }
}
