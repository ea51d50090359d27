/*
 * Robolectric tests of user scripts: adding one through settings, editing it, deleting it and
 * undoing the delete, parsing the name line, and opening the editor from a .user.js address.
 * scriptsRunOn plays a page load through the WebViewClient callbacks and reads the JavaScript that
 * the web view last evaluated. RxJava's io scheduler runs on the calling thread during each test
 * and is reset afterwards.
 */
package com.pelvevan.userscript;

import static com.pelvevan.adblock.Screens.choose;
import static com.pelvevan.adblock.Screens.find;
import static com.pelvevan.adblock.Screens.idle;
import static com.pelvevan.adblock.Screens.row;
import static com.pelvevan.adblock.Screens.tap;
import static com.pelvevan.adblock.Screens.tapInTop;
import static com.pelvevan.adblock.Screens.tapRow;
import static com.pelvevan.adblock.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class UserScriptScreensTest {
    private static final String SCRIPT = "// ==UserScript==\n// @name Marker\n// @match *://example.com/*\n"
            + "// ==/UserScript==\ndocument.title = 'marked';";
    private Shell shell;

    @Before
    public void start() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Screens.start("http://example.com/a");
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    /**
     * The scripts that the browser runs when a page of that address has loaded.
     */
    private String scriptsRunOn(String url) {
        // onPageStarted is called before onPageFinished, in the order a load calls them; the
        // result is the last evaluation so far, or null if nothing has been evaluated yet.
        WebView view = Screens.webView(shell);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private void save(String name, String source) {
        ((EditText) top(shell).requireView().findViewById(R.id.as)).setText(name);
        ((EditText) top(shell).requireView().findViewById(R.id.an)).setText(source);
        // The editor ignores a second save within a second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The save is tapped only after the looper has moved a second forward.
        tapInTop(shell, shell.getString(R.string.a_));
    }

    /** Settings, the user scripts, Add, a new script saved as Marker; returns the list of scripts. */
    private RecyclerView addMarkerScript() {
        // The editor must be on top after the first choice, or the fields cannot be filled.
        Screens.openSettings(shell);
        tapRow(shell, shell.getString(R.string.ii));
        tapInTop(shell, shell.getString(R.string.aq));
        choose(0);
        assertTrue(top(shell) instanceof ScriptEditFragment);
        save("Marker", SCRIPT);
        return find(top(shell).requireView(), RecyclerView.class);
    }

    @Test
    public void scriptAddedForASiteRunsOnItsPagesOnly() {
        RecyclerView list = addMarkerScript();
        assertEquals("Marker", ((TextView) row(list, 0).findViewById(R.id.dv)).getText().toString());
        Screens.backToTheBrowser(shell);

        // This check runs before any example.com load, because a later evaluation would remain as
        // the last one and this value would no longer be null.
        assertNull(scriptsRunOn("http://other.org/"));
        assertTrue(scriptsRunOn("http://example.com/b").contains("document.title = 'marked';"));
    }

    @Test
    public void editorShowsTheDecodedSourceAndDeleteCanBeUndone() {
        RecyclerView list = addMarkerScript();

        row(list, 0).performClick();
        idle();
        // The editor shows exactly the text that was saved.
        assertEquals(SCRIPT, ((EditText) top(shell).requireView().findViewById(R.id.an)).getText().toString());
        save("Marker", SCRIPT.replace("marked", "edited"));

        row(list, 0).performLongClick();
        // The second choice removes the row, and tapping the text shown in the content view brings
        // it back.
        choose(1);
        assertEquals(0, list.getAdapter().getItemCount());
        tap(shell.findViewById(android.R.id.content), shell.getString(R.string.k6));
        assertEquals(1, list.getAdapter().getItemCount());
        Screens.backToTheBrowser(shell);
        // The restored script is the edited version, not the first one.
        assertTrue(scriptsRunOn("http://example.com/b").contains("'edited'"));
    }

    @Test
    public void scriptNameIsTheNameLineEvenAfterTheNamespaceLine() {
        // The name is taken from its own line even though a namespace line comes first.
        assertEquals("Marker", UserScriptUtils.parseScriptName(
                "// ==UserScript==\n// @namespace http://example.com\n// @name Marker\n// ==/UserScript==\n"));
    }

    @Test
    public void userScriptAddressOpensTheEditorWithItsTemplate() {
        String url = "https://a-b.example/x.user.js";
        WebView view = Screens.webView(shell);
        // Starting a page load on a .user.js address opens the editor instead of the page.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);

        assertTrue(top(shell) instanceof ScriptEditFragment);
        String source = ((EditText) top(shell).requireView().findViewById(R.id.an)).getText().toString();
        assertEquals(UserScriptUtils.buildScriptTemplate(url), source);
        assertTrue(source.contains("// @source       " + url + "\n"));
        assertEquals("New Userscript", ((EditText) top(shell).requireView().findViewById(R.id.as)).getText().toString());
        // a script page's address without ".user.js" keeps its whole last segment as the name
        assertTrue(UserScriptUtils.buildScriptTemplate("https://greasyfork.org/scripts/12-ab").contains("// @name         12-ab\n"));

        // Saving returns to the browser, and the stored script then adds a script element whose
        // src is that address.
        save("x", source);
        assertTrue(shell.getBrowserFragment().isVisible());
        assertTrue(scriptsRunOn("http://example.com/b").contains("s.setAttribute('src', '" + url + "');"));
    }
}
