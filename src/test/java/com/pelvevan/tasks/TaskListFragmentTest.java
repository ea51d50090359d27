/*
 * Robolectric tests of the downloads list. A download is started through the web view's download
 * listener, and the test follows it in ShadowDownloadManager and in the RecyclerView of
 * TaskListFragment. RxJava's io scheduler is replaced with trampoline, so io work runs on the
 * calling thread and finishes before assertions; the scheduler is reset after each test. The
 * download id is read back from the saved task ids in AppLocator's settings, and broadcasts of
 * DOWNLOAD_COMPLETE together with a looper idle refresh the rows.
 */
package com.pelvevan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.Shell;
import com.pelvevan.adblock.Screens;
import com.pelvevan.config.AppLocator;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.vrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import app.core.download.TaskManager;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TaskListFragmentTest {
    private ActivityController<Shell> controller;
    private Shell shell;
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // Trampoline runs each io task at once on the thread that schedules it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        controller = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)).setup();
        shell = controller.get();
        // The shadow of the system DownloadManager lets tests read a request and set its status
        // and size.
        downloads = shadowOf((DownloadManager) shell.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void pageDownloadIsListedOpenedAndDeletedWithItsFile() throws Exception {
        // The file name comes from the Content-Disposition header, not from the URL.
        long id = startDownload("https://files.example/get?id=7", "attachment; filename=\"report.pdf\"");

        RecyclerView list = openDownloads();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("report.pdf", rowText(list, R.id.dl));
        assertEquals(shell.getString(R.string.dl), rowText(list, R.id.e1));

        // The download-complete broadcast refreshes the row; a tap opens the file.
        File file = new File(shell.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        // A real 2048-byte file is written, and the request is then marked successful with the
        // same size, so the row and the file agree.
        Files.write(file.toPath(), new byte[2048]);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setTotalSize(2048);
        shell.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        // After the broadcast and idle, the status text is replaced by the formatted size of 2048
        // bytes.
        assertEquals(IntentUtils.formatSize(2048), rowText(list, R.id.e1));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The type is derived from the .pdf name.
        assertEquals("application/pdf", open.getType());

        // Long press, Delete, tick "also delete the file", OK.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Screens.choose(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(shell.getString(R.string.fy), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // Clicking the row toggles the checkbox, so the file goes along with the entry.
        confirm.findViewById(R.id.dialog_checkbox_row).performClick();
        confirm.findViewById(R.id.dialog_confirm).performClick();
        idle();

        assertEquals(0, list.getAdapter().getItemCount());
        // Deleting also removes the request from the download system.
        assertNull(downloads.getRequest(id));
    }

    @Test
    public void downloadTheSystemNoLongerKnowsLeavesTheListOnRefresh() {
        long id = startDownload("https://files.example/a.zip", null);
        RecyclerView list = openDownloads();
        assertEquals(1, list.getAdapter().getItemCount());

        ((DownloadManager) shell.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        // The request was removed outside the app, so the refresh started by this broadcast drops
        // the row.
        shell.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void failedDownloadIsStartedAgainInItsPlace() {
        long id = startDownload("https://files.example/a.zip", null);
        // The failed status is set before the list opens, so the first bind already shows the
        // failure text.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        RecyclerView list = openDownloads();
        assertEquals(shell.getString(R.string.dk), rowText(list, R.id.e1));

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Screens.choose(1);
        // The saved ids are read after the activity is paused.
        controller.pause();

        assertNull(downloads.getRequest(id));
        long newId = Long.parseLong(AppLocator.getSettings().getSavedTaskIds());
        // The new request reuses the old URI, replaces the old id, and the row goes back to the
        // initial status text.
        assertEquals("https://files.example/a.zip", shadowOf(downloads.getRequest(newId)).getUri().toString());
        assertEquals(shell.getString(R.string.dl), rowText(list, R.id.e1));
    }

    /** A page hands a link to the web view's download listener; returns the id that is kept. */
    private long startDownload(String url, String contentDisposition) {
        WebView page = Screens.webView(shell);
        // The arguments are the user agent, the Content-Disposition, a null MIME type and a length
        // of 10.
        shadowOf(page).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", contentDisposition, null, 10);
        // Parsing assumes the saved ids string is a single number.
        return Long.parseLong(AppLocator.getSettings().getSavedTaskIds());
    }

    /** The menu's downloads item shows the downloads overlay. */
    private RecyclerView openDownloads() {
        Screens.clickMenuItem(shell, R.string.o);
        return Screens.find(Screens.fragment(shell, TaskListFragment.class).requireView(), RecyclerView.class);
    }

    private static String rowText(RecyclerView list, int id) {
        // Measuring and laying out the list makes the RecyclerView bind its rows; without that,
        // findViewHolderForAdapterPosition has no holder to return.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs what is posted to the main looper, such as the work that follows a broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
