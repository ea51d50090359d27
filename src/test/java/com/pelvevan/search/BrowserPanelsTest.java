/*
 * Drives the browser's menu grid, panels and page features from a started Shell, with the
 * FindingWebView shadow installed so that find-in-page calls land in fields the tests can read.
 * openMenu opens the panel only when it is hidden and returns the grid. clickItem clicks a cell,
 * idles a second of looper time, and returns the same cell. showsChecked treats a cell drawn in
 * the accent colour as switched on. The tests cover menu toggles, night mode, the user agent, find
 * in page, the tab list, swipe gestures, link long press, fullscreen video, home-screen shortcuts
 * and the bookmarks content provider.
 */
package com.pelvevan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.event.url.UrlBundles;
import com.pelvevan.event.url.UrlEntry;
import com.pelvevan.vrm.R;
import com.valmeno.support.widget.VideoGestureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.ResourceIds;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The browser's panels and menu, driven from Shell the way a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserPanelsTest.FindingWebView.class)
public class BrowserPanelsTest {
    /**
     * PAGE is the URL every test starts on; SECOND is a later page used by the night mode test.
     */
    private static final String PAGE = "http://example.com/a";
    private static final String SECOND = "http://example.com/second";

    private Shell shell;

    /** Robolectric's web view renders nothing; this one keeps what find in page asked of it. */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        /**
         * query holds the last findAllAsync text, and clearMatches resets it to null, so null
         * means no search is active; nextCount counts findNext calls in either direction.
         */
        String query;
        int nextCount;

        @Implementation
        protected void findAllAsync(String find) {
            query = find;
        }

        @Implementation
        protected void findNext(boolean forward) {
            nextCount++;
        }

        @Implementation
        protected void clearMatches() {
            query = null;
        }

        /** As a real page does, the link under the long press goes to the message. */
        @Implementation
        protected void requestFocusNodeHref(Message msg) {
            msg.getData().putString("url", getHitTestResult().getExtra());
            msg.sendToTarget();
        }
    }

    @Before
    public void start() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Screens.start(PAGE);
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private static void idle() {
        // Advancing a full second of main-looper time lets posted work and short animations finish
        // before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private WebView webView() {
        return Screens.webView(shell);
    }

    private GridView openMenu() {
        // The visibility check means openMenu can be called again while the panel is already open
        // without clicking the menu button a second time.
        if (shell.findViewById(R.id.browser_panels).getVisibility() != View.VISIBLE) {
            shell.findViewById(R.id.browser_menu).performClick();
            idle();
        }
        return shell.findViewById(79);
    }

    private TextView clickItem(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        // The cell is read back after idling, so callers see its text and colour as they stand
        // once the click's work has run.
        return (TextView) grid.getChildAt(position);
    }

    private boolean showsChecked(TextView cell) {
        // A cell counts as checked only when its text colour equals the resolved accent colour;
        // any other colour reads as unchecked.
        return cell.getCurrentTextColor() == ContextCompat.getColor(shell, ResourceIds.accent);
    }

    @Test
    public void menuTogglesChangeTheSettingAndWhatTheItemShows() {
        AppConfig settings = AppLocator.getSettings();
        GridView grid = null;
        // private browsing and desktop site, each turned on and off again
        int[] positions = {4, 7};
        // The boolean array built on each pass pairs index 0 with isPrivateBrowsing and index 1
        // with isDesktopMode, which line up with positions 4 and 7. Both the cell colour and the
        // setting must follow each click.
        for (int i = 0; i < positions.length; i++) {
            for (boolean on : new boolean[]{true, false}) {
                grid = openMenu();
                assertEquals(on, showsChecked(clickItem(grid, positions[i])));
                assertEquals(on, new boolean[]{settings.isPrivateBrowsing(), settings.isDesktopMode()}[i]);
            }
        }

        grid = openMenu();
        // Cell 5 is only clicked after cell 8. It must show checked with fullscreen enabled after
        // one click, and unchecked after a second.
        clickItem(grid, 8);
        assertTrue(showsChecked(clickItem(grid, 5)));
        assertTrue(settings.isFullscreenEnabled());
        assertFalse(showsChecked(clickItem(grid, 5)));
        // dark web pages go round at night, always and off
        Set<String> titles = new HashSet<>();
        // Three clicks on cell 6 must give three titles. The cell counts as checked whenever
        // forced or automatic dark pages is on, so only the state with neither flag set shows
        // unchecked.
        for (int i = 0; i < 3; i++) {
            TextView darkPages = clickItem(grid, 6);
            titles.add(darkPages.getText().toString());
            assertEquals(settings.isDarkPageForced() || settings.isDarkPageAuto(), showsChecked(darkPages));
        }
        // The set must equal exactly these three strings, so a repeated title or an unexpected one
        // fails.
        assertEquals(new HashSet<>(Arrays.asList(shell.getString(R.string.dark_page_auto), shell.getString(R.string.f2),
                shell.getString(R.string.f4))), titles);
    }

    @Test
    public void nightModeFromTheMenuRestylesTheBrowserAtOnceAndKeepsTheTabs() {
        // The day-mode address colour is the reference: in night mode the colour must differ, and
        // after switching back it must match again.
        int day = ((TextView) shell.findViewById(R.id.browser_address)).getCurrentTextColor();
        // PAGE is pushed first so that the back press at the end of each pass has an entry to
        // return to.
        shadowOf(webView()).pushEntryToHistory(PAGE);
        for (boolean night : new boolean[]{true, false}) {
            // the tab's second page, committed to its history as a finished load does
            webView().loadUrl(SECOND);
            shadowOf(webView()).pushEntryToHistory(SECOND);
            // Clicking cell 0 must turn night mode on in the first pass and off in the second.
            clickItem(openMenu(), 0);
            // The Shell in front may be a new instance after the restyle, so it is fetched again
            // before any lookups. The checks then require that it kept SECOND in its only tab and
            // kept the history, since back still lands on PAGE.
            shell = Screens.current();
            assertEquals(night, AppLocator.getSettings().isNightMode());
            assertEquals(night, day != ((TextView) shell.findViewById(R.id.browser_address)).getCurrentTextColor());
            assertEquals(SECOND, webView().getUrl());
            assertEquals("1", ((TextView) shell.findViewById(R.id.browser_tabs)).getText().toString());
            shell.onBackPressed();
            assertEquals(PAGE, webView().getUrl());
        }
    }

    @Test
    public void theMenuAsksForTheCustomUserAgentAndSendsIt() {
        GridView grid = openMenu();
        // After cell 8 is clicked twice, Screens.choose(5) is followed by filling in a custom
        // agent. The stored choice must be 6, and the web view must send the typed string as its
        // user agent.
        clickItem(grid, 8);
        clickItem(grid, 8);
        Screens.choose(5);
        Screens.fillAndConfirm("TestAgent/1.0");
        assertEquals(6, AppLocator.getSettings().getUserAgentChoice());
        assertEquals("TestAgent/1.0", webView().getSettings().getUserAgentString());
    }

    @Test
    public void findInPageSearchesTheShownPage() {
        GridView grid = openMenu();
        clickItem(grid, 8);
        clickItem(grid, 1);
        ((EditText) shell.findViewById(R.id.ax)).setText("example");
        // Shadow.extract returns the FindingWebView installed by @Config, so the text typed into
        // the find field can be observed through its query.
        FindingWebView page = Shadow.extract(webView());
        assertEquals("example", page.query);

        shell.findViewById(R.id.av).performClick();
        assertEquals(1, page.nextCount);
        // Back ends find in page rather than the activity: it clears the matches, which sets query
        // to null, and Shell keeps running.
        shell.onBackPressed();
        idle();
        assertNull(page.query);
        assertFalse(shell.isFinishing());
    }

    @Test
    public void tabListSwitchesAndClosesTabs() {
        // Posting a fragment result under the key result with one UrlEntry opens that URL as a
        // second tab, which becomes the shown page while the counter reads 2.
        List<UrlEntry> urls = Collections.singletonList(new UrlEntry("http://example.com/b", 1));
        shell.getSupportFragmentManager().setFragmentResult("result", UrlBundles.toBundle(urls));
        idle();
        assertEquals("http://example.com/b", webView().getUrl());
        assertEquals("2", ((TextView) shell.findViewById(R.id.browser_tabs)).getText().toString());

        shell.findViewById(R.id.browser_tabs).performClick();
        idle();
        // Clicking a view inside row 0 switches back to the first tab, PAGE.
        RecyclerView list = shell.findViewById(R.id.cj);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.bm).performClick();
        idle();
        assertEquals(PAGE, webView().getUrl());

        shell.findViewById(R.id.browser_tabs).performClick();
        idle();
        // Clicking row 1 itself, the tab opened above, must close it: one row remains, the counter
        // drops to 1 and PAGE stays shown.
        list.getChildAt(1).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("1", ((TextView) shell.findViewById(R.id.browser_tabs)).getText().toString());
        assertEquals(PAGE, webView().getUrl());
    }

    @Test
    public void swipeUpOnTheAddressBarOrTheToolbarRunsItsActionInsteadOfAClick() {
        // The swipe-up action of QuickActionsFragment is back unless chosen otherwise.
        shadowOf(webView()).setCanGoBack(true);
        View bar = shell.findViewById(R.id.browser_address);
        // Every event is moved to 50,24 in local terms, inside the bar. The values passed to
        // obtain give the drag a rise of 100, from y 300 to 200, after a first step of 20.
        float[] ys = {300, 280, 200, 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i], 50, ys[i], 0);
            event.setLocation(50, 24);
            bar.dispatchTouchEvent(event);
        }
        idle();
        // One go-back and still a single fragment show that the swipe ran its action without a
        // click also firing.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(1, shell.getSupportFragmentManager().getFragments().size());
        // on the toolbar the drag starts on its fourth button (tabs), which is not clicked
        View toolbar = shell.findViewById(R.id.d0);
        // Here y runs from 24 to -40, above the view's top edge, so the drag leaves the toolbar.
        // Back must run a second time and the panels must stay hidden.
        ys = new float[]{24, 0, -40, -40};
        for (int i = 0; i < ys.length; i++) {
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 220, ys[i], 0));
        }
        idle();
        assertEquals(2, shadowOf(webView()).getGoBackInvocations());
        assertEquals(View.GONE, shell.findViewById(R.id.browser_panels).getVisibility());
    }

    @Test
    public void longPressOnALinkOpensItInANewTab() {
        shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "http://example.com/link"));
        // The long-click listener is called directly. With the hit test set to a link,
        // FindingWebView's requestFocusNodeHref passes that URL on, and the dialog that opens is
        // searched for the action by its text.
        shadowOf(webView()).getOnLongClickListener().onLongClick(webView());
        idle();
        ArrayList<View> actions = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(actions,
                shell.getString(R.string.a3), View.FIND_VIEWS_WITH_TEXT);
        actions.get(0).performClick();
        idle();
        // Choosing that action opens the link in a new tab that becomes the shown page, so the
        // counter reads 2.
        assertEquals("http://example.com/link", webView().getUrl());
        assertEquals("2", ((TextView) shell.findViewById(R.id.browser_tabs)).getText().toString());
    }

    @Test
    public void fullScreenVideoShowsUnderTheGesturesAndBackLeavesIt() {
        View video = new View(shell);
        boolean[] hidden = {false};
        // The one-element array lets the lambda record that the view was hidden. The browser wraps
        // the video in a VideoGestureView attached to the window, and back must call the callback,
        // detach that wrapper and leave Shell running.
        shadowOf(webView()).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        VideoGestureView gestures = (VideoGestureView) video.getParent();
        assertTrue(gestures.isAttachedToWindow());

        shell.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(gestures.isAttachedToWindow());
        assertFalse(shell.isFinishing());
    }

    @Test
    public void addToHomeScreenRequestsAShortcutToThePage() {
        GridView grid = openMenu();
        clickItem(grid, 8);
        // After cell 8, cell 3 opens a ShortcutFragment; the test finds it among the fragments and
        // clicks a view in its layout. The pinned shortcut's intent must then carry PAGE as its
        // data.
        clickItem(grid, 3);
        View dialog = shell.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.pelvevan.bookmark.ShortcutFragment).findFirst().get().requireView();
        dialog.findViewById(R.id.dg).performClick();
        idle();
        List<ShortcutInfo> pinned = shell.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(PAGE, pinned.get(0).getIntent().getDataString());
    }

    @Test
    public void providerAnswersQueriesWithTheBookmarks() {
        // The row is written through BookmarkDatabase and read back through the content resolver
        // with a title selection, so the provider must answer from the same data. Column 0 is url
        // because of the projection order.
        BookmarkDatabase database = BookmarkDatabase.getInstance(shell);
        database.insert(new HistoryItem("http://example.com/saved", "Saved"));
        try (Cursor c = shell.getContentResolver().query(Uri.parse("content://com.pelvevan.vrm.database/bookmarks"),
                new String[]{"url", "title"}, "title = ?", new String[]{"Saved"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("http://example.com/saved", c.getString(0));
        }
    }
}
