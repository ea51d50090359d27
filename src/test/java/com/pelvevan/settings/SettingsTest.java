/*
 * Walks the settings screens from a started Shell and checks that each choice is stored and
 * changes the browser. tapRow taps the row with a given title. back presses back and idles the
 * main looper so the fragment change completes before the next lookup. loadNextPage reports a page
 * start to the current web view's client and returns the view, so settings applied per page can be
 * read from WebSettings. RxJava's io scheduler runs inline during each test and is restored
 * afterwards.
 */
package com.pelvevan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.pelvevan.BrowserApp;
import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.home.HomeFragment;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Shell shell;

    @Before
    public void start() throws Exception {
        // The site table is process-wide: start each test without sites.
        BrowserConfig.sites.clear();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Screens.start("http://example.com/a");
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    private static void idle() {
        // Runs only the tasks due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int titleRes) {
        Screens.tapRow(shell, shell.getString(titleRes));
    }

    private void back() {
        shell.onBackPressed();
        idle();
    }

    private WebView webView() {
        return Screens.webView(shell);
    }

    private WebView loadNextPage(String url) {
        WebView view = webView();
        // Only onPageStarted is called, with no load, so the view shows whatever settings the
        // client applies when a page begins.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        return view;
    }

    @Test
    public void eachRowOpensItsScreen() {
        Screens.openSettings(shell);
        // Each pair is a row title and the fragment class it must open. After each row, back must
        // return to SettingsMenuFragment, so every row is tried from the same screen.
        Object[][] rows = {
                {R.string.ie, GeneralSettingsFragment.class},
                {R.string.ij, HomeFragment.class},
                {R.string.ih, PrivacySettingsFragment.class},
                {R.string.id, SettingsListFragment.class},
                {R.string.ii, com.pelvevan.userscript.ScriptListFragment.class},
                {R.string.ic, AboutFragment.class},
        };
        for (Object[] row : rows) {
            tapRow((int) row[0]);
            assertEquals(row[1], Screens.top(shell).getClass());
            back();
            assertEquals(SettingsMenuFragment.class, Screens.top(shell).getClass());
        }
        tapRow(R.string.ie);
        // These rows sit in the screen reopened just above through R.string.ie; the last pair taps
        // a row with that same title, which must open SyncFragment.
        Object[][] links = {
                {R.string.ip, DomainListFragment.class},
                {R.string.a1, OpacitySettingsFragment.class},
                {R.string.ig, QuickActionsFragment.class},
                {R.string.ie, SyncFragment.class},
                {R.string.bd, com.pelvevan.adblock.AdblockListFragment.class},
        };
        for (Object[] link : links) {
            tapRow((int) link[0]);
            assertEquals(link[1], Screens.top(shell).getClass());
            back();
        }
        // Two backs return to the browser, where the menu is opened. A long press on the cell
        // whose text is R.string.a1, found by position lookup, must open OpacitySettingsFragment
        // directly.
        back();
        back();

        GridView menu = Screens.openMenu(shell);
        int night = Screens.position(menu, R.string.a1);
        menu.getOnItemLongClickListener().onItemLongClick(menu, null, night, menu.getItemIdAtPosition(night));
        idle();
        assertEquals(OpacitySettingsFragment.class, Screens.top(shell).getClass());
    }

    @Test
    public void javaScriptTurnedOffInAdvancedIsOffOnTheNextPage() {
        // The first page start confirms that JavaScript is on beforehand, so the later false
        // follows the toggle rather than a default.
        assertTrue(loadNextPage("http://example.com/a").getSettings().getJavaScriptEnabled());
        Screens.openSettings(shell);
        tapRow(R.string.id);
        // This row flips the setting; two backs return to the browser before the next page start
        // reads it.
        tapRow(R.string.fh);
        back();
        back();
        assertFalse(loadNextPage("http://example.com/b").getSettings().getJavaScriptEnabled());
    }

    @Test
    public void siteAddedWithWwwAndImagesBlockedLoadsWithoutImages() {
        Screens.openSettings(shell);
        tapRow(R.string.ie);
        tapRow(R.string.ip);
        Screens.tapInTop(shell, shell.getString(R.string.z));
        // The site is typed with its www prefix. After confirming, DomainSettingsFragment must be
        // on top, and the row formatted with that same name leads to the R.string.f3 switch.
        Screens.fillAndConfirm("www.example.org");
        assertEquals(DomainSettingsFragment.class, Screens.top(shell).getClass());
        Screens.tapRow(shell, shell.getString(R.string.dt, "www.example.org"));
        tapRow(R.string.f3);
        back();
        back();
        back();
        back();

        WebView view = loadNextPage("https://www.example.org/x");
        assertTrue(view.getSettings().getBlockNetworkImage());
        assertFalse(loadNextPage("http://example.com/b").getSettings().getBlockNetworkImage());
    }

    @Test
    public void darkPagesSwitchShowsTheSavedChoiceWhenOpenedAgain() {
        Screens.openSettings(shell);
        tapRow(R.string.ie);
        tapRow(R.string.a1);
        tapRow(R.string.ee);
        // The first value is read with false as the default. After leaving the screen, opening it
        // again and tapping once more, the opposite value must be stored. The second read uses
        // first as its default, so a missing value would fail.
        boolean first = BrowserApp.getSettings().isDarkModeActive(false);
        back();
        tapRow(R.string.a1);
        tapRow(R.string.ee);
        assertEquals(!first, BrowserApp.getSettings().isDarkModeActive(first));
    }

    @Test
    public void cookiesSwitchedOffAreRefusedHereAndInLaterTabs() {
        Screens.openSettings(shell);
        tapRow(R.string.ih);
        // The cookie row is tapped once per pass, turning cookies off and then on again.
        // CookieManager must match after each tap, and again after Screens.start runs with another
        // URL.
        for (boolean on : new boolean[]{false, true}) {
            tapRow(R.string.de);
            assertEquals(on, CookieManager.getInstance().acceptCookie());
            Screens.start("http://example.com/b");
            assertEquals(on, CookieManager.getInstance().acceptCookie());
        }
    }

    @Test
    public void languagePickedIsTheOneShellAppliesOnItsNextStart() {
        Screens.openSettings(shell);
        tapRow(R.string.ie);
        tapRow(R.string.general_language);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Items are matched by their shown text, so the choice does not depend on where the
        // language sits in the list.
        for (int i = 0; i < choices.getCount(); i++) {
            if ("русский".equals(String.valueOf(choices.getItemAtPosition(i)))) {
                shadowOf(choices).performItemClick(i);
            }
        }
        // A new Shell built with a plain MAIN intent must come up with Russian as the first locale
        // of its resources.
        Shell next = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("ru", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the application's own resources keep the system language
        assertEquals("en", next.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void quickActionsAreStoredAndTheBrowserFollowsThem() {
        Screens.openSettings(shell);
        tapRow(R.string.ie);
        tapRow(R.string.ig);
        // The toggle list is reached as the first child of a sibling's parent in the quick actions
        // screen. Item 0 is toggled, then the action picker is opened, and item 6 of its dialog
        // must be stored as action slot 0.
        ListView toggles = (ListView) ((ViewGroup) Screens.top(shell).requireView().findViewById(R.id.d0).getParent()).getChildAt(0);
        toggles.performItemClick(null, 0, toggles.getItemIdAtPosition(0));
        Screens.top(shell).requireView().findViewById(R.id.d3).performClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        shadowOf(actions).performItemClick(6);
        assertEquals(6, BrowserApp.getSettings().getActionSlot0());
        back();
        back();
        back();
        // The focus change is delivered by hand after leaving settings. The window must then carry
        // FLAG_FULLSCREEN, and the later click must reload the page once.
        shell.onWindowFocusChanged(true);
        assertTrue((shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // the toolbar's first button now reloads the page
        shell.findViewById(R.id.d3).performClick();
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void hiddenToolbarLeavesAFloatingButtonThatSwipesAndShowsIt() {
        Screens.openSettings(shell);
        tapRow(R.string.ie);
        tapRow(R.string.ig);
        ListView toggles = (ListView) ((ViewGroup) Screens.top(shell).requireView().findViewById(R.id.d0).getParent()).getChildAt(0);
        // Toggle 1 hides the toolbar, after which the floating button is checked as the way back
        // to it.
        toggles.performItemClick(null, 1, toggles.getItemIdAtPosition(1));
        back();
        back();
        back();
        View toolbar = shell.findViewById(R.id.d0);
        View button = shell.findViewById(R.id.browser_float);
        assertEquals(View.GONE, toolbar.getVisibility());
        // a swipe up runs the swipe-up action (back), a tap shows the toolbar
        shadowOf(webView()).setCanGoBack(true);
        // Each pair is a start and an end y. The first rises 150 from 300, a swipe; the second
        // ends where it began, so it is a tap.
        float[][] gestures = {{300, 150}, {300, 300}};
        for (float[] ys : gestures) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, ys[0], 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, ys[1], 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, ys[1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void settingsListShowsAVerticalScrollBar() {
        Screens.openSettings(shell);
        // The list is looked up in the top fragment's view, the settings menu that has just been
        // opened.
        ListView list = Screens.top(shell).requireView().findViewById(android.R.id.list);
        assertTrue(list.isVerticalScrollBarEnabled());
        assertFalse(list.isHorizontalScrollBarEnabled());
    }

    @Test
    public void aboutListsTheLicences() {
        Screens.openSettings(shell);
        tapRow(R.string.ic);
        tapRow(R.string.gs);
        assertEquals(LicensesFragment.class, Screens.top(shell).getClass());
        ListView list = Screens.top(shell).requireView().findViewById(android.R.id.list);
        // Nine rows are expected, and position 5 is zero-based, so the sixth row must be titled
        // RxJava.
        assertEquals(9, list.getCount());
        assertEquals("RxJava", ((ui.list.SettingItem) list.getItemAtPosition(5)).getTitle());
    }
}
