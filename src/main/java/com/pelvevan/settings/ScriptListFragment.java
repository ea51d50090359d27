/*
 * Lists user scripts from a database, showing each one's name and decoded text, and lets the user
 * add, edit, view, copy and delete them. The scripts list is the adapter's backing list:
 * loadScripts reads the store on a cached background thread and appends the results through
 * runOnFragmentUi. Each later change edits this list first, notifies the adapter, and then writes
 * to the store through executeOnSingleThread. Script text is kept encoded by TextCodec inside each
 * entity and decoded whenever it is shown or edited. A delete is sent as an update with an empty
 * name and script, which updateScript recognises.
 */
package com.pelvevan.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.UserScriptEntity;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.TextCodec;
import com.pelvevan.file.ThreadHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.vrm.R;

import app.ui.adapter.EmptyAwareAdapter;
import app.ui.adapter.ViewHolder;
import app.ui.util2.StringUtils;
import app.ui.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ScriptListFragment extends BaseListFragment {
    /**
     * Created in createAdapter and handed to the adapter, so adding to or removing from it changes
     * what the list shows after notifyDataSetChanged.
     */
    private List<UserScriptEntity> scripts;
    /**
     * Assigned in onViewCreated; the background load, save and delete all use it.
     */
    private BookmarkDatabase scriptStore;
    private EmptyAwareAdapter<UserScriptEntity> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before the background load is started, because loadScripts reads it.
        scriptStore = BookmarkDatabase.getInstance(getContext());
        ThreadHelper.executeOnCachedThread(() -> {
            loadScripts();
        });

        listView.setOnItemClickListener((AdapterView<?> adapterView, View item, int position, long id) -> {
            onItemClick(adapterView, item, position, id);
        });
        listView.setOnItemLongClickListener((AdapterView<?> adapterView, View item, int position, long id) -> {
            onItemLongClick(adapterView, item, position, id);
            // Returning true consumes the long press, so the click handler does not also open the
            // edit dialog.
            return true;
        });
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout layout) {
        super.onHeaderCreated(layout);
        ToolbarHelper.setTitleFromResource(layout, R.string.ii);
        // This one toolbar button opens the two-item menu built in showMoreMenu.
        TitleBarLayout.MenuItem item = TitleBarLayout.MenuItem.create(getContext(),
                R.drawable.ak, R.string.aq);
        layout.addMenuItem(item, (View v) -> {
            showMoreMenu(v);
        });
    }

    @Override
    protected ListAdapter createAdapter() {
        AppLocator.getSettings();
        // loadScripts appends into this same list, so loaded rows appear once the adapter is
        // notified.
        scripts = new ArrayList<>();
        adapter = new EmptyAwareAdapter<UserScriptEntity>(getContext(), R.layout.a6, scripts) {
            @Override
            protected void bindView(ViewHolder holder, UserScriptEntity item, int position) {
                holder.setText(R.id.bc, item.getName());
                // The row preview is the decoded text passed through StringUtils.truncate with a
                // limit of 1024; the view and edit dialogs show the whole decoded text.
                holder.setText(R.id.b_, StringUtils.truncate(
                        TextCodec.decodeBase64(item.getEncodedValue()),
                        1024
                ));
            }
        };
        return adapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentHelper.reattachFragmentIfEnabled(this);
    }

    private void onMoreMenuClicked(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions follow showMoreMenu's array: 0 opens the add dialog, 1 opens the addons URL
        // from AppConfig.
        if (position == 0) {
            showAddDialog();
        } else if (position == 1) {
            // 记录在线列表导入事件
            Analytics.getInstance().track("online");
            IntentUtils.openUrl(getContext(),
                    AppConfig.getInstance().getAddonsUrl());
        }
    }

    private void refreshList() {
        // Called once loading finishes; it also registers the listener that forwards empty or
        // non-empty changes to setEmptyState.
        adapter.notifyDataSetChanged();
        adapter.setOnEmptyChangeListener(isEmpty -> {
            setEmptyState(isEmpty);
        });
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position is used directly as an index into scripts, the same list the adapter displays.
        UserScriptEntity item = scripts.get(position);
        showEditDialog(item);
    }

    private boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        UserScriptEntity item = scripts.get(position);
        // 显示弹出菜单
        showScriptMenu(view, item);
        return true;
    }

    private void showScriptMenu(View view, UserScriptEntity item) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setItemsArray(new String[]{
        getContext()
            .getString(R.string.q),
        getContext()
            .getString(R.string.a8),
        getContext()
            .getString(R.string.l)
        },
        (AdapterView<?> parent, View v, int pos, long id) -> {
            onScriptMenuSelected(item,parent,v,pos,id);
        });
        // The menu is anchored to the long-pressed row.
        builder.showAnchored(view);
    }

    private void onScriptMenuSelected(UserScriptEntity item,
        AdapterView<?> parent, View view, int position, long id) {

        // Positions follow the array in showScriptMenu: 0 edit, 1 view with copy, 2 delete after
        // confirmation.
        switch (position) {
            case 0:
                showEditDialog(item);
                break;
            case 1:
                DialogBuilder copyBuilder = DialogBuilder.create(getContext());
                copyBuilder.setTitle(item.getName());
                // The full decoded script is shown here, unlike the truncated preview in the row.
                copyBuilder.setMessage(TextCodec.decodeBase64(item.getEncodedValue()));
                copyBuilder.setPositiveButtonRes(android.R.string.ok, null);
                copyBuilder.setNeutralButtonRes(R.string.k,
                    (v) -> {
                        ScriptListFragment.this.copyScript(item,v);
                    }
                );
                copyBuilder.show();
                break;
            case 2:
                DialogBuilder deletionBuilder = DialogBuilder.create(getContext());
                deletionBuilder.setTitleRes(R.string.l);
                // The confirmation shows the name and the full decoded script so the user sees
                // what will be removed.
                deletionBuilder.setMessage(item.getName() + "\n\n"
                        + TextCodec.decodeBase64(item.getEncodedValue()));
                deletionBuilder.setPositiveButtonRes(android.R.string.ok,
                    (v,r) -> {
                        // Deletion happens only on OK; the cancel button just closes the dialog.
                        ScriptListFragment.this.deleteScript(item, v, r);
                    }
                );
                deletionBuilder.setNegativeButtonRes(android.R.string.cancel, null);
                deletionBuilder.show();
                break;
        }
    }

    private void showMoreMenu(View view) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setItemsArray(new String[]{
            getContext().getString(R.string.aq),
            getContext().getString(R.string.ek)
        }, (AdapterView<?> parent, View v, int position, long id) -> {
            onMoreMenuClicked(parent, v, position, id);
        });
        builder.showAnchored(view);
    }

    private void showAddDialog() {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setTitleRes(R.string.aq);

        // Field order matters: onAddConfirmed reads edits[0] as the name and edits[1] as the
        // script.
        builder.addEditTextHintRes("", R.string.i0, 1);
        builder.addEditTextHintRes("", R.string.hy, 8);
        builder.setPositiveButtonRes(android.R.string.ok,
            (v,r) -> {
                ScriptListFragment.this.onAddConfirmed(v,r);
            }
        );
        builder.show();
    }

    private void showEditDialog(UserScriptEntity item) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        builder.setTitleRes(R.string.q);
        // Disable touch events outside dialog
        builder.setCanceledOnTouchOutside(false);
        // 显示名称及解码值
        builder.addEditTextHintRes(item.getName(), R.string.i0, 1);
        // The script field is prefilled with the decoded text; onEditConfirmed re-encodes it
        // through updateScript.
        builder.addEditTextHintRes(TextCodec.decodeBase64(item.getEncodedValue()), R.string.hy, 8);
        builder.setPositiveButtonRes(android.R.string.ok,
            (v,r) -> {
                ScriptListFragment.this.onEditConfirmed(item,v,r);
            }
        );
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    private void onEditConfirmed(UserScriptEntity item, View view, DialogBuilder.Result result) {
        // Either field empty leaves the script unchanged. Only deleteScript passes empty strings, so
        // an edit never deletes.
        if (TextUtils.isEmpty(result.edits[0]) || TextUtils.isEmpty(result.edits[1])) {
            return;
        }
        updateScript(item, result.edits[0], result.edits[1]);
    }

    private void onAddConfirmed(View view, DialogBuilder.Result result) {
        // Both fields are required; if either is empty nothing is added, logged or saved.
        String name = result.edits[0];
        String script = result.edits[1];
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(script)) {
            return;
        }
        Analytics.getInstance().track("add");
        UserScriptEntity item = new UserScriptEntity();
        item.setName(name);
        // Only the encoded form is kept in the entity, matching what the list decodes for display.
        item.setEncodedValue(TextCodec.encodeBase64(script));

        // Added at index 0 so the new script appears at the top of the list.
        scripts.add(0, item);
        // The database insert runs off the calling thread while the list updates right away.
        ThreadHelper.executeOnSingleThread(() -> {
            saveScript(item);
        });

        adapter.notifyDataSetChanged();
    }

    private void copyScript(UserScriptEntity item, View view) {
        // Copies the decoded text, not the stored encoded value.
        ToastUtils.copyText(getContext(),
                TextCodec.decodeBase64(item.getEncodedValue()),
                getString(R.string.ju));
    }

    private void deleteScript(UserScriptEntity item, View view, DialogBuilder.Result result) {
        // An empty name and script are the deletion signal that updateScript checks for.
        updateScript(item, "", "");
    }

    // 置于后台线程
    private void saveScript(UserScriptEntity item) {
        scriptStore.insertScript(item);
    }

    private void loadScripts() {
        // Runs on the background thread started in onViewCreated; only the list change and refresh
        // are posted back through runOnFragmentUi.
        List<UserScriptEntity> loaded = scriptStore.loadAll();
        ThreadHelper.runOnFragmentUi(ScriptListFragment.this, () -> {
            scripts.addAll(loaded);
            refreshList();
        });
    }

    /**
     * 更新
     *
     * @param item
     * @param name
     * @param script 空字符串表示待删除
     */
    private void updateScript(UserScriptEntity item, String name, String script) {
        // A null item leaves the list and the store untouched.
        if (item == null) {
            return;
        }
        boolean isDeletion = false;
        // Comparing with "" is an empty-string check; either field empty marks a deletion.
        if ("".equalsIgnoreCase(name) || "".equalsIgnoreCase(script)) {
            isDeletion = true;
            // Removed from the list at once; the database delete follows on the background thread.
            scripts.remove(item);
        } else {
            // The entity is changed in place, so the existing row shows the new values after
            // notify without replacing the object.
            item.setName(name);
            item.setEncodedValue(TextCodec.encodeBase64(script));
        }
        // isDeletion is reassigned above and so cannot be captured by the lambda; this final copy
        // can.
        final boolean finalIsDeletion = isDeletion;
        ThreadHelper.executeOnSingleThread(() -> {
            syncScript(finalIsDeletion, item);
        });
        adapter.notifyDataSetChanged();
    }

    private void syncScript(boolean isDeletion, UserScriptEntity item) {
        // 非主线程操作
        if (isDeletion) {
            // The row to delete is located by the entity's encoded value.
            scriptStore.deleteByValue(item.getEncodedValue());
        } else {
            // Edits reuse insertScript with the changed entity, the same call used for new
            // scripts.
            scriptStore.insertScript(item);
        }
    }
}
