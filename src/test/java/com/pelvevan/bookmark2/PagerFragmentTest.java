/*
 * Drives the browser's bookmark, history and saved-page screens through Robolectric the way a user
 * would. Each test opens a screen from the browser menu, taps, long-presses or drags rows, and
 * then checks both the rows on screen and what BookmarkDatabase holds. start runs before each
 * test: it sends RxJava io and single work to the calling thread and launches the Shell on a first
 * page, and resetSchedulers undoes that routing afterwards. The helpers search the window's view
 * tree, act on a view and usually call settle before anything is read back. rows lays the list out
 * at a fixed size and flattens each row's visible texts into one "|"-joined string for the
 * assertions.
 */
package com.pelvevan.bookmark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.vrm.R;

import ui.grid.GridItem;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

/**
 * Bookmarks, history and saved pages, reached from the browser's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerFragmentTest {
    /**
     * The activity that Screens.start opens for each test; every helper searches its window's
     * decor view.
     */
    private Shell shell;
    /**
     * The instance getInstance returns for the application; tests seed it directly and read it
     * back to see what the screens stored.
     */
    private BookmarkDatabase db;

    @Before
    public void start() throws Exception {
        // trampoline runs scheduled work at once on the calling thread, so the database loads and
        // writes the screens start have finished before the next assertion runs.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(scheduler -> Schedulers.trampoline());
        db = BookmarkDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The add dialog in the first test expects its address field to be prefilled with this
        // URL.
        shell = Screens.start("http://example.com/a");
    }

    @After
    public void resetSchedulers() {
        // Clears every handler, including the TestScheduler that one test installs, so no test
        // inherits another test's schedulers.
        RxJavaPlugins.reset();
    }

    /** Runs what is due within a second: animations, and the pager's set-up of its neighbour pages. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Depth-first and pre-order: the root is tested before its children, so a matching container
     * wins over any matching child, and null means nothing in the tree passed.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view on screen that passes the test; the pager's neighbour pages lie beside it. */
    private View shown(Predicate<View> test) {
        // isShown fails for a hidden view or a view under a hidden ancestor, and
        // getGlobalVisibleRect is false for a view wholly outside the window, which leaves out the
        // neighbour pages laid beside the current one.
        View view = find(shell.getWindow().getDecorView(), v -> v.isShown() && v.getGlobalVisibleRect(new Rect()) && test.test(v));
        if (view == null) {
            // Failing here gives a clear message instead of a NullPointerException in the caller.
            throw new AssertionError("not on screen");
        }
        return view;
    }

    /** Taps the view on screen that shows this text or has it as description. */
    private void click(int text) {
        // The resource id is resolved to its text first, so icon-only buttons match by content
        // description and text buttons match by exact text.
        String label = shell.getString(text);
        shown(v -> label.equals(v.getContentDescription())
                || v instanceof TextView && ((TextView) v).getText().toString().equals(label)).performClick();
        settle();
    }

    private GridView grid() {
        // Returns null when no grid is shown, which menu uses to tell whether the menu is already
        // open.
        return (GridView) find(shell.getWindow().getDecorView(), v -> v instanceof GridView && v.isShown());
    }

    /** Taps the browser's menu item with this title, opening the menu first. */
    private void menu(int title) {
        // The menu is opened only when no grid is on screen, so a grid that is already shown is
        // used as it is instead of being tapped again.
        if (grid() == null) {
            shell.findViewById(R.id.browser_menu).performClick();
            settle();
        }
        GridView grid = grid();
        // Items are matched by their title resource rather than their text, because the shown
        // title can change: the first test sees the R.string.a item showing R.string.bi text.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((GridItem) grid.getAdapter().getItem(i)).getTitleRes() == title) {
                // getChildAt(i) stands for adapter position i, which holds only while the grid is
                // laid out from its first item.
                grid.performItemClick(grid.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + shell.getString(title));
    }

    /** Picks an item of the menu dialog showing now. */
    private static void choose(String item) {
        // The list is looked up in the most recently shown dialog, so it must be called right
        // after the action that opened the menu dialog.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view and compared by its
            // flattened text, so an item is found by what it displays.
            if (item.equals(texts(list.getAdapter().getView(i, null, list)))) {
                list.performItemClick(list, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Fills in the edit field of the dialog showing now and confirms it. */
    private static void confirm(String edit) {
        Screens.fillAndConfirm(edit);
        settle();
    }

    private RecyclerView list() {
        // The pager is itself a RecyclerView whose adapter is a FragmentStateAdapter; skipping it
        // returns the content list inside the current page.
        RecyclerView list = (RecyclerView) shown(v -> v instanceof RecyclerView
                && !(((RecyclerView) v).getAdapter() instanceof FragmentStateAdapter));
        // A forced 1000 by 4000 pixel layout binds rows as children straight away, so for these
        // short lists child i is row i from the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The shown texts of each row of the list on screen. */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        // Only children that are laid out are read, so rows beyond the 4000 pixel height would not
        // be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private View row(int position) {
        // Each call lays the list out again, so the row reflects whatever the previous action
        // changed.
        return list().getChildAt(position);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView that is invisible or gone counts as empty, and empty strings are dropped
            // below, so a row with a hidden subtitle reads "A" rather than "A|".
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        List<String> texts = new ArrayList<>();
        // The instanceof check sits in the loop condition, so a view that is neither text nor
        // group yields the empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        // For example, a search hit in folder Work reads "C|Work" and a bookmark row that shows
        // only its title reads "A".
        return String.join("|", texts);
    }

    private WebView webView() {
        return Screens.webView(shell);
    }

    @Test
    public void aPageBookmarkedThroughTheMenuIsListedAndOpensInTheTab() {
        // The WebView is taken before any navigation so that its shadow can report the last URL
        // loaded at the end.
        WebView view = webView();
        menu(R.string.a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Field R.id.as of the add dialog starts with the address of the page opened in start.
        assertEquals("http://example.com/a", ((EditText) dialog.findViewById(R.id.as)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ar)).setText("Example A");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        dialog.findViewById(R.id.dg).performClick();
        settle();
        // Stored bookmarks read as "folder|title|url"; an empty folder name is the root, and
        // searchInFolder with an empty query and folder returns them all.
        assertEquals(List.of("|Example A|http://example.com/a"), Screens.stored(db.searchInFolder("", "", 0)));

        // The menu is reopened by hand to read item titles: once the page is bookmarked, the item
        // with title resource R.string.a shows R.string.bi.
        shell.findViewById(R.id.browser_menu).performClick();
        settle();
        GridView grid = grid();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            GridItem item = (GridItem) grid.getAdapter().getItem(i);
            if (item.getTitleRes() == R.string.a) {
                assertEquals(shell.getString(R.string.bi), item.getTitle());
            }
        }
        // The same item now opens the dialog with the saved title, which is dismissed without
        // saving.
        menu(R.string.a);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Example A", ((EditText) dialog.findViewById(R.id.ar)).getText().toString());
        dialog.dismiss();

        // Moving to another page first means that tapping the bookmark has to navigate back to the
        // saved address.
        view.loadUrl("http://example.com/b");
        menu(R.string.g);
        // A bookmark row shows only its title; the URL is not among its visible texts.
        assertEquals(List.of("Example A"), rows());
        row(0).performClick();
        settle();
        // Tapping a bookmark returns to the browser fragment and loads its URL in the same
        // WebView.
        assertTrue(shell.getBrowserFragment().isVisible());
        assertEquals("http://example.com/a", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theAddBookmarkDialogSavesIntoTheChosenFolder() {
        // Seeding one bookmark in Work makes that folder exist for the chooser.
        db.insert(new HistoryItem("https://c.example/", "C", "Work"));
        menu(R.string.a);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dm).performClick();
        settle();
        // The chooser list is found in the dialog's own window, not the activity's, and only where
        // it is on screen.
        RecyclerView folders = (RecyclerView) find(dialog.getWindow().getDecorView(), v -> v.getId() == android.R.id.list
                && v.getGlobalVisibleRect(new Rect()));
        // Row 0 is the R.string.ht entry and row 1 is Work, so child 1 below picks Work.
        assertEquals(shell.getString(R.string.ht) + "|Work", texts(folders));
        folders.getChildAt(1).performClick();
        settle();
        assertEquals("Work", ((TextView) dialog.findViewById(R.id.dm)).getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        dialog.findViewById(R.id.dg).performClick();
        settle();
        // No title was typed, so the new bookmark uses the page URL as its title; passing false
        // leaves the ".." row out of the listing.
        assertEquals(List.of("Work|C|https://c.example/", "Work|http://example.com/a|http://example.com/a"),
                Screens.stored(db.getFolderItems("Work", false)));
    }

    @Test
    public void aBookmarkMovesIntoANewFolderIsEditedAndItsDeleteUndone() {
        db.insert(new HistoryItem("https://a.example/", "A", ""));
        db.insert(new HistoryItem("https://b.example/", "B", ""));
        menu(R.string.g);
        assertEquals(List.of("A", "B"), rows());

        // Tapping R.string.q, then row 1 (B), then R.string.bookmark_move and R.string.z opens a
        // name dialog; confirming "Work" puts B into a new folder.
        click(R.string.q);
        row(1).performClick();
        click(R.string.bookmark_move);
        click(R.string.z);
        confirm("Work");
        row(1).performClick();
        settle();
        // In the list, folders come before bookmarks, so Work is row 0 and A is row 1.
        assertEquals(List.of("Work", "A"), rows());

        row(0).performClick();
        settle();
        // Inside a folder, row 0 is the ".." entry, so B sits at row 1.
        assertEquals(List.of("..", "B"), rows());
        row(1).performLongClick();
        // Choosing R.string.q from the long-press menu opens the editor with title field R.id.ar,
        // and R.string.dh saves the change.
        choose(shell.getString(R.string.q));
        ((EditText) shown(v -> v.getId() == R.id.ar)).setText("B2");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        click(R.string.dh);
        assertEquals(List.of("..", "B2"), rows());

        row(1).performLongClick();
        choose(shell.getString(R.string.l));
        // After the delete only ".." remains and the database holds A alone; R.string.k6 then
        // brings B2 back into Work under its edited title.
        assertEquals(List.of(".."), rows());
        assertEquals(List.of("|A|https://a.example/"), Screens.stored(db.searchInFolder("", "", 0)));
        click(R.string.k6);
        assertEquals(List.of("..", "B2"), rows());
        assertEquals(List.of("Work|B2|https://b.example/"), Screens.stored(db.getFolderItems("Work", false)));
    }

    @Test
    public void aFolderMadeWhileTheFolderChooserStillLoadsIsListed() {
        db.insert(new HistoryItem("https://a.example/", "A", ""));
        menu(R.string.g);
        click(R.string.q);
        row(0).performClick();
        // A fresh TestScheduler runs nothing until its clock is advanced, so from here on io work
        // such as the folder chooser's load stays pending while the new folder is made.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        click(R.string.bookmark_move);
        click(R.string.z);
        confirm("Work");
        // Only Work shows, because A was the sole bookmark and has moved into it.
        assertEquals(List.of("Work"), rows());
    }

    @Test
    public void theWindowsDefaultKeyboardModeComesBackWhenTheBookmarksClose() {
        WindowManager.LayoutParams attrs = shell.getWindow().getAttributes();
        // The mode is set to a known value first so the test can see that exact value restored.
        attrs.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        shell.getWindow().setAttributes(attrs);
        menu(R.string.g);
        // While the bookmark screen is shown the window uses ADJUST_NOTHING; going back must
        // restore the earlier mode.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, shell.getWindow().getAttributes().softInputMode);
        shell.onBackPressed();
        settle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED, shell.getWindow().getAttributes().softInputMode);
    }

    @Test
    public void afterAFolderIsDeletedAllSelectsEveryRowAndADragStoresTheOrderShown() {
        db.insert(new HistoryItem("https://a.example/", "A", ""));
        db.insert(new HistoryItem("https://b.example/", "B", ""));
        db.insert(new HistoryItem("https://c.example/", "C", "Home"));
        db.insert(new HistoryItem("https://d.example/", "D", "Work"));
        menu(R.string.g);
        // Folders come first, and Home sorts before Work, so row 0 is Home; deleting it also needs
        // the dialog's confirm button.
        row(0).performLongClick();
        choose(shell.getString(R.string.l));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        settle();
        // Home and its bookmark C are gone, which leaves Work, A and B.
        assertEquals(List.of("Work", "A", "B"), rows());

        click(R.string.q);
        click(R.string.bookmark_select_all);
        // The count reads 2 although three rows are shown, so the folder row is not counted by
        // select all.
        assertEquals(shell.getString(R.string.cw, 2), ((TextView) shown(v -> v.getId() == R.id.de)).getText().toString());
        click(R.string.dh);

        // B dragged by its icon above A
        RecyclerView list = list();
        // Row 2 is B; the touch starts one pixel inside its R.id.bn view, halfway down the row.
        View from = row(2);
        float x = from.findViewById(R.id.bn).getLeft() + 1, y = from.getTop() + from.getHeight() / 2f;
        // With 100 pixel rows, and B's row starting at 200, y goes 250, 249, 130 and 130: a
        // one-pixel nudge and then 1.2 rows up, which lands over A before the finger lifts.
        float[] ys = {y, y - 1, y - 1.2f * from.getHeight(), y - 1.2f * from.getHeight()};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Settling after each event lets the list act on one step before the next arrives.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x, ys[i], 0));
            settle();
        }
        assertEquals(List.of("Work", "B", "A"), rows());
        // Closing and reopening the screen shows that the dragged order was saved, not only drawn.
        shell.onBackPressed();
        settle();
        menu(R.string.g);
        assertEquals(List.of("Work", "B", "A"), rows());
    }

    @Test
    public void searchingFromTheRootFindsBookmarksInEveryFolder() {
        db.insert(new HistoryItem("https://a.example/", "A", ""));
        db.insert(new HistoryItem("https://c.example/", "C", "Work"));
        menu(R.string.g);
        ((EditText) shown(v -> v.getId() == R.id.aq)).setText("c.example");
        settle();
        // A search started from the root finds C inside Work, and the row shows its folder name.
        assertEquals(List.of("C|Work"), rows());
    }

    @Test
    public void historyListsVisitsNewestFirstAndFindsOne() {
        WebView view = webView();
        // The test calls the client's onPageFinished itself for each page, and the history then
        // holds both visits.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://example.com/a");
        view.loadUrl("http://example.org/b");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://example.org/b");
        menu(R.string.u);
        List<String> shown = rows();
        // The row list is the failure message, so a wrong count shows what was listed.
        assertEquals(shown.toString(), 2, shown.size());
        assertTrue(shown.get(0).contains("example.org/b"));
        assertTrue(shown.get(1).contains("example.com/a"));

        ((EditText) shown(v -> v.getId() == R.id.aq)).setText("example.com");
        settle();
        shown = rows();
        assertEquals(shown.toString(), 1, shown.size());
        assertTrue(shown.get(0).contains("example.com/a"));
    }

    @Test
    public void anExportReadBackByTheImportGivesTheSameBookmarks() {
        // The title and URL carry &, < and >, which the HTML export has to escape for the import
        // to read them back.
        db.insert(new HistoryItem("https://a.example/?q=1&r=2", "A & <B>", ""));
        db.insert(new HistoryItem("https://c.example/", "C", "Work"));
        List<String> before = Screens.stored(db.searchInFolder("", "", 0));
        menu(R.string.g);
        Uri file = Uri.fromFile(new File(shell.getFilesDir(), "export.html"));
        ShadowActivity activity = shadowOf((Activity) shell);

        click(R.string.bookmark_more);
        choose(shell.getString(R.string.dw));
        // Choosing R.string.dw starts ACTION_CREATE_DOCUMENT; receiveResult answers it with a file
        // in the app's files directory, as a document picker would.
        ShadowActivity.IntentForResult create = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        activity.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(file));
        settle();
        assertEquals(shell.getString(R.string.bk), ShadowToast.getTextOfLatestToast());

        // Every bookmark is deleted, so whatever the import brings back can only come from the
        // exported file.
        for (HistoryItem item : db.searchInFolder("", "", 0)) {
            db.deleteById(item.getId());
        }
        click(R.string.bookmark_more);
        choose(shell.getString(R.string.f6));
        ShadowActivity.IntentForResult open = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        activity.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        settle();

        // The restored bookmarks must match the snapshot taken before the export.
        assertEquals(before, Screens.stored(db.searchInFolder("", "", 0)));
        assertEquals(List.of("Work", "A & <B>"), rows());
    }

    /** A page titled with characters that a file name can't hold; its archive is an empty file. */
    @Implements(WebView.class)
    public static class TitledWebView extends ShadowWebView {
        /**
         * This shadow stands in for the WebView only in tests that name it in Config; the title
         * holds a colon and a question mark.
         */
        @Implementation
        protected String getTitle() {
            return "Alpha News: part 2?";
        }

        @Implementation
        protected void saveWebArchive(String filename) throws IOException {
            // An empty file is created at the path the app chooses, so the test can check that the
            // listed page points at it.
            new File(filename).createNewFile();
        }
    }

    @Test
    @Config(shadows = TitledWebView.class)
    public void aSavedPageIsListedAndOpensTheFileThatWasWritten() {
        WebView view = webView();
        // R.string.ag and then R.string.af save the current page; R.string.ag and then R.string.ac
        // list the saved pages.
        menu(R.string.ag);
        menu(R.string.af);

        menu(R.string.ag);
        menu(R.string.ac);
        // The listed name has the colon and question mark removed from the title, and other texts
        // follow it after the "|".
        assertTrue(rows().get(0).startsWith("Alpha News part 2|"));
        row(0).performClick();
        settle();
        // The last loaded URL is a file URI, and its path must be the archive that was written.
        File page = new File(Uri.parse(shadowOf(view).getLastLoadedUrl()).getPath());
        assertTrue(page.getPath(), page.exists());
    }
}
