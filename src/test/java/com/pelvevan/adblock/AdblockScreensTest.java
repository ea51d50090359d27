/*
 * Drives Shell's settings screens through the Screens helpers by taps, list rows and dialog
 * fields, then returns to the browser and checks block decisions. Those decisions are taken from
 * the web view client's request interception, compared with AdBlocker.EMPTY_RESPONSE. The tests
 * cover custom filters being added, edited and deleted, a subscription served by a local
 * HttpServer, the master switch and a per-site setting. start() and stop() set up and undo
 * process-wide state around every test.
 */
package com.pelvevan.adblock;

import static com.pelvevan.adblock.Screens.choose;
import static com.pelvevan.adblock.Screens.fillAndConfirm;
import static com.pelvevan.adblock.Screens.find;
import static com.pelvevan.adblock.Screens.idle;
import static com.pelvevan.adblock.Screens.request;
import static com.pelvevan.adblock.Screens.row;
import static com.pelvevan.adblock.Screens.tap;
import static com.pelvevan.adblock.Screens.tapInTop;
import static com.pelvevan.adblock.Screens.tapRow;
import static com.pelvevan.adblock.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.BrowserApp;
import com.pelvevan.Shell;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.vrm.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.adblock.AdBlocker;
import app.recycler.ItemViews;
import app.ui.Ids;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AdblockScreensTest {
    private Shell shell;
    private HttpServer server;

    @Before
    public void start() {
        // Trampoline schedulers run io and single work inline on the calling thread, so saved
        // files and list updates are in place when idle() returns and the assertions run.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Screens.start("http://example.com/a");
    }

    @After
    public void stop() {
        // Restores the real schedulers so later test classes are unaffected.
        RxJavaPlugins.reset();
        // The site table is process-wide.
        BrowserConfig.sites.clear();
        // Only tests that call serveList set the server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Settings, then General, then Ad blocking.
     */
    private void openAdblockSettings() {
        Screens.openSettings(shell);
        tapRow(shell, shell.getString(R.string.ie));
        tapRow(shell, shell.getString(R.string.bd));
        assertTrue(top(shell) instanceof AdblockListFragment);
    }

    private Page nextPage(String url) {
        WebView view = Screens.webView(shell);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Starting a page tells the client which page later requests belong to, so the decisions
        // use that page.
        client.onPageStarted(view, url, null);
        // A request counts as blocked only when the client returns that very instance; any other
        // response, including null, counts as allowed.
        return request -> client.shouldInterceptRequest(view, request(request)) == AdBlocker.EMPTY_RESPONSE;
    }

    private interface Page {
        boolean blocks(String url);
    }

    /**
     * Path of the custom filter file, read back to check what the screens wrote.
     */
    private String customFile() {
        return FileUtils.getFiltersFilePath(shell, "custom.txt");
    }

    @Test
    public void customFiltersAddedInTheScreenBlockTheNextPagesRequests() {
        openAdblockSettings();
        tapRow(shell, shell.getString(R.string.ce));
        tapInTop(shell, shell.getString(R.string.z));
        // A whitespace-only line sits between the two filters; the assertions below check that
        // both filters block.
        fillAndConfirm("||ads.example.com^\n \n||track.example.net^");

        Screens.backToTheBrowser(shell);
        Page page = nextPage("http://example.com/b");
        assertTrue(page.blocks("https://ads.example.com/banner.js"));
        assertTrue(page.blocks("https://track.example.net/p.gif"));
        // A URL that neither filter matches passes.
        assertFalse(page.blocks("https://example.com/app.js"));
    }

    @Test
    public void editingAndDeletingAFilterKeepTheListAndTheRulesInStep() {
        openAdblockSettings();
        tapRow(shell, shell.getString(R.string.ce));
        tapInTop(shell, shell.getString(R.string.z));
        fillAndConfirm("||a.example^");
        RecyclerView list = find(top(shell).requireView(), RecyclerView.class);

        row(list, 0).performClick();
        // Confirming two lines in the edit dialog of row 0 turns one filter into two rows, written
        // to the file in the order typed.
        fillAndConfirm("||b.example^\n||c.example^");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("||c.example^", ((TextView) row(list, 1).findViewById(ItemViews.ID_TITLE)).getText().toString());
        assertEquals(Arrays.asList("||b.example^", "||c.example^"), FileUtils.readLines(customFile()));
        // A blank text keeps the filter.
        row(list, 0).performClick();
        fillAndConfirm(" ");
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).performLongClick();
        // Entry 1 of the long-press menu removes the row's filter from the file at once.
        choose(1);
        assertEquals(Collections.singletonList("||c.example^"), FileUtils.readLines(customFile()));
        tap(shell.findViewById(android.R.id.content), shell.getString(R.string.k6));
        // After the tap on the k6 text the list holds two rows again, and the page below still
        // blocks b.example, so the deleted filter is back in the rules.
        assertEquals(2, list.getAdapter().getItemCount());

        Screens.backToTheBrowser(shell);
        Page page = nextPage("http://example.com/b");
        assertTrue(page.blocks("https://b.example/x.js"));
        // The filter replaced by the edit no longer blocks.
        assertFalse(page.blocks("https://a.example/x.js"));
    }

    /** Serves the filter list "Test list" with two rules; returns its address. */
    private String serveList() throws Exception {
        // Port 0 lets the system pick a free port; the returned address carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.txt", exchange -> {
            byte[] body = "[Adblock Plus 2.0]\n! Title: Test list\n||ads.example.org^\n||pixel.example.org^\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange so the client's read completes.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt";
    }

    @Test
    public void subscriptionIsAddedUpdatedAndBlocks() throws Exception {
        String address = serveList();
        openAdblockSettings();
        tapRow(shell, shell.getString(R.string.e5));
        tapInTop(shell, shell.getString(R.string.z));
        fillAndConfirm(address);
        // After the k9 tap the row's dv view shows the served title and dt starts with its rule
        // count, so the list has been fetched by then.
        tapInTop(shell, shell.getString(R.string.k9));

        RecyclerView list = find(top(shell).requireView(), RecyclerView.class);
        View row = row(list, 0);
        assertEquals("Test list", ((TextView) row.findViewById(R.id.dv)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.dt)).getText().toString().startsWith("2 rules"));

        // A long press opens the menu and leaves the list switched on.
        longPress(row);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.aj)).isChecked());
        choose(0);
        assertTrue(top(shell) instanceof PathListFragment);
        // Entry 0 of the menu opens a PathListFragment whose list the test expects to hold four
        // rows.
        assertEquals(4, find(top(shell).requireView(), RecyclerView.class).getAdapter().getItemCount());

        Screens.backToTheBrowser(shell);
        Page page = nextPage("http://example.com/b");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds rather than assuming the downloaded rules are in
        // force as soon as the browser shows; if the deadline passes, the assertion after the loop
        // fails.
        while (!page.blocks("https://pixel.example.org/p.gif") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(page.blocks("https://pixel.example.org/p.gif"));
        // The bare domain example.org matches neither "||" filter.
        assertFalse(page.blocks("https://example.org/p.gif"));
    }

    @Test
    public void subscriptionKeepsItsAddressWhenEditedAndUpdatesAfterAFailedRun() throws Exception {
        String address = serveList();
        openAdblockSettings();
        tapRow(shell, shell.getString(R.string.e5));
        tapInTop(shell, shell.getString(R.string.z));
        // a mistyped port
        fillAndConfirm("http://127.0.0.1:70000/list.txt");
        tapInTop(shell, shell.getString(R.string.k9));

        RecyclerView list = find(top(shell).requireView(), RecyclerView.class);
        row(list, 0).performLongClick();
        choose(1);
        fillAndConfirm(address);
        row(list, 0).performLongClick();
        choose(1);
        // Confirming without typing leaves the field as filled in, so the corrected address must
        // be kept.
        fillAndConfirm();
        // The latest toast must not be the e3 string after confirming the unchanged address.
        assertNotEquals(shell.getString(R.string.e3), ShadowToast.getTextOfLatestToast());
        tapInTop(shell, shell.getString(R.string.k9));
        // A second k9 run after the failed one fetches the list and shows its title.
        assertEquals("Test list", ((TextView) row(list, 0).findViewById(R.id.dv)).getText().toString());
    }

    @Test
    public void masterSwitchTurnsBlockingOffAndOnAndShowsTheRuleCount() {
        openAdblockSettings();
        tapRow(shell, shell.getString(R.string.ce));
        tapInTop(shell, shell.getString(R.string.z));
        fillAndConfirm("||ads.example.com^");
        shell.onBackPressed();
        idle();
        // Back returns to the screen holding the bd row; tapping it there turns blocking off, and
        // row 0's summary then reads d_.
        tapRow(shell, shell.getString(R.string.bd));
        assertEquals(shell.getString(R.string.d_), masterSubtitle());
        Screens.backToTheBrowser(shell);
        assertFalse(nextPage("http://example.com/b").blocks("https://ads.example.com/banner.js"));

        openAdblockSettings();
        // openAdblockSettings taps bd on the previous screen to get here, and this second tap
        // turns blocking on again.
        tapRow(shell, shell.getString(R.string.bd));
        long updated = AppConfig.getInstance().getAdblockUpdateTime();
        assertTrue(updated > 0);
        // The summary is expected to show one rule and the recorded update time, formatted by
        // IntentUtils.
        assertEquals(shell.getString(R.string.an, 1, IntentUtils.formatTime(updated)), masterSubtitle());
        Screens.backToTheBrowser(shell);
        assertTrue(nextPage("http://example.com/c").blocks("https://ads.example.com/banner.js"));
    }

    @Test
    public void siteWithItsAdBlockingOffAndPrivateLoadsItsAdsAndLeavesNoHistory() {
        // The filter goes straight to the app's shared blocker, so only the site setting can keep
        // it from applying.
        BrowserApp.getAppComponent().getAdBlocker().addCustomRule("||ads.example.com^");
        Screens.openSettings(shell);
        tapRow(shell, shell.getString(R.string.ie));
        tapRow(shell, shell.getString(R.string.ip));
        tapInTop(shell, shell.getString(R.string.z));
        fillAndConfirm("news.example.net");
        tapRow(shell, shell.getString(R.string.dt, "news.example.net"));
        tapRow(shell, shell.getString(R.string.bd));
        // After the bd and v rows of that site's screen are tapped, the checks below expect no
        // blocking and no history for the site.
        tapRow(shell, shell.getString(R.string.v));
        Screens.backToTheBrowser(shell);

        assertFalse(nextPage("http://news.example.net/x").blocks("https://ads.example.com/banner.js"));
        WebView view = Screens.webView(shell);
        // Delivering the page finish gives the client its chance to record the visit; the lookup
        // for the host must still come back empty.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://news.example.net/x");
        assertTrue(BookmarkDatabase.getInstance(shell).findByUrl("news.example.net", 1).isEmpty());
        // Other sites are still blocked, so the setting applies to news.example.net alone.
        assertTrue(nextPage("http://example.com/b").blocks("https://ads.example.com/banner.js"));
    }

    private String masterSubtitle() {
        ListView list = find(top(shell).requireView(), ListView.class);
        // Builds row 0 fresh from the adapter and reads its summary text.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(Ids.summary)).getText().toString();
    }

    private static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the looper 100 ms past the long-press timeout lets the pending long-press
        // callback run before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the work queued by the release, such as showing the menu dialog.
        idle();
    }
}
