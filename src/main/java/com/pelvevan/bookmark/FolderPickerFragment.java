/*
 * Standalone folder picker screen built on BaseRecyclerFragment. It reads the selected name from
 * its "folder" argument, loads folder names from BookmarkDatabase off the main thread, adds the
 * empty name and the selected one, sorts them by pinyin and lists them with FolderAdapter. Tapping
 * a row highlights it, publishes the name under "folderResult" on the parent fragment manager and
 * then goes back. The header's add item opens a text dialog, and the name typed there is added to
 * the list through addFolder. FolderAdapter tracks the selection by name, so the highlight
 * survives reloads and inserts.
 */
package com.pelvevan.bookmark;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.ImageTextView;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.vrm.R;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;
import app.ui.core.view.ViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;
import com.github.promeg.pinyinhelper.Pinyin;

public class FolderPickerFragment extends BaseRecyclerFragment {
    private FolderAdapter folderAdapter;
    private List<String> folders;

    public static Bundle createArguments(String folder) {
        // These are the arguments for this fragment. onViewCreated reads the "folder" key back and treats a
        // missing key as the empty name.
        Bundle bundle = new Bundle();
        bundle.putString("folder", folder);
        return bundle;
    }

    private void onNewFolderConfirmed(View view, DialogBuilder.Result result) {
        // Nothing is added when ChoiceUtils.isInvalid rejects the dialog's edit values.
        if (ChoiceUtils.isInvalid(result.edits, 1)) {
            return;
        }
        // The first edit field holds the name; addFolder ignores an empty name and moves an
        // existing one instead of duplicating it.
        folderAdapter.addFolder(result.edits[0]);
    }

    private void onFolderSelected(View view, int which, String folder) {
        Timber.d("select folder: %s", folder);
        folderAdapter.setSelectedFolder(folder);
        Bundle bundle = new Bundle();
        // The result uses the same "folder" key as createArguments, and the picker then closes with a
        // back press.
        bundle.putString("folder", folder);
        // A listener on the parent fragment manager for "folderResult" receives the chosen name.
        getParentFragmentManager().setFragmentResult("folderResult", bundle);
        // Goes back through the activity's back handling, which closes this screen.
        requireActivity().onBackPressed();
    }

    private String[] loadFolderNames() {
        return BookmarkDatabase.getInstance(this.requireContext()).getFolderNames();
    }

    private void showFolders(List result) {
        folders.clear();
        folders.addAll(result);
        folderAdapter.notifyDataSetChanged();
    }

    // showNewFolderDialog to create new folder
    private void showNewFolderDialog(View view) {
        DialogBuilder dialogBuilder = DialogBuilder.create(requireContext());
        dialogBuilder.setTitleRes(R.string.z);
        dialogBuilder.addEditTextHintRes("", R.string.et, 1);
        dialogBuilder.setPositiveButtonRes(android.R.string.ok, this::onNewFolderConfirmed);
        dialogBuilder.setNegativeButtonRes(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // recyclerView is inherited from BaseRecyclerFragment and is already set by the time
        // super.onViewCreated returns.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 创建用于存储文件夹的空列表
        folders = new ArrayList<>();
        // 创建适配器，并设置点击事件监听器
        folderAdapter = new FolderAdapter(folders);
        folderAdapter.setOnFolderClickListener(this::onFolderSelected);
        recyclerView.setAdapter(folderAdapter);
        // 获取传入的目录，并设置为选中状态
        String selected = "";
        if (getArguments() != null) {
            // A missing key or missing arguments both give "", the name for no folder.
            selected = getArguments().getString("folder", "");
        }
        // Set before the list loads; indexOf finds nothing in the empty list, but bound rows
        // compare against the stored name, so the highlight appears once rows load.
        folderAdapter.setSelectedFolder(selected);
        // 获取所有文件夹名，并在工作线程执行
        String current = selected;
        // current is an effectively final copy of selected, so the lambda below can capture it.
        Observable.fromCallable(this::loadFolderNames)
                .map(result -> {
                    // Copied from the fixed-size Arrays.asList result so that "" and the selected
                    // name can be added.
                    List<String> list = new ArrayList<>(Arrays.asList(result));
                    list.add("");
                    // The selected name is listed even when the database does not return it.
                    if (!current.isEmpty() && !list.contains(current)) {
                        list.add(current);
                    }
                    Collections.sort(list, (lhs, rhs) -> {
                        // 将文件夹名转为大写后比较
                        String lhsKey = Pinyin.toPinyin(lhs.toUpperCase(), "");
                        String rhsKey = Pinyin.toPinyin(rhs.toUpperCase(), "");
                        // Names are ordered by the pinyin strings of their upper-cased forms.
                        return lhsKey.compareTo(rhsKey);
                    });
                    return list;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showFolders, Timber::e);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout headerBar) {
        super.onHeaderCreated(headerBar);
        ToolbarHelper.setTitleFromResource(headerBar, R.string.i6);
        // The header's add item opens the new-folder dialog.
        headerBar.addMenuItem(new TitleBarLayout.MenuItem(0, 0,
                ContextCompat.getDrawable(headerBar.getContext(), R.drawable.ak), getString(R.string.z)), this::showNewFolderDialog);
    }

    // FolderAdapter 数据适配器
    private static class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
        /**
         * The holder looks the label up by this id. onCreateViewHolder() assigns the id to the item view itself, so
         * findViewById returns that view.
         */
        private static final int labelId = ViewCompat.generateViewId(); // 生成label视图的ID

        // view holder
        private static class FolderViewHolder extends RecyclerView.ViewHolder {
            private final TextView label;

            public FolderViewHolder(View itemView) {
                super(itemView);
                // Because the item view itself carries labelId, findViewById returns the item
                // view.
                label = itemView.findViewById(labelId);
            }

            public TextView getLabel() {
                return label;
            }
        }

        // 数据
        private final List<String> folders;

        /**
         * Selection is kept by name; onBindViewHolder compares each item to it with equals.
         */
        private String selectedFolder = "";
        /**
         * Used only to know which row to refresh when the selection moves.
         */
        private int selectedIndex = 0;
        private OnFolderClickListener clickListener;

        public FolderAdapter(List<String> list) {
            this.folders = list;
        }

        private void dispatchClick(int pos, String item, View view) {
            if (clickListener != null) {
                clickListener.onFolderClick(view, pos, item);
            }
        }

        public void addFolder(String folder) {
            // Null or empty names are ignored.
            if (folder == null || folder.isEmpty()) return;
            int index = folders.indexOf(folder);
            // An existing name is moved, not copied. Example: ["", "A", "B"] plus "B" removes
            // index 2, then inserts at 1, giving ["", "B", "A"].
            if (index >= 0) {
                folders.remove(index);
                notifyItemRemoved(index);
            }
            // Index 1 keeps the entry at index 0 in place; an empty list takes it at index 0.
            int at = Math.min(1, folders.size());
            // Inserted at 1 when the list has entries, at 0 when it is empty.
            folders.add(at, folder);
            notifyItemInserted(at);
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            final TextView label = holder.getLabel();
            String item = folders.get(position);
            label.setHint(item);
            label.setText(item.isEmpty() ? label.getResources().getString(R.string.ht) : item);
            // Highlighted by name equality, so a row keeps its highlight after moving.
            label.setBackgroundColor(selectedFolder.equals(item)
                ? ContextCompat.getColor(label.getContext(), R.color.u) : Color.TRANSPARENT);
            // The listener is set again on each bind and captures the position and item of that
            // bind.
            holder.itemView.setOnClickListener(v -> dispatchClick(position, item, v));
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewBuilder<ImageTextView> builder = new ViewBuilder<>(new ImageTextView(parent.getContext()));
            builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            builder.setUniformPadding(16, 1);
            // Carries the id that FolderViewHolder looks up.
            builder.setId(labelId);
            builder.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.g));
            builder.apply(label -> {
                Context ctx = label.getContext();
                label.setTextColor(ChoiceUtils.resolveColor(ctx, R.attr.a2));
                label.setDrawableTint(ChoiceUtils.resolveColor(ctx, R.attr.a0));
                label.setCompoundDrawablePadding(UiUtils.dpToPx(ctx, 32));
                label.setDrawableSize(UiUtils.dpToPx(ctx, 18), UiUtils.dpToPx(ctx, 18));
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setMaxLines(1);
                label.setLines(1);
                label.setEllipsize(TextUtils.TruncateAt.END);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(label,
                        ContextCompat.getDrawable(label.getContext(), R.drawable.aw), null, null, null);
            });
            ImageTextView label = builder.build();
            return new FolderViewHolder(label);
        }

        // setSelectedFolder 公开方法，用于设置选中文件夹名称
        public void setSelectedFolder(String folderName) {
            selectedFolder = folderName; // 设置选中文件夹名称变量
            int oldIndex = selectedIndex; // 保存旧的选中索引
            // indexOf gives -1 when the name is not in the list.
            selectedIndex = folders.indexOf(folderName); // 根据新的文件夹名称更新选中索引
            // 通知适配器更新旧的选中项和当前选中项
            notifyItemChanged(oldIndex);
            // Refreshes the row that now holds the name so its highlight is redrawn.
            notifyItemChanged(selectedIndex);
        }

        // setOnFolderClickListener 公开方法，用于设置点击事件监听器，在用户点击item时获得回调
        public void setOnFolderClickListener(OnFolderClickListener listener) {
            // A null listener makes dispatchClick ignore clicks.
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        // OnFolderClickListener 内部接口，用于定义点击事件监听器
        public interface OnFolderClickListener {
            void onFolderClick(View v, int pos, String folder);
        }
    }
}
