package com.pelvevan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvevan.Shell;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.task.NameUtils;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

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
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private Shell start() {
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shell;
    }

    private WebView webView() {
        return (WebView) ((ViewGroup) shell.findViewById(R.id.browser_content)).getChildAt(0);
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void browserOpensTheHomePageWithTheFavorites() throws Exception {
        BookmarkDatabase db = BookmarkDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addShortcut(new HistoryItem("https://example.com/", "Example"));
        start();
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, NameUtils.isHomepage(shell, url));
        String page = file("homepage.html");
        assertTrue(page, page.contains("href=\"https://example.com/\""));
        assertTrue(page, page.contains(">Example</span>"));
    }
}
