/*
 * Shows the domains that have stored per-site settings, and lets the user add, open or delete
 * them. The injected SiteManager supplies the list in onViewCreated. That same List instance backs
 * the adapter, so each change to domains is followed by the matching adapter notify call. Adding
 * or clicking a domain registers a fragment result listener under "domain" and then swaps in
 * DomainSettingsFragment. When that screen reports back, onDomainSettingsResult brings the list in
 * line with what the store now holds. store is injected in onCreate, before the view code reads
 * it.
 */
package com.pelvevan.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.vrm.R;

import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ChoiceUtils;

import java.util.List;

public class DomainListFragment extends BaseRecyclerFragment {

    private SimpleListAdapter<String> adapter;
    /**
     * Same instance the adapter was built with, so inserts and removes here must be paired with
     * notifyItem calls at the same index.
     */
    private List<String> domains;
    /**
     * Package-private so DomainListFragmentBinder can assign it during the injection done in
     * onCreate.
     */
    SiteManager store;

    private void showAddDomainDialog() {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(R.string.z);
        dialog.setCanceledOnTouchOutside(false);
        dialog.addEditTextHint("", "www.google.com", 1);
        // The OK handler reads the typed text; cancel only closes the dialog.
        dialog.setPositiveButtonRes(android.R.string.ok, this::onNewDomainEntered);
        dialog.setNegativeButtonRes(android.R.string.cancel, null);
        dialog.show();
    }

    private void addDomain(String domain) {
        // indexOf gives -1 for a domain not yet listed, and that negative position marks the entry
        // as new for onDomainSettingsResult. A domain already in the list opens with its existing
        // row, so no duplicate row is added.
        int index = domains.indexOf(domain);
        openDomainSettings(index, domain);
    }

    private void removeDomainAt(int index) {
        String domain = domains.get(index);
        // Removes from the store first, then from the backing list, then notifies with the same
        // index so the adapter and list stay aligned.
        store.removeSite(domain);
        domains.remove(index);
        adapter.notifyItemRemoved(index);
        setEmptyState(domains.isEmpty());
    }

    private void onNewDomainEntered(View view, DialogBuilder.Result result) {
        // Returns without adding anything when ChoiceUtils rejects the edit fields.
        if (ChoiceUtils.isInvalid(result.edits, 1)) {
            return;
        }
        String domain = result.edits[0].trim();
        if (domain.contains("://")) {
            domain = IntentUtils.getHost(domain, false);
        }
        addDomain(domain);
    }

    private void onDomainClicked(View view, int position) {
        openDomainSettings(position, domains.get(position));
    }

    private boolean onDomainLongClicked(View view, int position) {
        showItemMenu(position, view);
        // Returning true marks the long click as handled, so no normal click follows the menu.
        return true;
    }

    private void onDomainSettingsResult(String domain, int position, String requestKey, Bundle result) {
        // Acts only when the settings screen reports a change. A new entry (position -1) that the
        // store now contains is inserted at the top. An existing entry the store no longer
        // contains is removed at its captured position. Every other combination leaves the list as
        // it is.
        if (result.getBoolean("result", false)) {
            boolean stored = store.containsSite(domain);
            boolean isNew = position < 0;
            if (isNew && stored) {
                domains.add(0, domain);
                adapter.notifyItemInserted(0);
                setEmptyState(false);
            } else if (!isNew && !stored) {
                domains.remove(position);
                adapter.notifyItemRemoved(position);
                setEmptyState(domains.isEmpty());
            }
        }
        // Cleared whether or not it was applied, so the same result is not delivered again.
        getParentFragmentManager().clearFragmentResult("domain");
    }

    private void onAddClicked(View view) {
        showAddDomainDialog();
    }

    private void onDeleteChosen(int position, AdapterView parent, View v, int pos, long id) {
        // Only the captured row position matters; the menu has a single entry, so its own index is
        // ignored.
        removeDomainAt(position);
    }

    private void openDomainSettings(int position, String domain) {
        // Captures domain and position as they are now; registering again under the same key
        // replaces the earlier listener.
        getParentFragmentManager().setFragmentResultListener(
                "domain",
                this,
                (requestKey, result) -> this.onDomainSettingsResult(domain, position, requestKey, result)
        );
        // The settings screen publishes its result from onDestroyView, so the listener fires after
        // that screen is torn down.
        FragmentHelper.replaceFragmentWithArgs(this, DomainSettingsFragment.class, DomainSettingsFragment.newArgs(domain));
    }

    private void showItemMenu(int position, View view) {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        // One-entry menu whose only action deletes the row at the captured position.
        dialog.setItemsArray(new String[]{getString(R.string.l)}, (parent, itemView, which, id) -> this.onDeleteChosen(position, parent, itemView, which, id));
        dialog.showAnchored(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The loaded list is handed to the adapter unchanged and mutated in place from then on.
        domains = store.getSiteNames();
        adapter = new SimpleListAdapter<String>(-1, domains) {
            @Override
            protected void bindItem(ItemHolder holder, String item, int position) {
                holder.setText(ItemViews.ID_TITLE, item);
            }
        };
        adapter.setOnItemClickListener(this::onDomainClicked);
        adapter.setOnItemLongClickListener(this::onDomainLongClicked);
        recyclerView.setAdapter(adapter);
        // Empty state follows the list size after the first load.
        setEmptyState(domains.isEmpty());
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.ip);
        // The header action opens the add-domain dialog, and its label reuses that dialog's title
        // string.
        header.addMenuItem(
                new TitleBarLayout.MenuItem(
                        0,
                        0,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ak),
                        getString(R.string.z)
                ),
                this::onAddClicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills store, which onViewCreated reads when loading the list.
        ViewInjectorComponent.ViewInjectorComponentBuilder builder = ViewInjectorComponent.builder();
        builder.setAppComponent(BrowserApp.getAppComponent());
        builder.build().inject(this);
    }
}
