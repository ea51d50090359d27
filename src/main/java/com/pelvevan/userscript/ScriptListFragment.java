/*
 * Shows every stored script pointer with a checkbox, checked unless its id is in the settings'
 * disabled-id list, and lets the user open, add, swipe away or long-press-remove scripts. Loading
 * runs on an io thread and results land on the main thread. A removal takes the row out at once,
 * and a confirm dialog then either restores it or deletes it in the background. Opening the editor
 * registers a one-shot "script_result" listener; a result with an id re-queries that one pointer
 * to replace or prepend its row. onPause writes the disabled ids and reloads the pointer manager
 * when the flags show a change.
 */
package com.pelvevan.userscript;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.AddonPointer;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.vrm.R;

import app.ui.dialog.ConfirmDialog;
import app.recycler.ItemHolder;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ArrayUtils;

import lib.ui.view.ViewUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Lists stored scripts with enable checkboxes, swipe and long-press removal, and an add menu; onPause
 * pushes any changes to the pointer manager.
 */
public class ScriptListFragment extends BaseRecyclerFragment {

    /**
     * Package-private so ScriptFieldInjector can assign them; all three are read only after
     * onCreate's injection.
     */
    BookmarkDatabase repository;
    ScriptPointerManager pointerManager;
    AppConfig settings;

    /**
     * Set only by checkbox toggles; it gates rewriting the disabled-id list in onPause.
     */
    private boolean enabledChanged = false;
    /**
     * Set by removals and by saved edits; either flag makes onPause reload the pointer manager.
     */
    private boolean scriptChanged = false;
    /**
     * Backing list shared with the adapter; it is changed in place with a matching adapter
     * notification, so the reference must not be replaced.
     */
    private List<AddonPointer> scripts;
    private SimpleListAdapter<AddonPointer> adapter;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        scripts = new ArrayList<>();
        adapter = new SimpleListAdapter<AddonPointer>(R.layout.aa, scripts) {

            // Marks the toggle for onPause; until then the item's own flag is the only record of
            // it.
            private void onCheckedChanged(AddonPointer pointer, CompoundButton buttonView, boolean checked) {
                enabledChanged = true;
                pointer.setEnabled(checked);
            }

            @Override
            protected void bindItem(ItemHolder holder, AddonPointer item, int position) {
                holder.setText(R.id.dv, item.getRemark());
                CheckBox checkBox = holder.getView(R.id.aj);
                // Clears the old listener first because a recycled holder still carries the
                // listener of the item it showed before. Without this, setChecked would fire that
                // listener, flipping that item's flag and setting enabledChanged.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(item.isEnabled());
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(item, buttonView, isChecked));
            }
        };
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::showItemMenu);
        recyclerView.setAdapter(adapter);

        // A swipe toward the start edge removes a row; onMove returns false, so dragging to
        // reorder does nothing.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.START
        ) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // For a holder no longer bound, the adapter position is -1
                // (RecyclerView.NO_POSITION), which removeScriptAt ignores.
                int position = viewHolder.getAdapterPosition();
                removeScriptAt(position);
            }
        });
        helper.attachToRecyclerView(recyclerView);

        loadList();
    }

    private void loadList() {
        // fromCallable and doOnSuccess both run on the io scheduler, so the settings read and flag
        // marking finish before showScripts gets the list on the main thread.
        Single.fromCallable(this::loadScripts)
                .doOnSuccess(this::markEnabledScripts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showScripts, Timber::e);
    }

    private void markEnabledScripts(List<AddonPointer> list) {
        // Example: disabled ids [4] with pointers 2, 4 and 9 leaves only pointer 4 unchecked.
        int[] disabledIds = settings.getDisabledIds();
        for (AddonPointer item : list) {
            item.setEnabled(!ArrayUtils.contains(disabledIds, item.getId()));
        }
    }

    private List<AddonPointer> loadScripts() {
        return repository.getAllPointers();
    }

    private void showScripts(List<AddonPointer> list) {
        // Refills the shared list instead of swapping the reference, since the adapter holds that
        // same list.
        scripts.clear();
        scripts.addAll(list);
        adapter.notifyDataSetChanged();
        setEmptyState(scripts.isEmpty());
    }

    /**
     * Both menu entries act on the position captured at long-press time.
     */
    private boolean showItemMenu(View view, int position) {
        DialogBuilder dlg = DialogBuilder.create(view.getContext());
        dlg.setItemsArray(new String[]{getString(R.string.q),
                getString(R.string.l)}, (parent, itemView, which, id) -> onItemMenuSelected(position, parent, itemView, which, id));
        dlg.showAnchored(view);
        return true;
    }

    private void onItemMenuSelected(int index, AdapterView parent, View v, int which, long id) {
        if (which == 0) {
            // Entry 0 opens the editor with the pointer's id; entry 1 takes the same removal path
            // as a swipe.
            openScriptEditor(scripts.get(index).getId());
        } else if (which == 1) {
            removeScriptAt(index);
        }
    }

    private void removeScriptAt(int index) {
        // Ignores stale positions, including -1 from a swipe on an unbound holder.
        if (index < 0 || index >= scripts.size()) {
            return;
        }
        // Stays true even if the removal is undone, so onPause still reloads pointers.
        scriptChanged = true;
        AddonPointer pointer = scripts.get(index);
        scripts.remove(index);
        adapter.notifyItemRemoved(index);
        setEmptyState(scripts.isEmpty());

        // One dialog callback puts the pointer back at its old index and the other deletes it from
        // the repository; until the delete runs, the row is gone only from the screen.
        String message = getString(R.string.ff, pointer.getRemark());
        ConfirmDialog dialog = new ConfirmDialog(requireActivity(), message, getString(R.string.k6), () -> {
            restoreScript(index, pointer);
        }, () -> {
            deleteScriptAsync(pointer);
        });
        dialog.show();
    }

    private void restoreScript(int index, AddonPointer pointer) {
        scripts.add(index, pointer);
        adapter.notifyItemInserted(index);
        // The list holds at least this row again, so the empty view is hidden.
        setEmptyState(false);
    }

    /**
     * Deletion is handed to the io scheduler and its outcome is not observed.
     */
    private void deleteScriptAsync(AddonPointer pointer) {
        Schedulers.io().scheduleDirect(() -> {
            deleteScript(pointer);
        });
    }

    private void deleteScript(AddonPointer pointer) {
        repository.deletePointer(pointer.getId());
    }

    private void onItemClick(View v, int index) {
        // A plain tap opens the editor for that row's id, the same as menu entry 0.
        openScriptEditor(scripts.get(index).getId());
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.ii);
        // The first item shows help; the second opens the add menu anchored to the tapped view.
        header.addMenuItem(new TitleBarLayout.MenuItem(ViewUtils.generateViewId(), 0, null, getString(R.string.er)), view -> {
            showHelp(view);
        });
        header.addMenuItem(TitleBarLayout.MenuItem.create(requireContext(), R.drawable.ak, R.string.aq), view -> {
            showAddMenu(view);
        });
    }

    private void showHelp(View view) {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(R.string.er);
        dialog.setMessageRes(R.string.io);
        dialog.setPositiveButtonRes(android.R.string.ok, null);
        dialog.show();
    }

    private void showAddMenu(View view) {
        DialogBuilder dlg = DialogBuilder.create(requireContext());
        String[] menus = new String[2];
        menus[0] = requireContext().getString(R.string.aq);
        menus[1] = requireContext().getString(R.string.ek);
        dlg.setItemsArray(menus, (parent, itemView, which, id) -> onAddMenuSelected(parent, itemView, which, id));
        dlg.showAnchored(view);
    }

    private void onAddMenuSelected(AdapterView parent, View view, int position, long id) {
        // Position 0 opens an empty editor; position 1 logs an analytics event and passes the
        // add-ons URL from AppConfig to IntentUtils.openUrl.
        if (position == 0) {
            //new empty script
            openNewScript();
        } else if (position == 1) {
            Analytics.getInstance().track("online");
            IntentUtils.openUrl(requireContext(), AppConfig.getInstance().getAddonsUrl());
        }
    }

    private void openNewScript() {
        // -1 makes the editor treat the script as new and insert it on save.
        openScriptEditor(-1);
    }

    private void openScriptEditor(int id) {
        // Registered with this fragment as lifecycle owner before each navigation, so the result
        // is delivered once this screen is started again; onScriptResult then clears the listener.
        getParentFragmentManager().setFragmentResultListener("script_result", this, (requestKey, result) -> onScriptResult(requestKey, result));
        FragmentHelper.replaceFragmentWithArgs(this, ScriptEditFragment.class, ScriptEditFragment.newArgsForId(id));
    }

    private void onScriptResult(String requestKey, Bundle result) {
        Timber.d("get result: %s", result);
        // The editor includes "id" only after a successful save, so an empty bundle leaves the
        // list untouched.
        if (result != null && result.containsKey("id")) {
            refreshScript(result.getInt("id"));
            scriptChanged = true;
        }
        getParentFragmentManager().clearFragmentResultListener("script_result");
    }

    private void refreshScript(int id) {
        Timber.d("refresh script data: %d", id);
        // Re-reads only the saved pointer instead of reloading the whole list.
        Single.fromCallable(() -> queryScript(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::updateScriptItem, Timber::e);
    }

    /**
     * Replaces the row with the same id, keeping its current checkbox state. When no row has that
     * id, as after saving a new script, it prepends the pointer as enabled. Example: saving
     * pointer 7 at index 2 updates index 2 only.
     */
    private void updateScriptItem(AddonPointer pointer) {
        int index = -1;
        for (int i = 0, size = scripts.size(); i < size; ++i) {
            if (scripts.get(i).getId() == pointer.getId()) {
                index = i;
                break;
            }
        }
        Timber.d("find index: %d", index);
        Timber.d("new item: %s", pointer);
        if (index >= 0) {
            pointer.setEnabled(scripts.get(index).isEnabled());
            scripts.set(index, pointer);
            adapter.notifyItemChanged(index);
        } else {
            setEmptyState(false);
            pointer.setEnabled(true);
            scripts.add(0, pointer);
            adapter.notifyItemInserted(0);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private AddonPointer queryScript(int id) {
        return repository.getPointer(id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Collects the ids of unchecked rows into an array sized for the worst case, then trims
        // it: rows 3, 7 and 9 with 7 unchecked give [7]. Removed rows are no longer in the list,
        // so their ids drop out of the saved set.
        if (enabledChanged) {
            int[] disabledIds = new int[scripts.size()];
            int pos = 0;
            for (AddonPointer item : scripts) {
                if (!item.isEnabled()) {
                    disabledIds[pos] = item.getId();
                    ++pos;
                }
            }
            settings.setDisabledIds(Arrays.copyOf(disabledIds, pos));
        }

        // The manager's reload reads the disabled ids from settings, so it comes after the write
        // above.
        if (enabledChanged || scriptChanged) {
            Timber.d("scripts changed, load script pointers");
            pointerManager.reloadPointers();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectorComponent.ViewInjectorComponentBuilder builder = ViewInjectorComponent.builder();
        builder.setAppComponent(BrowserApp.getAppComponent());
        // Fills repository, settings and pointerManager, which loadList and onPause read.
        builder.build().inject(this);
    }
}
