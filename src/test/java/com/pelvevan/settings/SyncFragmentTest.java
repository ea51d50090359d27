/*
 * Robolectric tests that drive the sync settings screens against a SyncServer opened on a free
 * local port, which each test stops afterwards. Setup builds the Shell activity, points AppConfig
 * at that server, starts logged out with sync option 0, and then walks to the sync screen. The
 * tests then tap rows, confirm dialogs and wait for alerts or toasts as results come back from
 * background work. The await helper links the two sides: it lets background threads run in real
 * time and delivers what they post to the main looper.
 */
package com.pelvevan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.pelvevan.BrowserApp;
import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.FormPoster;
import com.pelvevan.file.PageLoader;
import com.pelvevan.file.ThreadHelper;
import com.pelvevan.vrm.R;

import app.adblock.AdBlocker;
import app.ui.Ids;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest {
    private static final String AD = "https://ads.example.net/x.js";

    private SyncServer server;
    private Shell shell;
    private AppConfig config;

    @Before
    public void openSyncAgainstTheStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and getAddress then gives the address that the
        // config is pointed at.
        server = new SyncServer(0);
        // Gives the WebView shadow a package, so code that asks for the current WebView package
        // gets a value.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        config = AppConfig.getInstance();
        config.setSyncServer(server.getAddress());
        // Each test starts logged out and on option 0, so its own login and server choice begin
        // from a known state.
        config.setLoggedIn(false);
        config.setSyncOption(0);
        // the menu's settings tile, then the rows that lead to sync
        Screens.openSettings(shell);
        // The same title is tapped twice, one screen after the other.
        tapRow(R.string.ie);
        tapRow(R.string.ie);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep followed by a main-looper idle, which is about
        // 5 s of real time; the sleep lets worker threads progress, and the idle delivers the
        // results they posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition is still false after the last round, this assertion fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void tapRow(int titleRes) {
        Screens.tapRow(shell, shell.getString(titleRes));
    }

    /** Waits for the alert with this message, then closes it. */
    private void awaitAlert(int messageRes) throws InterruptedException {
        // Each poll reads the latest dialog again and compares the message with contentEquals
        // because getText returns a CharSequence; once the dialog is confirmed it stops showing,
        // so the next call waits for a newer dialog.
        String message = shell.getString(messageRes);
        await(() -> {
            TextView text = dialog().findViewById(Ids.dialogMessage);
            return dialog().isShowing() && text != null && message.contentEquals(text.getText());
        });
        dialog().findViewById(Ids.dialogConfirm).performClick();
    }

    private void awaitToast(int textRes) throws InterruptedException {
        await(() -> shell.getString(textRes).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting keeps the toast that was just matched from satisfying a later wait for the
        // same text, as in the second success toast at the end of the first test.
        ShadowToast.reset();
    }

    private long timeoutAlerts() {
        // Counts every dialog shown so far with this message, not only the latest one, so callers
        // compare counts taken before and after a step.
        String message = shell.getString(R.string.c5);
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView text = d.findViewById(Ids.dialogMessage);
            return text != null && message.contentEquals(text.getText());
        }).count();
    }

    private void login(String name, String password) {
        // Only fills and confirms the form; callers wait for the outcome themselves.
        tapRow(R.string.km);
        Screens.fillAndConfirm(name, password);
    }

    @Test
    public void uploadThenDownloadIntoAClearedStateAndTheAccountLifecycle() throws Exception {
        login("ann lee", "secret");
        awaitToast(R.string.im);
        assertTrue(config.isLoggedIn());

        BookmarkDatabase db = BookmarkDatabase.getInstance(shell);
        // Empties the bookmarks so that the snapshot taken below holds just these two entries: one
        // with a query string and with an ampersand and quotes in its title, and one in a folder.
        db.replaceBookmarks(Collections.emptyList());
        db.insert(new HistoryItem("https://a.example/?q=1&r=2", "A & \"B\"", ""));
        db.insert(new HistoryItem("https://b.example/", "B", "Work"));
        List<String> uploaded = Screens.stored(db.searchInFolder("", "", 0));
        tapRow(R.string.ko);
        dialog().findViewById(Ids.dialogConfirm).performClick();
        awaitAlert(R.string.kg);

        // bookmarks over 48000 characters: confirmed, the upload goes without them
        AdBlocker adBlocker = BrowserApp.getAppComponent().getAdBlocker();
        adBlocker.addCustomRule("||ads.example.net^");
        for (int i = 0; i < 10; i++) {
            // Ten titles of 5000 characters each add 10 × 5000 = 50000 characters, which is over
            // the 48000 limit.
            db.insert(new HistoryItem("https://big.example/" + i, String.join("", Collections.nCopies(5000, "x")), ""));
        }
        tapRow(R.string.ko);
        dialog().findViewById(Ids.dialogConfirm).performClick();
        // The first alert has to be confirmed before the upload finishes with the same alert as
        // before.
        awaitAlert(R.string.bj);
        awaitAlert(R.string.kg);

        // Clears both the bookmarks and the rule before the download, so the two assertions after
        // the import can only pass on restored data.
        db.replaceBookmarks(Collections.emptyList());
        adBlocker.removeCustomRule("||ads.example.net^");
        assertFalse(adBlocker.shouldBlockUrl(AD, "https://page.example/"));
        tapRow(R.string.kn);
        dialog().findViewById(Ids.dialogConfirm).performClick();
        awaitAlert(R.string.jg);
        CountDownLatch imported = new CountDownLatch(1);
        // The countdown is queued on the same helper, and the test relies on it running after the
        // import work queued before it; the wait is bounded at 5 s.
        ThreadHelper.executeOnSingleThread(imported::countDown);
        assertTrue(imported.await(5, TimeUnit.SECONDS));
        assertEquals(uploaded, Screens.stored(db.searchInFolder("", "", 0)));
        assertTrue(adBlocker.shouldBlockUrl(AD, "https://page.example/"));

        tapRow(R.string.km);
        // Tapping the same row while logged in and confirming logs out at once, with no server
        // reply awaited.
        dialog().findViewById(Ids.dialogConfirm).performClick();
        assertFalse(config.isLoggedIn());
        login("ann lee", "wrong");
        awaitToast(R.string.kx);
        assertFalse(config.isLoggedIn());
        login("ann lee", "secret");
        await(config::isLoggedIn);

        // the delete form checks the password against the one login stored, before sending
        tapRow(R.string.cr);
        // A wrong password gives the same toast as a failed login and leaves the session in place.
        Screens.fillAndConfirm("wrong");
        awaitToast(R.string.kx);
        assertTrue(config.isLoggedIn());
        tapRow(R.string.cr);
        Screens.fillAndConfirm("secret");
        // The session ends as soon as the matching password is sent, before the alert arrives.
        assertFalse(config.isLoggedIn());
        awaitAlert(R.string.cu);
        // A different password now gets the success toast, so the old account is gone from the
        // server.
        login("ann lee", "other");
        awaitToast(R.string.im);
    }

    @Test
    public void choosingTheOtherServerLogsOutAndUsesItsAddresses() throws Exception {
        login("bo", "pw");
        awaitToast(R.string.im);
        tapRow(R.string.bz);
        // Choosing the second entry switches the option to 1 and logs out.
        Screens.choose(1);

        assertFalse(config.isLoggedIn());
        assertEquals(1, config.getSyncOption());
        // While a sync server address is set, the post URL is built from it.
        assertEquals(server.getAddress() + "/api/sync", config.getPostUrl());
        // Once the configured address is cleared, both URLs come from the built-in host for option
        // 1.
        config.setSyncServer("");
        assertEquals("https://us.app.browserhost.example/api/user?", config.getLoginUrl());
        assertEquals("https://us.app.browserhost.example/api/sync", config.getPostUrl());
    }

    @Test
    public void unreachableServerIsReportedAsAFailedRequest() throws Exception {
        login("cy", "pw");
        awaitToast(R.string.im);
        // With the server stopped, both the download and the upload end in the same alert, and
        // each one waits for its own dialog.
        server.stop();
        tapRow(R.string.kn);
        dialog().findViewById(Ids.dialogConfirm).performClick();
        awaitAlert(R.string.c0);
        tapRow(R.string.ko);
        dialog().findViewById(Ids.dialogConfirm).performClick();
        awaitAlert(R.string.c0);
    }

    @Test
    public void aLoaderOrSenderUsedAgainGivesTheNextRequestItsWholeTime() throws Exception {
        // takes connections and answers only when the test does
        try (ServerSocket slow = new ServerSocket(0)) {
            // This socket accepts connections but answers only when the test writes to it, so a
            // request can be held open for as long as needed.
            String url = "http://127.0.0.1:" + slow.getLocalPort() + "/";
            PageLoader loader = new PageLoader(shell);
            List<String> pages = new ArrayList<>();
            loader.setListener(pages::add);
            loader.load(url);
            // Moves looper time 5 s forward while the first request is still unanswered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            try (Socket client = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request headers up to the blank line that ends them before answering.
                while (!request.readLine().isEmpty()) {
                }
                // The two-byte body matches the Content-Length, and the connection closes, so the
                // load can finish.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            await(() -> !pages.isEmpty());
            loader.load(url);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Four seconds into the second load, no such dialog has appeared, even though the
            // first load had already used five seconds of looper time.
            assertEquals(0, timeoutAlerts());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

            // a second send within the second after the first one ended
            long before = timeoutAlerts();
            // The count is taken after the second load's full 8 s, so a dialog from that load is
            // not charged to the sender.
            FormPoster sender = new FormPoster(shell);
            sender.send(config.getPostUrl(), Collections.emptyMap());
            awaitAlert(R.string.c0);
            // The slow socket never answers this send, and after 4 s the count is still unchanged.
            sender.send(url, Collections.emptyMap());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(before, timeoutAlerts());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
