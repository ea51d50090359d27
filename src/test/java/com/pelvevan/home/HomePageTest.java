/*
 * Builds the Shell activity and checks the home page it loads and the files it writes,
 * homepage.html for content and homepage.css for style. Design changes go through the settings'
 * design screen, whose tabs 0, 1 and 2 show the logo, shape and background pages. RxJava's io work
 * runs on the calling thread during each test. The activity is started inside each test, so data
 * can be put in place first.
 */
package com.pelvevan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.config.AppLocator;
import com.pelvevan.design.ui.BackgroundFragment;
import com.pelvevan.design.ui.LogoFragment;
import com.pelvevan.design.ui.ShapeDesignFragment;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.task.HomePageUtils;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private Shell shell;

    @Before
    public void setUp() {
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // The trampoline scheduler runs io work on the subscribing thread, so generated files
        // exist before they are read.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Puts RxJava's default schedulers back for later tests.
        RxJavaPlugins.reset();
    }

    private Shell start() {
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs main-thread work posted during start-up, such as the first page load.
        shadowOf(Looper.getMainLooper()).idle();
        return shell;
    }

    private WebView webView() {
        return Screens.webView(shell);
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    private RecyclerView designPage(int tab, Class<? extends Fragment> type) {
        ((ViewGroup) shell.findViewById(R.id.ee)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) Screens.fragment(shell, type).requireView();
    }

    @Test
    public void browserOpensTheHomePageWithTheFavorites() throws Exception {
        BookmarkDatabase db = BookmarkDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Added before start(), so the first home page is generated with it.
        db.addFavorite(new HistoryItem("https://example.com/", "Example"));
        start();
        String url = shadowOf(webView()).getLastLoadedUrl();
        // The URL is passed as the failure message, so a failure shows what was loaded instead.
        assertTrue(url, HomePageUtils.isHomepage(shell, url));
        String page = file("homepage.html");
        assertTrue(page, page.contains("href=\"https://example.com/\""));
        assertTrue(page, page.contains(">Example</span>"));
    }

    private void openDesign() {
        start();
        Screens.openSettings(shell);
        ListView settings = shell.findViewById(android.R.id.list);
        // The loop does not stop at the match, so every row with id 6 is clicked.
        for (int i = 0; i < settings.getCount(); i++) {
            if (settings.getItemIdAtPosition(i) == 6) {
                settings.performItemClick(null, i, 6);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void designChangesAreSavedAndShownInTheBrowsersHomePage() throws Exception {
        openDesign();

        // the search bar's corners: square
        SeekBar radius = designPage(1, ShapeDesignFragment.class).getChildAt(0).findViewById(R.id.cg);
        radius.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the callback is called by hand, as a
        // user's drag would end.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);

        // a text logo
        designPage(0, LogoFragment.class).getChildAt(0).performClick();
        Screens.choose(2);
        // The logo text holds markup, which must come out escaped in the page.
        Screens.fillAndConfirm("My <b>home</b>");

        // Two back presses leave the settings screens and return to the browser.
        shell.onBackPressed();
        shell.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shell.getBrowserFragment().isVisible());
        assertTrue(HomePageUtils.isHomepage(shell, shadowOf(webView()).getLastLoadedUrl()));
        // The text logo appears with < and > escaped as entities.
        assertTrue(file("homepage.html").contains("<span class=\"text\">My &lt;b&gt;home&lt;/b&gt;</span>"));
        String style = file("homepage.css");
        // Progress 0 gives a 0px radius, while the 1px border width stays.
        assertTrue(style, style.contains("border-width:1px;border-radius:0px;"));
    }

    @Test
    public void aPickedBackgroundWithoutExtensionInADottedFolderIsCachedAsBgPng() {
        openDesign();
        Uri picked = Uri.parse("content://media.example/images/7");
        // the gallery's answer: a file without extension in a folder with a dot
        shadowOf(shell.getContentResolver()).setCursor(picked, new BaseCursor() {
            // Every column lookup answers index 0 and every value is the same path, so whatever
            // column the app asks for, it gets this one.
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return "/storage/emulated/0/my.pictures/photo"; }
            @Override public void close() { }
        });
        // Three bytes are the picked image's content; only the name of the cached copy is checked.
        shadowOf(shell.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        designPage(2, BackgroundFragment.class).getChildAt(1).performClick();
        // Clicking the background row starts a picker for a result, and the test answers it with
        // the picked URI.
        ShadowActivity.IntentForResult pick = shadowOf((Activity) shell).getNextStartedActivityForResult();
        shadowOf((Activity) shell).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // The cached file is named bg.png: "photo" has no extension, and the dot in "my.pictures"
        // is not taken for one.
        assertEquals("bg.png", new File(AppLocator.getSettings().getBackgroundImage()).getName());
    }

    @Test
    public void aRowTappedBeforeTheRefilledListIsLaidOutDoesNothing() {
        openDesign();
        RecyclerView logo = designPage(0, LogoFragment.class);
        logo.getChildAt(0).performClick();
        // the "<br>" logo refills the list; the row is tapped in the same frame
        ListView options = Screens.dialog().findViewById(R.id.dialog_list);
        // Option 4 is chosen in the logo dialog, and no idle follows before the row is tapped
        // again.
        options.performItemClick(null, 4, 4);
        logo.getChildAt(0).performClick();
        // The second tap opened no new dialog, so the latest one is not showing.
        assertFalse(Screens.dialog().isShowing());
    }
}
