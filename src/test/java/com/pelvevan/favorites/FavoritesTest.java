package com.pelvevan.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.file.IconCache;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The favorites, reached from the links of the browser's home page.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private Shell shell;

    @Before
    public void startOnTheHomePage() {
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // With the trampoline scheduler, work subscribed on io runs synchronously on the calling
        // thread, so the home page file is written before the test reads it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        BookmarkDatabase db = BookmarkDatabase.getInstance(shell);
        // Clears favorites that may remain from earlier tests, so get(0) and grid child 0 are the
        // favorite each test adds.
        for (HistoryItem item : db.getFavorites()) {
            db.deleteFavorite(item.getId());
        }
        idle();
    }

    @After
    public void resetSchedulers() {
        // Without this reset the trampoline scheduler would stay in place for later tests in the
        // same JVM.
        RxJavaPlugins.reset();
    }

    private void idle() {
        // past the dialogs' guard against double taps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private WebView webView() {
        return Screens.webView(shell);
    }

    private void tapLink(String url) {
        WebView view = webView();
        // Calls the client directly, the way a tap on a link in the page would reach it, without
        // loading any page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                Screens.request(url, true, true, Collections.emptyMap()));
        idle();
    }

    private String homePage() throws Exception {
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), "homepage.html").toPath()), StandardCharsets.UTF_8);
    }

    private View find(Class<? extends Fragment> type) {
        Fragment fragment = Screens.fragment(shell, type);
        if (fragment == null) {
            throw new AssertionError(type.getSimpleName() + " is not shown");
        }
        // For BookmarkDialogFragment the search covers the whole dialog window rather than only
        // the fragment's view.
        return fragment instanceof BookmarkDialogFragment
                ? ((BookmarkDialogFragment) fragment).requireDialog().getWindow().getDecorView() : fragment.requireView();
    }

    private void fillAndSave(View form, String name, String url) {
        ((EditText) form.findViewById(R.id.ar)).setText(name);
        ((EditText) form.findViewById(R.id.as)).setText(url);
        form.findViewById(R.id.dg).performClick();
        idle();
    }

    @Test
    public void favoriteAddedAndEditedInTheDialogShowsOnTheHomePage() throws Exception {
        tapLink("home://add");
        fillAndSave(find(BookmarkDialogFragment.class), "Example", "example.com");
        assertTrue(homePage().contains("href=\"http://example.com\""));
        assertTrue(homePage().contains(">Example</span>"));

        // The database was emptied before the test, so the only favorite is the one just saved.
        int id = BookmarkDatabase.getInstance(shell).getFavorites().get(0).getId();
        tapLink("home://edit?id=" + id);
        View dialog = find(BookmarkDialogFragment.class);
        // The edit dialog shows the stored URL with its added scheme.
        assertEquals("http://example.com", ((EditText) dialog.findViewById(R.id.as)).getText().toString());
        fillAndSave(dialog, "Renamed", "example.com");
        assertTrue(homePage().contains(">Renamed</span>"));
        // Editing replaces the entry rather than adding a second one.
        assertFalse(homePage().contains(">Example</span>"));
    }

    @Test
    public void favoriteEditedDeletedAndRestoredInTheSheetShowsOnTheHomePage() throws Exception {
        BookmarkDatabase.getInstance(shell).addFavorite(new HistoryItem("https://a.example/", "First"));
        tapLink("home://favorites");
        RecyclerView grid = find(FavoriteGridFragment.class).findViewById(R.id.cc);
        // Clicking the first tile opens BookmarkEditFragment over the grid.
        grid.getChildAt(0).performClick();
        idle();
        fillAndSave(find(BookmarkEditFragment.class), "Edited", "https://a.example/");
        // The same grid object is read again, so the edit shows without reopening the sheet.
        assertEquals("Edited", ((TextView) grid.getChildAt(0).findViewById(R.id.dk)).getText().toString());

        // delete, then undo: the favorite is back
        grid.getChildAt(0).findViewById(R.id.bg).performClick();
        idle();
        // After the delete the grid holds no tile.
        assertEquals(0, grid.getAdapter().getItemCount());
        // The bar is found by position: the content view's second child, whose second child is
        // clicked as the undo.
        ViewGroup bar = (ViewGroup) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(1);
        bar.getChildAt(1).performClick();
        idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        find(FavoriteGridFragment.class).findViewById(R.id.dg).performClick();
        idle();
        assertTrue(homePage().contains(">Edited</span>"));

        // delete for good
        tapLink("home://favorites");
        grid = find(FavoriteGridFragment.class).findViewById(R.id.cc);
        // Delete and close come in the same frame, with no idle between them and no undo clicked,
        // so the deletion stands.
        grid.getChildAt(0).findViewById(R.id.bg).performClick();
        find(FavoriteGridFragment.class).findViewById(R.id.dg).performClick();
        idle();
        assertFalse(homePage().contains("a.example"));
        // Closing the sheet returns to the browser fragment.
        assertTrue(shell.getBrowserFragment().isVisible());
    }

    @Test
    public void aTileUsedAgainWithoutLabelsDropsTheIconOfItsLastFavorite() throws Exception {
        FavoritesDesignInfo design = AppLocator.getSettings().getFavoriteDesign();
        // Labels are turned off, the case in which the test checks R.id.dj's background.
        design.setLabelDisabled(true);
        AppLocator.getSettings().setFavoriteDesign(design);
        BookmarkDatabase.getInstance(shell).addFavorite(new HistoryItem("https://a.example/", "A"));
        BookmarkDatabase.getInstance(shell).addFavorite(new HistoryItem("https://b.example/", "B"));
        // Only a.example gets an icon file, named after its host; b.example has none.
        File icon = new File(IconCache.getIconDir(shell), "a.example.png");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tapLink("home://favorites");
        RecyclerView grid = find(FavoriteGridFragment.class).findViewById(R.id.cc);
        RecyclerView.Adapter adapter = grid.getAdapter();
        // One holder, bound first to position 0 and then to 1, is a tile used again: A's icon
        // gives it a background, and B, having no icon, must clear it.
        RecyclerView.ViewHolder tile = adapter.createViewHolder(grid, adapter.getItemViewType(0));
        adapter.bindViewHolder(tile, 0);
        assertNotNull(tile.itemView.findViewById(R.id.dj).getBackground());
        adapter.bindViewHolder(tile, 1);
        assertNull(tile.itemView.findViewById(R.id.dj).getBackground());
    }

    @Test
    public void theWindowsDefaultKeyboardModeComesBackWhenTheSheetCloses() {
        WindowManager.LayoutParams attrs = shell.getWindow().getAttributes();
        attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        shell.getWindow().setAttributes(attrs);
        tapLink("home://favorites");
        // Opening the sheet switches the window to adjust-pan.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, shell.getWindow().getAttributes().softInputMode);
        find(FavoriteGridFragment.class).findViewById(R.id.dg).performClick();
        idle();
        // Closing it restores the mode the test set, not a fixed default.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED, shell.getWindow().getAttributes().softInputMode);
    }

    @Test
    public void homePageLinksWorkOnlyOnTheHomePage() {
        tapLink("home://search?q=example.org");
        assertEquals("http://example.org", shadowOf(webView()).getLastLoadedUrl());

        // The WebView now shows example.org rather than the home page, so this link opens no
        // dialog.
        tapLink("home://add");
        assertTrue(shell.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof BookmarkDialogFragment));
    }

    @Test
    public void iconsLoadedAndRenamedLeaveNoFileOpen() throws Exception {
        String dir = IconCache.getIconDir(shell);
        new File(dir).mkdirs();
        File picked = new File(dir, "cache.png");
        // The cast works only on a JVM whose bean is Unix-based; elsewhere it throws
        // ClassCastException.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = 0;
        // a picked icon put in place and loaded, as the favorite forms and grid do; counted after
        // the first round, which opens what stays open anyway
        for (int i = 0; i <= 20; i++) {
            try (FileOutputStream out = new FileOutputStream(picked)) {
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The picked file is renamed into the icon for a.example, so it is written anew in
            // each round.
            assertTrue(IconCache.renameIcon(dir, picked.getPath(), "a.example"));
            assertTrue(IconCache.loadIconDrawable(dir, "a.example", 48, 48, 8) != null);
            before = i == 0 ? os.getOpenFileDescriptorCount() : before;
        }
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }
}
