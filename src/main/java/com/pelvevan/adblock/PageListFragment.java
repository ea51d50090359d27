/*
 * Shows the ad blocker's subscription rules in a list where a tap toggles a rule, a long press
 * opens a menu to view, edit, copy or delete it, and the header adds rules or re-downloads them.
 * Edits change the shared entries list in place and set the changed flag, and onPause hands that
 * list to adBlocker.saveRules. The adBlocker field is injected in onCreate and must be set before
 * onViewCreated reads the list from it. Downloads run on IO threads, and each rule whose file
 * changed is matched back to its row by URL on the main thread.
 */
package com.pelvevan.adblock;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.vrm.R;

import app.adblock.AdBlocker;
import app.adblock.rule.Rule;
import app.lib.adblock.update.RuleUpdater;
import app.recycler.ItemHolder;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ToastUtils;

import lib.ui.view.ViewUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists subscription rules from the ad blocker and lets the user add, edit, toggle, delete and
 * re-download them. The list is written back through adBlocker.saveRules only when something
 * changed.
 */
public class PageListFragment extends BaseRecyclerFragment {

    /**
     * Package-private so that it can be injected in onCreate or assigned directly from outside the
     * class.
     */
    AdBlocker adBlocker;

    private SimpleListAdapter<Rule> adapter;
    /**
     * The same list object the adapter displays and saveRules receives, so every add, set and
     * remove here must be followed by the matching adapter notify call.
     */
    private List<Rule> entries;
    /**
     * Set by every edit, toggle, delete and changed download, and cleared only after a save.
     */
    private boolean changed = false;

    /**
     * Guards verifyEntries against overlapping runs; it is cleared on completion or on error.
     */
    private boolean loading = false;

    private void showAddDialog() {
        showEditDialog(-1, null);
    }

    private void bindItem(ItemHolder item, final Rule rule, int position) {
        if (item == null) {
            return;
        }

        item.setVisible(R.id.dt, true);
        item.setVisible(R.id.aj, true);

        String title = rule.getTitle();
        if (title == null || title.isEmpty()) {
            String url = rule.getUrl();

            int i = url.indexOf("://");
            if (i >= 0) {
                url = url.substring(i + 3);
            }

            title = url;
        }

        item.setText(R.id.dv, title);

        // A result of 0 is treated as a file that has never been downloaded.
        long time = FileUtils.getLastModified(rule.getPath());
        String rules = getResources().getQuantityString(R.plurals.c, rule.getRuleCount(), rule.getRuleCount());
        String updated;
        if (time == 0) {
            updated = getString(R.string.ep);
        } else {
            // minutes since the rule file was last written
            time = System.currentTimeMillis() - time;
            time = (int) (time / 1000 / 60);

            // Thresholds on the age in minutes: under 1, under 60 as minutes, under 24 hours as
            // whole hours, under 8 days as whole days, and anything older as one fixed string. For
            // example, 150 minutes gives 150 / 60 = 2 hours, and 4320 minutes gives 4320 / 60 / 24
            // = 3 days.
            if (time < 1) {
                updated = getString(R.string.fk);
                updated = getString(R.string.kc, updated);
            } else if (time < 60) {
                updated = getResources().getQuantityString(R.plurals.e, (int) time, (int) time);
                updated = getString(R.string.kc, updated);
            } else if (time / 60 < 24) {
                int n = (int) time / 60;
                updated = getResources().getQuantityString(R.plurals.d, n, n);
                updated = getString(R.string.kc, updated);
            } else {
                int n = (int) time / 60 / 24;
                if (n < 8) {
                    updated = getResources().getQuantityString(R.plurals.a, n, n);
                    updated = getString(R.string.kc, updated);
                } else {
                    updated = getString(R.string.fu);
                    updated = getString(R.string.kc, updated);
                }
            }
        }

        item.setText(R.id.dt, getString(R.string.e4, rules, updated));
        item.setChecked(R.id.aj, rule.isEnabled());
    }

    private void showEditDialog(final int position, final Rule rule) {
        boolean isAdd = position < 0 || rule == null;
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(isAdd ? R.string.ao : R.string.dn);
        dialog.addEditTextRes(1, isAdd ? "https://" : rule.getUrl(), R.string.ew, 3);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setPositiveButtonRes(android.R.string.ok, (view, result) -> saveEntry(rule, isAdd, position, view, result));
        dialog.setNegativeButtonRes(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * Linear search by exact, case-sensitive URL, returning -1 when no row matches.
     */
    private int indexOfUrl(String url) {
        for (int i = 0, size = entries.size(); i < size; i++) {
            if (url.equals(entries.get(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    private void saveEntry(Rule rule, boolean isAdd, int position, View view, DialogBuilder.Result result) {
        String url = result.edits[0];
        if (!TextCleaner.isValidUrl(url)) {
            ToastUtils.show(requireContext(), R.string.kj);
            return;
        }
        // A new rule gets a fresh random file name so that its download never overwrites another
        // rule's file.
        if (isAdd) {
            rule = new Rule();
            rule.setPath(FileUtils.getFiltersFilePath(requireContext(), UUID.randomUUID() + ".txt"));
        }

        String normalized = TextCleaner.normalizeUrl(url);
        // Normalized URLs are compared ignoring case, and a match with another rule is rejected
        // before anything is changed.
        for (Rule other : entries) {
            // The identity check skips the rule being edited, so saving an unchanged URL is
            // allowed, while a new rule, not yet in the list, is compared with every entry.
            if (other != rule && normalized.equalsIgnoreCase(other.getUrl())) {
                ToastUtils.show(requireContext(), R.string.e3);
                return;
            }
        }
        rule.setUrl(TextCleaner.normalizeUrl(url));

        if (isAdd) {
            // The size is read before the add because it is the index the new row takes.
            int pos = entries.size();
            entries.add(rule);
            adapter.notifyItemInserted(pos);
            // The list cannot be empty after an add, so the empty state is always cleared here.
            setEmptyState(false);
        } else {
            entries.set(position, rule);
            adapter.notifyItemChanged(position);
        }

        changed = true;
    }

    private void deleteEntry(int position, View view, DialogBuilder.Result result) {
        Rule rule = entries.get(position);
        // The rule's downloaded file is removed from disk together with its row.
        FileUtils.deletePath(rule.getPath());
        changed = true;
        entries.remove(position);
        adapter.notifyItemRemoved(position);
        setEmptyState(entries.isEmpty());
    }

    /**
     * position is the long-pressed row. which is the chosen menu entry, in the order the items are
     * listed in onItemLongClick.
     */
    private void onActionSelected(final int position, AdapterView parent, View view, int which, long id) {
        Rule rule = entries.get(position);
        switch (which) {
            // Opens the lines of the rule's file in PathListFragment.
            case 0:
                FragmentHelper.replaceFragmentWithArgs(this, PathListFragment.class, PathListFragment.newArgs(rule.getPath(), rule.getTitle()));
                break;
            case 1:
                showEditDialog(position, rule);
                break;
            case 2:
                ToastUtils.copyText(requireContext(), rule.getUrl(), R.string.jv);
                break;
            case 3:
                // Deletion happens only after the confirm dialog is accepted, using the position
                // captured at long-press time.
                ToastUtils.showConfirm(requireContext(), R.string.l, rule.getUrl(), (v, result) -> deleteEntry(position, v, result));
                break;
        }
    }

    private void onItemClick(View view, int position) {
        // Toggling only flips the flag in memory; it is persisted by saveIfChanged on pause.
        changed = true;
        Rule rule = entries.get(position);
        rule.setEnabled(!rule.isEnabled());
        adapter.notifyItemChanged(position);
    }

    private boolean onItemLongClick(View view, final int position) {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setItemsArray(
                new String[]{
                        requireContext().getString(R.string.a8),
                        requireContext().getString(R.string.q),
                        requireContext().getString(R.string.h),
                        requireContext().getString(R.string.l)
                },
                (parent, itemView, which, id) -> onActionSelected(position, parent, itemView, which, id));
        dialog.showAnchored(view);
        // Returning true marks the long press as handled.
        return true;
    }

    private void onAddClick(View view) {
        showAddDialog();
    }

    private void onVerifyClick(View view) {
        verifyEntries();
    }

    /**
     * Runs on the main thread with a row index from verifyEntries.
     */
    private void markItemChanged(Integer position) {
        changed = true;
        // The Integer is unboxed here; verifyEntries drops -1 before calling this.
        adapter.notifyItemChanged(position);
    }

    private void onVerifyDone() {
        if (changed) {
            // The toast appears only if some rule, or an earlier unsaved edit, set the changed
            // flag.
            ToastUtils.show(requireContext(), R.string.ka);
        }
        loading = false;
    }

    // returns whether the rule file changed
    private boolean verifyEntry(Rule entry) {
        // Parsing runs only after a successful download.
        if (RuleUpdater.download(entry.getUrl(), entry.getPath())) {
            // Assumed from the code to update the rule from its freshly downloaded file.
            RuleUpdater.update(entry);
            return true;
        }
        return false;
    }

    /**
     * Each rule becomes its own stream on the IO scheduler, so with flatMap downloads may overlap
     * and finish in any order, and a rule is emitted only when verifyEntry returns true.
     */
    private Observable<Rule> verifyEntryAsync(Rule entry) {
        return Observable
                .just(entry)
                .filter(this::verifyEntry)
                .subscribeOn(Schedulers.io());
    }

    private void saveIfChanged() {
        if (changed) {
            // Saves the whole list, not only the changed rules.
            adBlocker.saveRules(entries);
            changed = false;
        }
    }


    /**
     * Triggered from the header's text menu item.
     */
    private void verifyEntries() {
        if (loading) {
            return;
        }
        loading = true;
        // Only enabled rules of a copy of the list are downloaded. The row of a changed rule is
        // looked up by URL on the main thread, which gives -1, dropped, if no row has that URL any
        // more, and the subscription is disposed with the fragment's lifecycle.
        Observable
                .fromIterable(new ArrayList<>(entries))
                .filter(Rule::isEnabled)
                .flatMap(this::verifyEntryAsync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(rule -> indexOfUrl(rule.getUrl()))
                .filter(index -> index >= 0)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::markItemChanged, e -> {
                    Timber.e(e);
                    loading = false;
                }, this::onVerifyDone);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        entries = adBlocker.getSubscriptions();
        // The adapter holds a reference to entries rather than a copy, which is why the notify
        // calls elsewhere refer to positions in that list.
        adapter = new SimpleListAdapter<Rule>(R.layout.y, entries) {
            @Override
            protected void bindItem(ItemHolder item, Rule entry, int position) {
                PageListFragment.this.bindItem(item, entry, position);
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((view1, position) -> onItemClick(view1, position));
        adapter.setOnItemLongClickListener((view1, position) -> onItemLongClick(view1, position));

        setEmptyState(entries.isEmpty());
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.e5);

        header.addMenuItem(
                TitleBarLayout.MenuItem.create(
                        requireContext(),
                        R.drawable.ak,
                        R.string.z
                ),
                this::onAddClick);

        header.addMenuItem(
                new TitleBarLayout.MenuItem(
                        ViewUtils.generateViewId(),
                        0,
                        null,
                        getString(R.string.k9)
                ),
                this::onVerifyClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before onViewCreated, which needs adBlocker to build the list.
        ViewInjectorComponent.builder()
                .setAppComponent(BrowserApp.getAppComponent())
                .build()
                .inject(this);
    }

    @Override
    public void onPause() {
        // Saving comes before the superclass pause so that edits are written whenever the fragment
        // leaves the foreground.
        saveIfChanged();
        super.onPause();
    }

}
