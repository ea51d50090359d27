/*
 * Runs the browser's update flow against a local UpdateServer that serves a seeded random package,
 * driving the Shell activity through settings, About and the update row. setUp writes the package,
 * starts the server and points the app's settings at its address. Each test then puts a copy in
 * the activity's external cache under the package's name, or leaves it alone, and waits for the
 * dialog that should follow. The check and the download run off the main thread, so waitForDialog
 * polls the main looper until a dialog with the expected confirm text shows. The last test drives
 * Downloader directly against a server of its own.
 */
package com.pelvevan.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.config.AppLocator;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled from a fixed seed in setUp, so every run serves the same bytes and the download can
     * be compared byte for byte.
     */
    private final byte[] apkBytes = new byte[200_001];
    private UpdateServer server;
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(apkBytes);
        File apk = folder.newFile("browser-2.apk");
        Files.write(apk.toPath(), apkBytes);
        // The test later reads "Faster pages" back as the update dialog's message, so the last
        // argument reaches that dialog.
        server = new UpdateServer(0, apk, 20991231, "Faster pages");
        // Gives Robolectric's WebView a current package, so the Shell activity built next finds
        // one when it asks.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Set after the activity is built; the update check only runs once the row is clicked.
        AppLocator.getSettings().setUpdateServer(server.getAddress());
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, even when a test failed.
        server.stop();
    }

    @Test
    public void updateRowDownloadsThePackageInPartsAndOffersToInstallIt() throws Exception {
        // A stale file under the package's name has another MD5, so it is downloaded again.
        File cached = new File(shell.getExternalCacheDir(), "browser-2.apk");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});

        clickUpdateRow();
        // The update dialog is told apart from others by its confirm text, R.string.p; clicking
        // its confirm button starts the download.
        Dialog update = waitForDialog(R.string.p);
        assertEquals("Faster pages", text(update, R.id.dialog_message));
        update.findViewById(R.id.dialog_confirm).performClick();

        Dialog install = waitForDialog(R.string.fc);
        assertEquals(shell.getString(R.string.gg), text(install, R.id.dialog_title));
        // The three stale bytes have been replaced by the full package, so the parts were joined
        // in order.
        assertArrayEquals(apkBytes, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void alreadyDownloadedPackageGoesStraightToInstall() throws Exception {
        // This copy equals the served bytes, so the flow skips the update dialog and the download.
        Files.write(new File(shell.getExternalCacheDir(), "browser-2.apk").toPath(), apkBytes);

        clickUpdateRow();
        waitForDialog(R.string.fc);
    }

    @Test
    public void installThatCannotStartSaysSo() throws Exception {
        Files.write(new File(shell.getExternalCacheDir(), "browser-2.apk").toPath(), apkBytes);
        // Lets the install permission check pass, while checkActivities makes starting an activity
        // that nothing resolves fail, so the install intent cannot start.
        shadowOf(shell.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(shell.getApplication()).checkActivities(true);
        // FileProvider keeps the folders of the first test that used it; this test has others.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is not public, and the cache is static, so clearing it makes FileProvider read
        // this test's folders afresh.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        clickUpdateRow();
        waitForDialog(R.string.fc).findViewById(R.id.dialog_confirm).performClick();
        // The failed start is reported with the toast R.string.gr.
        assertEquals(shell.getString(R.string.gr), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileWhoseLastBlockWouldStartAtItsEndIsDownloadedWhole() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        File small = folder.newFile("small.apk");
        Files.write(small.toPath(), bytes);
        UpdateServer smallServer = new UpdateServer(0, small, 20991231, "Small");
        File target = new File(folder.getRoot(), "small-copy.apk");
        CountDownLatch done = new CountDownLatch(1);
        // If 4 splits the 9 bytes into blocks of ceil(9/4) = 3, those start at 0, 3 and 6, and a
        // fourth would start at 9, the file's end; the copy must still match the whole file.
        Downloader downloader = new Downloader(smallServer.getAddress() + "/apk/small.apk", target.getPath(), 4);
        // The listener may run on the download's thread, so the latch hands completion over to the
        // test thread.
        downloader.setListener(progress -> {
            if (progress >= 1f) {
                done.countDown();
            }
        });
        downloader.resume();
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            smallServer.stop();
        }
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    /** The menu's settings, then About, then its update row. */
    private void clickUpdateRow() {
        Screens.openSettings(shell);
        clickRow("SettingsMenuFragment", 5);
        clickRow("AboutFragment", 12);
    }

    private void clickRow(String tag, long id) {
        // Runs pending main-thread work first, so the fragment transactions from the previous
        // click have placed the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = shell.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = Screens.find(fragment.requireView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by adapter item id, not by position, so the row is found wherever
            // it sits in the list.
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
                // Lets the click's fragment change run before the next lookup.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + id + " in " + tag);
    }

    /** The update check and the download run on other threads; their dialogs come on the main one. */
    private Dialog waitForDialog(int confirmText) throws InterruptedException {
        String expected = shell.getString(confirmText);
        // 200 polls of 50 ms give the background work about ten seconds.
        for (int i = 0; i < 200; i++) {
            // Idling runs whatever the background threads posted to the main looper, such as
            // showing a dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog can still be the previous step's, so its confirm text must match
            // as well.
            if (dialog != null && dialog.isShowing() && expected.equals(text(dialog, R.id.dialog_confirm))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + expected);
    }

    private static String text(Dialog dialog, int id) {
        // Assumes the view with the given id is a TextView; a missing view ends in a
        // NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
