/*
 * Shows the edit form page of the bookmark dialog: name, url, folder label and add-to-home
 * checkbox, filled from the bookmark held in the parent dialog's view model. Tapping the folder
 * label records the current folder and switches to the folder page, whose choice comes back
 * through chosenFolder and is shown by showFolder. Save checks the name and the cleaned url, then
 * posts an entry to the view model, which the dialog observes to store it. The view model is taken
 * from the parent fragment in onCreate, so this page only works as a child of the dialog.
 */
package com.pelvevan.bookmark;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import app.ui.util2.UiUtils;

public class BookmarkEditPageFragment extends BaseFragment {
    private BookmarkDialogViewModel viewModel;
    private EditText nameInput;
    private EditText urlInput;
    private TextView folderLabel;
    private CheckBox addToHomeBox;
    /**
     * uptimeMillis of the last submit attempt that passed the debounce; 0 until the first one.
     */
    private long lastSubmitTime;

    private void reportHeight(View view) {
        // Posted from onViewCreated so the view has been measured. FolderPageFragment uses this value as its
        // own height.
        viewModel.setPageHeight(view.getHeight());
    }

    private void onFolderLabelClicked(View view) {
        // The hint holds the real folder name, empty for none, and FolderPageFragment reads it to
        // mark the current folder. Page 1 is the folder page.
        viewModel.setCurrentFolder(folderLabel.getHint().toString());
        viewModel.setPage(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.h, container, false);
    }

    private void onSaveClicked(View view) {
        submitBookmark();
    }

    private void onCancelClicked(View view) {
        viewModel.clearEntry();
    }

    // showFolder show folder
    private void showFolder(String newFolder) {
        // For no folder the hint is set to "" while the text shows a string resource;
        // submitBookmark reads the hint, so "no folder" is posted as "".
        if (newFolder == null || newFolder.isEmpty()) {
            folderLabel.setHint("");
            folderLabel.setText(getString(R.string.ht));
        } else {
            // For a named folder the hint and the text both hold the name.
            folderLabel.setHint(newFolder);
            folderLabel.setText(newFolder);
        }
    }

    // submitBookmark 保存输入的书签
    private void submitBookmark() {
        // 防止重复提交
        if (SystemClock.uptimeMillis() - lastSubmitTime < 300) {
            // 300 ms debounce: a tap at 1000 ms is accepted, one at 1200 ms is ignored, one at
            // 1350 ms is accepted. The time is stored before validation, so a rejected attempt
            // also starts a new window.
            return;
        }
        lastSubmitTime = SystemClock.uptimeMillis();
        String newName = nameInput.getText().toString();
        if (TextUtils.isEmpty(newName)) {
            // An empty name shakes the field and posts nothing.
            UiUtils.shake(nameInput);
            return;
        }
        String newUrl = urlInput.getText().toString();
        // The url is cleaned with the user's search engine setting; an empty result means the
        // input could not be used.
        String cleanUrl = TextCleaner.cleanUrl(newUrl, AppLocator.getSettings().getSearchEngine());
        if (TextUtils.isEmpty(cleanUrl)) {
            UiUtils.shake(urlInput);
            return;
        }
        // The hint, not the visible text, is read so that no folder is posted as "" rather than as
        // the display string.
        String newFolder = folderLabel.getHint().toString();
        boolean addToHome = addToHomeBox.isChecked();
        // Posting the entry triggers the dialog's onSaveRequested through its entry observer.
        viewModel.postEntry(cleanUrl, newName, newFolder, addToHome);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化视图高度
        view.post(() -> reportHeight(view));
        // 初始化标题文本
        ((TextView) view.findViewById(R.id.e4)).setText(viewModel.isNewBookmark() ? R.string.a : R.string.jm);
        // 初始化编辑框
        nameInput = view.findViewById(R.id.ar);
        urlInput = view.findViewById(R.id.as);
        // 初始化文件夹选择器
        folderLabel = view.findViewById(R.id.dm);
        // 初始化复选框
        addToHomeBox = view.findViewById(R.id.ag);

        // 初始化监听器
        folderLabel.setOnClickListener(this::onFolderLabelClicked);
        view.findViewById(R.id.dg).setOnClickListener(this::onSaveClicked);
        view.findViewById(R.id.dc).setOnClickListener(this::onCancelClicked);

        // 填充显示内容
        HistoryItem bookmark = viewModel.getBookmark();
        // The bookmark was given to the view model by the dialog's onCreate, before the pager
        // created this page.
        nameInput.setText(bookmark.getTitle());
        urlInput.setText(bookmark.getUrl());
        showFolder(bookmark.getFolder());
        // 接收选择结果
        viewModel.chosenFolder.observe(this.getViewLifecycleOwner(), this::showFolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            // The parent is the dialog because the pager uses its child fragment manager, so this
            // returns the dialog's instance; without a parent the field stays null.
            viewModel = new ViewModelProvider(getParentFragment()).get(BookmarkDialogViewModel.class);
        }
    }
}
