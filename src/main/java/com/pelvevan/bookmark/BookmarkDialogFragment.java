/*
 * Runs a two-page ViewPager2 dialog for editing one bookmark: page 0 is the edit form and page 1
 * the folder chooser, and both pages share the BookmarkDialogViewModel created here. onCreate
 * reads the arguments and hands the view model either the stored bookmark for the given id or a
 * new unsaved one built from the title and url arguments. onViewCreated sets up the pager, then
 * observes the view model's page value to switch pages and its entry value to save. A save runs
 * saveBookmark on an IO thread, and a non-negative id is written into resultArgs before the dialog
 * closes. onDismiss publishes resultArgs under "bookmarkResult" on every dismissal, so a cancel or
 * a failed save sends an empty bundle.
 */
package com.pelvevan.bookmark;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import app.ui.core.view.ViewBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class BookmarkDialogFragment extends DialogFragment {
    /**
     * Child pages reach this same instance by asking ViewModelProvider for it with this fragment
     * (their parent) as owner.
     */
    private BookmarkDialogViewModel viewModel;
    /**
     * Assigned only in onCreateView, so it is still null during onCreate and must not be touched
     * before onViewCreated.
     */
    private ViewPager2 pager;
    /**
     * Obtained in onCreate; saveBookmark uses it from an IO thread, not the main thread.
     */
    private BookmarkDatabase bookmarkStore;
    // loadArguments 读取参数
    private void loadArguments() {
        // 获取书签id
        int entryId = -1;
        // Arguments can be absent when the fragment is made without the factory methods; then the
        // id stays -1 and the position stays 0.
        if (getArguments() != null) {
            entryId = getArguments().getInt("id", -1);
        }
        // 获取position
        int position = 0;
        if (getArguments() != null) {
            position = getArguments().getInt("position", 0);
        }
        // 查询对应的书签
        HistoryItem bookmark;
        // The short-circuit skips the lookup for -1, and a stored id with no matching row also
        // falls through, e.g. id 7 after that bookmark was deleted gives a null lookup and a fresh
        // item.
        if (entryId == -1 || (bookmark = bookmarkStore.getBookmark(entryId)) == null) {
            // 没有找到对应的书签，创建一个新的书签
            bookmark = new HistoryItem();
            // -1 is the same "no stored bookmark" value the id argument uses.
            bookmark.setId(-1);
            // 设置默认值
            String title = "";
            if (getArguments() != null) {
                title = getArguments().getString("title", "");
            }
            String url = "https://";
            if (getArguments() != null) {
                url = getArguments().getString("url", "https://");
            }
            bookmark.setTitle(title);
            bookmark.setUrl(url);
        }
        // 设置page
        viewModel.setBookmark(bookmark, position);
    }

    // 页面设置
    private void setPage(Integer page) {
        pager.setCurrentItem(page, true);
    }

    // saveBookmark 保存书签
    private Integer saveBookmark(BookmarkDialogViewModel.PageEntry entry) {
        // The favorite is added before the bookmark is saved and regardless of whether that save
        // succeeds.
        if (entry.isAddToHome()) {
            // The favorite is built from the entry's url and title only; the folder is not passed
            // on.
            bookmarkStore.addFavorite(new HistoryItem(entry.getUrl(), entry.getTitle()));
            DataChecker.getInstance().set(1);
        }
        // A -1 entry id means a new bookmark: the database's long row id is narrowed to int and
        // returned as the new id.
        if (entry.getEntryId() == -1) { // 新的
            return (int) bookmarkStore.insert(
                    new HistoryItem(entry.getUrl(), entry.getTitle(), entry.getFolder()));
        }
        // A false result from update becomes -1, which onBookmarkSaved ignores, so the dialog
        // stays open after a failed update.
        if (!bookmarkStore.update(
                entry.getEntryId(), entry.getUrl(), entry.getTitle(), entry.getFolder())) {
            return -1;
        }
        return entry.getEntryId();
    }

    // onBookmarkSaved 当书签处理好之后，关闭视图等操作
    private void onBookmarkSaved(Integer id) {
        // Called on the main thread with saveBookmark's result; any negative id leaves resultArgs
        // empty and the dialog open.
        if (id >= 0) { // 记录返回的ID
            resultArgs.putInt("id", id);
            // The position is the one loadArguments gave the view model, so the listener can tell
            // which list row the saved bookmark belongs to.
            resultArgs.putInt("position", viewModel.getPosition());
            // dismiss leads to onDismiss, which publishes resultArgs, so both puts above must
            // happen first.
            dismiss(); // 关闭窗口
        }
    }

    // 返回的参数
    private Bundle resultArgs;

    // newInstanceForId 为一个已经存在的id创建实例
    public static BookmarkDialogFragment newInstanceForId(int id, int position) {
        // Passing null for url and title means neither key is written, so loadArguments falls back
        // to its defaults if the id is not found.
        return newInstanceWithDetails(id, null, null, position);
    }

    /**
     * Each factory ends here; id and position are always stored, title and url only when non-null.
     */
    public static BookmarkDialogFragment newInstanceWithDetails(int id, String url, String title, int pos) {
        Bundle args = new Bundle();
        BookmarkDialogFragment instance = new BookmarkDialogFragment();
        args.putInt("id", id);
        if (title != null) {
            args.putString("title", title);
        }
        if (url != null) {
            args.putString("url", url);
        }
        args.putInt("position", pos);
        instance.setArguments(args);
        return instance;
    }

    // newInstanceForUrl 为一个新的url创建实例
    public static BookmarkDialogFragment newInstanceForUrl(String url, String title) {
        // Id -1 forces loadArguments to build a new item from url and title, and the position -1
        // is stored as given.
        return newInstanceWithDetails(-1, url, title, -1);
    }

    // onSaveRequested 当要保存书签时
    private void onSaveRequested(BookmarkDialogViewModel.PageEntry entry) {
        // A null entry closes the dialog without saving, leaving resultArgs empty.
        if (entry == null) {
            dismiss(); // 没有数据返回，直接返回
        } else {
            // The database work runs on an IO thread and the result returns on the main thread;
            // AutoDispose disposes the chain with the fragment's lifecycle scope, and errors are
            // only logged.
            Single.just(entry) // 调用saveBookmark保存书签
                    .map(param -> saveBookmark(param))
                    // 指定工作线程
                    .subscribeOn(Schedulers.io())
                    // 指定主线程
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    // 订阅onBookmarkSaved方法来处理保存结果
                    .subscribe(this::onBookmarkSaved, Timber::e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 设置视图适配器
        pager.setUserInputEnabled(false);
        // Swiping is turned off just above, so only setPage changes pages; the child fragment
        // manager makes both pages children of this fragment, which their getParentFragment
        // view-model lookup relies on.
        pager.setAdapter(new BookmarkPagerAdapter(getChildFragmentManager(), getLifecycle()));
        // 接收要切换的页面索引
        viewModel.page.observe(this, this::setPage);
        // 接受保存请求
        viewModel.entry.observe(this, this::onSaveRequested);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.j);
        // Scopes the view model to this dialog fragment, so it is shared by both pages and lives
        // as long as the dialog.
        viewModel = new ViewModelProvider(this).get(BookmarkDialogViewModel.class);
        bookmarkStore = BookmarkDatabase.getInstance(requireContext());
        resultArgs = new Bundle();
        // loadArguments uses both viewModel and bookmarkStore, so it must come after they are
        // assigned.
        loadArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager is built in code and fills its parent; it is the whole content view of the
        // dialog.
        ViewBuilder<ViewPager2> builder = new ViewBuilder<>(new ViewPager2(requireContext()));
        builder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pager = builder.build();
        return pager;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An exact width lets the pager lay out the edit page alone; in a wrap-content window its
        // empty pages measure 0 wide and the folder page is made before it has its folder and height.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 发送保存结果通知
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        // The result goes to the activity's fragment manager, so a listener must register there
        // under "bookmarkResult" to receive it.
        fm.setFragmentResult("bookmarkResult", resultArgs);
        super.onDismiss(dialog);
    }

    /**
     * Supplies the two pager pages; FragmentStateAdapter asks createFragment for each page when it
     * is first needed.
     */
    private static class BookmarkPagerAdapter extends FragmentStateAdapter {
        /**
         * The order matches page values: 0 is the edit page and 1 the folder page.
         */
        private final int[] pageTypes = {0, 1};

        public BookmarkPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            // A type of 0 yields the edit page; every other value yields the folder page.
            if (pageTypes[position] == 0) {
                return new BookmarkEditPageFragment();
            }
            return new FolderPageFragment();
        }

        @Override
        public int getItemCount() {
            return pageTypes.length;
        }
    }
}
