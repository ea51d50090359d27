/*
 * Shows a list of download tasks whose ids are kept in app settings, loading them on an IO thread
 * and refreshing single rows when the task manager reports a change to a task id. Tapping a row
 * opens the task's output, and a long press offers a menu that leads to confirmRemove,
 * restartTask, copyPath or openFile. A selection mode switched on from the title bar lets several
 * rows be removed through one dialog. The tasks list is handed to the adapter, and each change to
 * it is followed by a matching adapter notify call and, where rows leave, an empty-state check.
 * Removals and restarts set a dirty flag, and onPause writes the current ids back to settings only
 * when that flag is set.
 */
package com.pelvevan.tasks;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;


import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FileOpener;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;

import app.core.download.TaskInfo;
import app.core.download.TaskManager;

import app.recycler.ItemHolder;
import app.recycler.SelectableAdapter;
import app.ui.adapter.SelectionManager.SelectionListener;
import app.ui.util2.ArrayUtils;
import app.ui.util2.ToastUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class TaskListFragment extends BaseRecyclerFragment {
    /**
     * Created in onViewCreated and filled by showTasks; restartTask stores whatever getTask
     * returns, and indexOfId drops null entries when it meets them.
     */
    private List<TaskInfo> tasks;
    private SelectableAdapter<TaskInfo> adapter;
    private TaskManager taskManager;
    private AppConfig prefs;
    /**
     * Set by confirmRemove, deleteSelected and restartTask, cleared only by saveTaskIds.
     */
    private boolean dirty = false;
    private TitleBarLayout toolbar;
    /**
     * Static, so the ids are generated once and shared by every instance of this fragment.
     */
    private static final int deleteItemId = ViewUtils.generateViewId();
    private static final int selectAllItemId = ViewUtils.generateViewId();
    private static final int selectItemId = ViewUtils.generateViewId();

    private void copyPath(int position) {
        ToastUtils.copyText(requireContext(), tasks.get(position).getPath(), getString(R.string.jv));
    }

    private void confirmDeleteSelected() {
        int[] selected = adapter.getSelectedPositions(false);
        if (selected.length <= 0) {
            return;
        }
        String[] entries = new String[selected.length];
        int[] checkedItems = new int[selected.length];
        // Sorting makes the dialog entries follow list order; entry i stands for list position
        // selected[i], which deleteSelected relies on when it maps the dialog's answer back to
        // positions.
        Arrays.sort(selected);
        for (int i = 0; i < selected.length; i++) {
            String name = tasks.get(selected[i]).getTitle();
            if (TextUtils.isEmpty(name)) {
                name = tasks.get(selected[i]).getPath();
            }
            entries[i] = name;
            // Each entry index 0 to n-1 is passed as the initial choice for the multi-choice list.
            checkedItems[i] = i;
        }
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.l);
        builder.setCanceledOnTouchOutside(false);
        builder.setMultiChoiceItems(entries, checkedItems);
        builder.setCheckBox(getString(R.string.fx), false);
        // The lambda keeps the sorted selected array, so the dialog's indices are translated
        // against the positions as they were when the dialog opened.
        builder.setPositiveButtonRes(R.string.c3, (v, result) -> deleteSelected(selected, v, result));
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    private void confirmRemove(int position) {
        // Set before the user answers, so even a cancelled dialog makes onPause rewrite the id
        // list.
        dirty = true;
        TaskInfo taskInfo = tasks.get(position);
        // Only a completed task gets the checkbox; for any other task the label is null, and on OK
        // removeOne always asks the manager to delete it.
        boolean withFiles = taskInfo.isCompleted();
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.l);
        builder.setMessageRes(withFiles ? R.string.fy : R.string.fz);
        builder.setCheckBox(withFiles ? getString(R.string.fx) : null, false);
        builder.setPositiveButtonRes(android.R.string.ok, (v, result) -> removeOne(position, withFiles, taskInfo, v, result));
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    // Searches from the end; null entries met on the way are dropped from the list.
    private int indexOfId(long taskId) {
        boolean removed = false;
        int index = -1;
        for (int i = tasks.size() - 1; i >= 0; i--) {
            TaskInfo taskInfo = tasks.get(i);
            if (taskInfo == null) {
                tasks.remove(i);
                adapter.notifyItemRemoved(i);
                removed = true;
            } else if (taskInfo.getId() == taskId) {
                index = i;
                // Stopping at the match means null entries nearer the start of the list are left
                // for a later search.
                break;
            }
        }
        // The empty state is checked again only when a null entry was actually removed.
        if (removed) {
            setEmptyState(tasks.isEmpty());
        }
        return index;
    }

    private long[] getTaskIds() {
        int count = tasks.size();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            // Ids come out in list order, which is the order saveTaskIds stores.
            ids[i] = tasks.get(i).getId();
        }
        return ids;
    }

    private void deleteSelected(int[] selected, View v, DialogBuilder.Result result) {
        boolean deleteFiles = result.checked;
        // These are indices into the dialog entries, not list positions; for example selected
        // {2,5,7} with result.selected {0,2} removes list positions 2 and 7.
        int[] indices = result.selected;
        if (indices != null && indices.length > 0) {
            // Highest positions first, so removals don't shift the ones still to come.
            ArrayUtils.sortDescending(indices);
            for (int taskIndex : indices) {
                int index = selected[taskIndex];
                TaskInfo taskInfo = tasks.get(index);
                // A task that is not completed is always deleted through the manager; a completed
                // one only when the checkbox was ticked, otherwise it just leaves this list.
                if (deleteFiles || !taskInfo.isCompleted()) {
                    taskManager.deleteTask(taskInfo.getId());
                }
                tasks.remove(index);
                adapter.notifyItemRemoved(index);
            }
            dirty = true;
            // Selection mode ends once any rows have gone, and the toast shows the count of
            // removed entries.
            adapter.setSelectionMode(false);
            setEmptyState(tasks.isEmpty());
            ToastUtils.show(requireContext(), getResources().getQuantityString(R.plurals.b, indices.length, indices.length));
        }
    }

    private void removeOne(int position, boolean withFiles, TaskInfo taskInfo, View v, DialogBuilder.Result result) {
        tasks.remove(position);
        adapter.notifyItemRemoved(position);
        setEmptyState(tasks.isEmpty());
        // withFiles false means the task was not completed, so the manager deletion always runs;
        // for a completed task it runs only when the checkbox was ticked.
        if (!withFiles || result.checked) {
            taskManager.deleteTask(taskInfo.getId());
        }
    }

    /**
     * Runs from the manager listener registered in showTasks; indexOfId also prunes null entries,
     * and an id not in this list is ignored.
     */
    private void refreshTask(long id) {
        int index = indexOfId(id);
        if (index >= 0) {
            TaskInfo task = taskManager.getTask(id);
            // A download the system no longer knows leaves the list.
            if (task == null) {
                tasks.remove(index);
                adapter.notifyItemRemoved(index);
                setEmptyState(tasks.isEmpty());
                return;
            }
            tasks.set(index, task);
            // RecyclerView throws if notified while it computes layout, so the notify is skipped
            // then and the row shows the new task at its next bind.
            if (!recyclerView.isComputingLayout()) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    private void onTaskClick(View v, int index) {
        openTask(tasks.get(index));
    }

    private boolean onTaskLongClick(View v, int index) {
        showActionMenu(v, index);
        return true;
    }

    /**
     * Runs on an IO scheduler; the saved ids from settings pick which tasks the manager returns.
     */
    private List loadTasks() {
        return taskManager.getTasks(prefs.getSavedTaskIds());
    }

    private void showTasks(List data) {
        tasks.addAll(data);
        if (tasks.isEmpty()) {
            setEmptyState(true);
        } else {
            onEmptyStateChanged(false);
            adapter.notifyDataSetChanged();
        }
        // The listener is registered only after loading, under key 1, the same key onDestroyView
        // removes.
        taskManager.addListener(1, id -> refreshTask(id));
    }

    private void onSelectClick(View v) {
        adapter.setSelectionMode(true);
    }

    private void onSelectAllClick(View v) {
        adapter.selectAll();
    }

    private void onDeleteClick(View v) {
        confirmDeleteSelected();
    }

    /**
     * item is the index of the chosen label in showActionMenu's four-entry array, so the cases
     * must keep that order.
     */
    private void onActionSelected(int position, AdapterView parent, View view, int item, long id) {
        switch (item) {
            case 0:
                confirmRemove(position);
                break;
            case 1:
                restartTask(position);
                break;
            case 2:
                copyPath(position);
                break;
            case 3:
                openFile(position);
                break;
        }
    }

    public static Bundle newArguments(boolean animated) {
        Bundle args = new Bundle();
        // Stored under "draggable", the key isDraggable reads.
        args.putBoolean("draggable", animated);
        return args;
    }

    private void openTask(TaskInfo taskInfo) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below Android N, permission check 0 must pass first, or nothing opens.
        if (sdkInt < Build.VERSION_CODES.N && !AppInfo.checkPermission(this, 0)) {
            return;
        }
        Pair<Integer, Intent> result = taskManager.getOpenIntent(taskInfo);
        // Code 0 with an intent launches it, code 1 shows a toast, and any other code does
        // nothing.
        if (result.first == 0 && result.second != null) {
            Intent intent = result.second;
            // On Android O and later an APK cannot be installed without the unknown-sources grant,
            // so the user is sent to that settings screen with request code 1 and must tap the
            // task again afterwards.
            if ("application/vnd.android.package-archive".equals(intent.getType())
                    && sdkInt >= Build.VERSION_CODES.O && !requireContext().getPackageManager().canRequestPackageInstalls()) {
                Intent allowInstall = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:com.pelvevan.vrm"));
                ((Activity) requireContext()).startActivityForResult(allowInstall, 1);
                return;
            }
            boolean ok = false;
            try {
                requireContext().startActivity(intent);
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception from startActivity, such as no app to handle the intent, ends in a
            // toast instead of a crash.
            if (!ok) {
                ToastUtils.show(requireContext(), R.string.gr);
            }
        } else if (result.first == 1) {
            ToastUtils.show(requireContext(), R.string.e1);
        }
    }

    private void restartTask(int index) {
        long id = taskManager.restartTask(tasks.get(index));
        // The manager returns -1 when the restart fails; otherwise the row is replaced by the task
        // fetched under the returned id.
        if (id == -1) {
            ToastUtils.show(requireContext(), R.string.dk);
        } else {
            dirty = true;
            tasks.set(index, taskManager.getTask(id));
            adapter.notifyItemChanged(index);
        }
    }

    private void saveTaskIds() {
        Timber.d("save task ids");
        // Without changes nothing is written, so the settings stay as loaded.
        if (!dirty) {
            return;
        }
        dirty = false;
        long[] ids = getTaskIds();
        if (ids.length == 0) {
            // An empty list is written as an empty string rather than skipped, so earlier ids do
            // not come back next time.
            prefs.setSavedTaskIds("");
            return;
        }
        // Stored as a comma-separated list of ids
        boolean notFirst = false;
        StringBuilder ret = new StringBuilder();
        for (long id : ids) {
            if (notFirst) {
                ret.append(",");
            } else {
                notFirst = true;
            }
            ret.append(id);

        }
        prefs.setSavedTaskIds(ret.toString());
    }

    private void openFile(int position) {
        // Permission check 2 must pass before anything opens.
        if (!AppInfo.checkPermission(this, 2)) {
            return;
        }
        TaskInfo task = tasks.get(position);
        // When opening by directory and file name fails, the full path is opened instead.
        if (!FileOpener.openFile(requireContext(), task.getDirectory(), task.getFileName())) {
            FileOpener.openPath(requireContext(), task.getPath());
        }
    }

    private void showActionMenu(View v, int position) {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setItemsArray(new String[]{requireContext().getString(R.string.l), requireContext().getString(R.string.a9),
                requireContext().getString(R.string.i), requireContext().getString(R.string.ae)}, (parent, view, item, id) -> onActionSelected(position, parent, view, item, id));
        // The menu is anchored to the long-pressed row.
        builder.showAnchored(v);
    }

    private class SelectionCallback implements SelectionListener {
        @Override
        public void onSelectionModeChanged(boolean selected) {
            // Entering selection mode shows the count title with 0, since nothing is chosen yet.
            toolbar.setTitle(selected ? getString(R.string.fg, 0)
                    : getString(R.string.o));
            // Group 2 holds the select-all and delete items, shown only in selection mode. Group 1
            // holds the select item, hidden while selecting or empty.
            toolbar.setMenuGroupVisible(2, selected);
            toolbar.setMenuGroupVisible(1, !selected && !showingEmpty);
            if (selected) {
                // In selection mode the navigation icon takes the cancel label.
                toolbar.setNavigationIcon(R.drawable.r,
                        android.R.string.cancel);
            } else {
                toolbar.setNavigationIcon(R.drawable.am, R.string.gx);
            }
        }

        @Override
        public void onSelectionCountChanged(int count) {
            toolbar.setTitle(getResources().getString(R.string.fg, count));
            // Deselecting the last item leaves selection mode on its own.
            if (count == 0) {
                adapter.setSelectionMode(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // Settings and the task manager must be set before loading starts, since loadTasks reads
        // both.
        prefs = AppLocator.getSettings();
        taskManager = TaskManager.getInstance(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        tasks = new ArrayList<>();
        adapter = new SelectableAdapter<TaskInfo>(R.layout.a7, tasks) {
            @Override
            protected void bindItem(ItemHolder holder, TaskInfo task, int position) {
                // Reads the adapter field, which is assigned before any row binds.
                boolean selected = adapter.isSelected(position);
                ViewUtils.setBackground(holder.itemView, selected
                        ? new ColorDrawable(Color.argb(0x40, 0x80, 0x80, 0x80))
                        : ContextCompat.getDrawable(TaskListFragment.this.requireContext(), R.drawable.g));
                String name = task.getTitle();
                holder.setText(R.id.dl, name.isEmpty() ? task.getPath() : name);
                holder.getView(R.id.c4).setVisibility(task.isOpenable()
                        ? View.VISIBLE : View.GONE);
                String desc;
                // Running and paused show downloaded and total size, successful only the total,
                // failed and any other status a fixed string.
                switch (task.getStatus()) {
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PAUSED:
                        desc = String.format("%s/%s", IntentUtils.formatSize(task.getDownloadedSize()),
                                IntentUtils.formatSize(task.getTotalSize()));
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        desc = IntentUtils.formatSize(task.getTotalSize());
                        break;
                    case DownloadManager.STATUS_FAILED:
                        desc = TaskListFragment.this.getString(R.string.dk);
                        break;
                    default:
                        desc = TaskListFragment.this.getString(R.string.dl);
                }
                holder.setText(R.id.e1, desc);
            }
        };
        adapter.setSelectionListener(new SelectionCallback());
        adapter.setOnItemClickListener((row, position) -> onTaskClick(row, position));
        adapter.setOnItemLongClickListener((row, position) -> onTaskLongClick(row, position));
        recyclerView.setAdapter(adapter);
        // Loads on IO and delivers on the main thread; AutoDispose ends the subscription with the
        // lifecycle so showTasks does not run after the fragment is gone, and errors are only
        // logged.
        Single.fromCallable(this::loadTasks).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showTasks, Timber::e);
        // Tied to the view lifecycle, so it leaves with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The first back press only leaves selection mode; otherwise the callback disables
                // itself and dispatches back again so the activity handles it as usual.
                if (adapter.isSelectionMode()) {
                    adapter.setSelectionMode(false);
                } else {
                    setEnabled(false);
                    TaskListFragment.this.requireActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    protected boolean isDraggable() {
        // Swipe-back is on when there are no arguments or the "draggable" key is absent.
        // newArguments writes that key.
        return getArguments() == null || getArguments().getBoolean("draggable", true);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout bar) {
        super.onHeaderCreated(bar);
        ToolbarHelper.setTitleFromResource(bar, R.string.o);
        // Group 1 holds the select item and group 2 the select-all and delete items, the groups
        // toggled by SelectionCallback and onEmptyStateChanged.
        bar.addMenuItem(new TitleBarLayout.MenuItem(selectItemId, 1, ContextCompat.getDrawable(requireContext(),
                R.drawable.au), getString(R.string.gc), false), this::onSelectClick);
        bar.addMenuItem(new TitleBarLayout.MenuItem(selectAllItemId, 2, null, getString(R.string.i5), false), this::onSelectAllClick);
        bar.addMenuItem(new TitleBarLayout.MenuItem(deleteItemId, 2, null, getString(R.string.l), false), this::onDeleteClick);

        // Kept for SelectionCallback and onEmptyStateChanged, which need the header built before
        // they run.
        toolbar = bar;
    }

    @Override
    protected void onEmptyStateChanged(boolean showing) {
        // The select item is hidden while the list is empty.
        toolbar.setMenuGroupVisible(1, !showing);

    }

    @Override
    public void onDestroyView() {
        // Same key as in showTasks, so refreshTask stops running once the view is gone.
        taskManager.removeListener(1);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Saving on every pause keeps the settings in step with removals and restarts whenever the
        // screen is left.
        saveTaskIds();
        super.onPause();
    }
}
