/*
 * Folder chooser page of the bookmark dialog. When its view is created it loads folder names from
 * BookmarkDatabase on an IO thread, adds the empty name and the current folder if missing, sorts
 * by pinyin and shows the result in a RecyclerView, highlighting the row at selectedIndex. Picking
 * a row sends that name through the shared view model and turns the pager back to page 0. A
 * collapsible input panel, animated by height, adds a typed name near the top of the shown list.
 * folderNames is the adapter's own backing list, so each change to it is paired with a notify
 * call.
 */
package com.pelvevan.bookmark;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.valmeno.support.widget.ImageTextView;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.file.AppInfo;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import timber.log.Timber;

import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import com.github.promeg.pinyinhelper.Pinyin;

public class FolderPageFragment extends BaseFragment {
    private BookmarkDialogViewModel viewModel;
    private View expandButton;
    private View inputPanel;
    private EditText folderNameInput;
    private SimpleListAdapter<String> folderListAdapter;
    private RecyclerView recyclerView;
    /**
     * The same list object the adapter was built with; it is filled in place and never replaced.
     */
    private List<String> folderNames;
    /**
     * Index of the highlighted row in folderNames; -1 means none. bindItem compares each position
     * against it.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(BookmarkDialogViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.k, container, false);
        // The height is the value BookmarkEditPageFragment reports through setPageHeight, its own
        // measured height, so both pager pages are equally tall.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewModel.getPageHeight()));
        return view;
    }

    // submitNewFolder add new folder
    private void submitNewFolder() {
        // The keyboard is hidden even when the input is empty and nothing is added.
        AppInfo.hideKeyboard(expandButton);
        String folderName = folderNameInput.getText().toString();
        if (folderName.isEmpty()) {
            return;
        }
        // A name already in the list is not added again; the list just scrolls to it.
        int pos = folderNames.indexOf(folderName); // 获取要添加的文件夹名在列表中的位置
        if (pos < 0) {
            // A new name goes to index 1, so whatever entry sits at index 0 stays first. Example:
            // ["", "A", "B"] with "A" selected at 1; adding "Z" gives ["", "Z", "A", "B"] and
            // selectedIndex becomes 2, so "A" stays highlighted.
            pos = !folderNames.isEmpty() ? 1 : 0; // 确定插入位置
            if (selectedIndex >= pos) { // 如果当前选中的文件夹在插入位置之后，需要调整选中索引
                selectedIndex++;
            }
            folderNames.add(pos, folderName); // 将新文件夹名添加到列表中的指定位置
            folderListAdapter.notifyItemInserted(pos);
        }
        // pos is either the existing row or the new one, so the named folder ends up on screen.
        recyclerView.scrollToPosition(pos);
        folderNameInput.setText("");
        collapseInputPanel(); // 收起输入面板
    }

    // collapseInputPanel collapse input panel
    private void collapseInputPanel() {
        // 对扩展按钮执行动画
        ViewPropertyAnimatorCompat buttonAnimator = ViewCompat.animate(expandButton);
        buttonAnimator.rotation(0.0f);
        buttonAnimator.setDuration(80L);
        buttonAnimator.start();
        // The current height is captured so it can be written back after the panel is GONE,
        // leaving its layout params at the full height rather than 0.
        int height = inputPanel.getHeight();
        ValueAnimator heightAnimator = ValueAnimator.ofInt(height, 0); // 创建一个高度变化的动画
        // Both control points lie on the diagonal, so the height changes linearly in time.
        heightAnimator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f)); // 设置动画插值器
        ViewGroup.LayoutParams lp = inputPanel.getLayoutParams();
        // 当动画更新时，更新布局参数中的高度
        heightAnimator.addUpdateListener(animation -> collapseHeightStep(lp, animation));
        heightAnimator.setDuration(140); // 设置动画执行时间
        // 监听动画结束事件
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                inputPanel.setVisibility(View.GONE); // 设置面板不可见
                lp.height = height; // 恢复面板高度
                // 更新布局参数
                inputPanel.setLayoutParams(lp);
                AppInfo.hideKeyboard(expandButton);
            }
        });
        heightAnimator.start(); // 开始动画
    }

    // collapseHeightStep height step
    private void collapseHeightStep(ViewGroup.LayoutParams lp, ValueAnimator animation) {
        // Each frame writes the animated value into the shared params and sets them again so the
        // layout is redone.
        lp.height = (int) animation.getAnimatedValue();
        inputPanel.setLayoutParams(lp);
    }

    private void onCloseClicked(View v) {
        // An open input panel is collapsed before leaving the page.
        if (inputPanel.getVisibility() == View.VISIBLE) {
            collapseInputPanel();
        }
        // Page 0 turns the pager back to the edit page without changing the chosen folder.
        viewModel.setPage(0);
    }

    private void onToggleButtonClicked(View v) {
        toggleInputPanel();
    }

    private boolean onFolderNameKey(View v, int keyCode, KeyEvent event) {
        // The listener sees both key down and key up for Enter; after the first call clears the
        // input, the second finds it empty and returns. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitNewFolder();
            return true;
        }
        return false;
    }

    private void onAddFolderClicked(View v) {
        submitNewFolder();
    }

    private void onFolderItemClicked(View v, int index) {
        selectFolder(index);
    }

    private void toggleInputPanel() {
        // GONE means expand; any other visibility collapses.
        boolean expand = inputPanel.getVisibility() == View.GONE;
        if (expand) {
            expandInputPanel();
        } else {
            collapseInputPanel();
        }
    }

    // expandInputPanel show input panel
    private void expandInputPanel() {
        // 对扩展按钮执行动画
        ViewPropertyAnimatorCompat buttonAnimator = ViewCompat.animate(expandButton);
        // Expanding rotates the button by 45 degrees relative to its current angle, while
        // collapsing sets it back to 0.
        buttonAnimator.rotationBy(45.0f);
        buttonAnimator.setDuration(80L);
        buttonAnimator.start();
        // The panel must be visible before its height grows from 0.
        inputPanel.setVisibility(View.VISIBLE);
        // 创建一个高度变化的动画
        ValueAnimator heightAnimator = ValueAnimator.ofInt(0, UiUtils.dpToPx(requireContext(), 45));
        heightAnimator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
        ViewGroup.LayoutParams lp = inputPanel.getLayoutParams();
        heightAnimator.addUpdateListener(animation -> expandHeightStep(lp, animation));
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Focus and the keyboard are requested only once the panel has reached full
                // height.
                inputPanel.requestFocus();
                AppInfo.showKeyboard(inputPanel);
            }
        });
        heightAnimator.setDuration(140);
        heightAnimator.start();
    }

    // expandHeightStep height step
    private void expandHeightStep(ViewGroup.LayoutParams lp, ValueAnimator animation) {
        lp.height = (int) animation.getAnimatedValue();
        inputPanel.setLayoutParams(lp);
    }

    // selectFolder select folder by index
    private void selectFolder(int index) {
        if (inputPanel.getVisibility() == View.VISIBLE) {
            collapseInputPanel();
        }
        int oldIndex = selectedIndex;
        // Choosing the already selected row changes nothing but still returns to page 0.
        if (index != oldIndex) {
            selectedIndex = index;
            // oldIndex is -1 when no row was highlighted before.
            folderListAdapter.notifyItemChanged(oldIndex); // 更新旧选中项和当前选中项的显示状态
            folderListAdapter.notifyItemChanged(selectedIndex);
            // The name goes to BookmarkEditPageFragment, which shows it through its chosenFolder observer.
            viewModel.setChosenFolder(folderNames.get(index));
        }
        viewModel.setPage(0);
    }

    // 加载文件夹名列表
    private String[] loadFolderNames() {
        return BookmarkDatabase.getInstance(this.requireContext()).getFolderNames();
    }

    private List sortFolders(String[] folders) {
        // Arrays.asList has a fixed size, so it is copied into an ArrayList; the added "" gives a
        // row for no folder.
        List<String> list = new ArrayList<>(Arrays.asList(folders)); // 将文件夹数组转换为列表，并添加一个空字符串
        list.add("");
        String current = viewModel.getCurrentFolder(); // 获取当前文件夹，并确保列表包含它
        // The current folder is listed even when the database does not return it.
        if (!current.isEmpty() && !list.contains(current)) {
            list.add(current);
        }
        // 对列表进行排序
        Collections.sort(list, (lhs, rhs) -> Pinyin.toPinyin(lhs.toUpperCase(), "").compareTo(Pinyin.toPinyin(rhs.toUpperCase(), "")));
        // The list is ordered by comparing the pinyin strings of the upper-cased names.
        return list;
    }

    private void showFolders(List result) {
        // Cleared and refilled in place because the adapter holds this exact list.
        folderNames.clear();
        folderNames.addAll(result);
        // 如果文件夹数量不足5个，则使用线性布局管理器显示列表
        if (folderNames.size() < 5) {
            // Otherwise the two-column grid set in onViewCreated stays in place.
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        }
        // 更新选中的文件夹索引，并通知适配器更新列表显示
        selectedIndex = result.indexOf(viewModel.getCurrentFolder());
        // sortFolders put the current folder into this list, so the indexOf just above finds its
        // row to highlight.
        folderListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 关闭按钮点击事件
        view.findViewById(R.id.be).setOnClickListener(this::onCloseClicked);
        // 扩展/收缩按钮点击事件
        expandButton = view.findViewById(R.id.br);
        expandButton.setOnClickListener(this::onToggleButtonClicked);
        // 输入框按键事件
        folderNameInput = view.findViewById(R.id.ap);
        folderNameInput.setOnKeyListener(this::onFolderNameKey);
        // 输入面板视图
        inputPanel = view.findViewById(R.id.d2);
        // 提交按钮点击事件
        view.findViewById(R.id.dz).setOnClickListener(this::onAddFolderClicked);
        // 初始化RecyclerView
        recyclerView = view.findViewById(android.R.id.list);
        // Two columns by default; showFolders switches to a single column when fewer than 5 names
        // load.
        recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 初始化文件夹列表和适配器
        folderNames = new ArrayList<>();
        folderListAdapter = new SimpleListAdapter<String>(-2, folderNames) {

            @Override
            protected void onViewInflated(View view) {
                super.onViewInflated(view);
                // The label view is found by the id shared through ItemViews.
                ImageTextView labelView = view.findViewById(ItemViews.ID_LABEL);
                labelView.setDrawableTint(ChoiceUtils.resolveColor(FolderPageFragment.this.requireContext(), R.attr.a0));
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(labelView,
                        ContextCompat.getDrawable(FolderPageFragment.this.requireContext(), R.drawable.aw), null, null, null);
                int hPadding = UiUtils.dpToPx(FolderPageFragment.this.requireContext(), 16.0f);
                int vPadding = UiUtils.dpToPx(FolderPageFragment.this.requireContext(), 12.0f);
                labelView.setPadding(hPadding, vPadding, hPadding, vPadding);
            }

            @Override
            protected void bindItem(ItemHolder itemHolder, String item, int position) {
                ImageTextView labelView = (ImageTextView) itemHolder.getView(ItemViews.ID_LABEL);
                // The hint keeps the raw name, "" for none, while the text shows a string resource
                // for the empty name.
                labelView.setHint(item);
                labelView.setText(item.isEmpty() ? FolderPageFragment.this.getString(R.string.ht) : item);
                // The selected row gets a solid color background and other rows the drawable
                // background.
                Drawable bg = selectedIndex == position
                        ? new ColorDrawable(ContextCompat.getColor(FolderPageFragment.this.requireContext(), R.color.u))
                        : ContextCompat.getDrawable(FolderPageFragment.this.requireContext(), R.drawable.g);
                ViewCompat.setBackground(labelView, bg);
            }
        };
        // The clicked row's index goes to selectFolder.
        folderListAdapter.setOnItemClickListener(this::onFolderItemClicked);
        // The adapter starts empty; the load below fills it on the main thread, and AutoDispose
        // ties the chain to this fragment's lifecycle.
        recyclerView.setAdapter(folderListAdapter);
        // 加载文件夹名，并使用RxJava进行线程切换和订阅处理
        Observable.fromCallable(this::loadFolderNames)
                .map(this::sortFolders)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showFolders, Timber::e);
    }
}
