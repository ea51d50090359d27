/*
 * Shows a search input with history suggestions and hands submitted text back to the parent
 * fragment manager as a fragment result. Arguments built by newArguments set the starting text,
 * whether suggestions sit above or below the input bar, and the bar's colour. Each edit feeds a
 * subject that debounces, drops empty text and runs a title and url history lookup on the io
 * scheduler, with switchMap discarding stale lookups before rows reach the list on the main
 * thread. A suggestion tap, enter or the go button submits; submit and back both pop the fragment.
 */
package com.pelvevan.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.data.page.PageUrls;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.file.TextCodec;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import app.recycler.ItemHolder;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.StringUtils;
import app.ui.util2.UiUtils;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SearchFragment
        extends BaseFragment {
    /**
     * Backing list shared with suggestionAdapter; it is refilled in place so the adapter keeps the
     * same reference.
     */
    private final List<HistoryItem> suggestions = new ArrayList<>();
    private SimpleListAdapter<HistoryItem> suggestionAdapter;
    private EditText inputView;
    /**
     * Text put in the input at start; submitInput compares against it to skip unchanged
     * submissions.
     */
    private String initialText;
    /**
     * Set when a query argument was given or the search engine was changed, forcing a result even
     * when the text is unchanged.
     */
    private boolean inputChanged = false;
    private PublishSubject<String> queryStream;
    private BookmarkDatabase historyStore;
    private AppConfig settings;
    /**
     * True puts the list below the input bar in normal order; false puts it above a bottom-aligned
     * bar with a reversed layout.
     */
    private boolean suggestionsOnTop = true;

    private void dismissSearch() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Keys match what onViewCreated reads back; a query is shown in place of the url's search
     * term, and bgColor 0 keeps default colours.
     */
    public static Bundle newArguments(String query, String url, boolean topMode, int bgColor) {
        Bundle bundle = new Bundle();
        bundle.putString("title", query);
        bundle.putString("url", url);
        bundle.putBoolean("top", topMode);
        bundle.putInt("bg", bgColor);
        return bundle;
    }

    // A given query wins; otherwise the search term is taken back out of the url
    private String resolveInitialText(String url, String query) {
        if (!TextUtils.isEmpty(query)) {
            inputChanged = true;
            return query;
        } else if (TextUtils.isEmpty(url) || PageUrls.isInternalUrl(requireContext(), url)) {
            return "";
        } else {
            // The term is pulled back out of a url built from the search url; if none is found the
            // whole url is decoded and shown.
            String resolved = IntentUtils.extractQuery(url, AppLocator.getSettings().getSearchUrl());
            return TextUtils.isEmpty(resolved) ? TextCodec.urlDecode(url) : resolved;
        }
    }

    /**
     * Up to five title matches then up to five url matches are joined, so at most ten rows, and an
     * item matching both can appear twice; whitespace-only text returns an empty list without
     * querying.
     */
    private List<HistoryItem> buildSuggestions(String keyword) {
        List<HistoryItem> result = new ArrayList<>();
        String search = keyword.trim();
        if (search.isEmpty()) {
            return result;
        }
        List<HistoryItem> byTitle = historyStore.findByTitle(search, 5);
        List<HistoryItem> byUrl = historyStore.findByUrl(search, 5);
        result.addAll(byTitle);
        result.addAll(byUrl);
        // Paired with the reversed layout of bottom mode, reversing here makes rows read top to
        // bottom in the same order as in top mode.
        if (!suggestionsOnTop) {
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * position indexes suggestions, which is the adapter's own list.
     */
    private void onSuggestionClick(View view, int position) {
        HistoryItem item = suggestions.get(position);
        submitInput(item.getUrl());
    }

    private boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key release submits, so one enter press sends once; the down event is passed
        // on.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            submitInput(inputView.getText().toString());
            return true;
        }
        return false;
    }

    private void onGoClick(View view) {
        submitInput(inputView.getText().toString());
    }

    private void onBackClick(View view) {
        dismissSearch();
    }

    /**
     * Wraps one token as its own observable so switchMap can dispose an older lookup when newer
     * text arrives.
     */
    private ObservableSource<List<HistoryItem>> searchSuggestions(String token) {
        return Observable.just(token)
                .map(this::buildSuggestions)
                .subscribeOn(Schedulers.io());
    }

    private void showSuggestionList(List searchResults) {
        suggestions.clear();
        suggestions.addAll(searchResults);
        suggestionAdapter.notifyDataSetChanged();
    }

    private void showKeyboard() {
        AppInfo.showKeyboard(inputView);
    }

    /**
     * Needs one edit value; only text containing :// is stored as the custom search url and
     * selects engine 0, while inputChanged is set for any valid entry.
     */
    private void onChoiceSelected(View view, DialogBuilder.Result options) {
        if (ChoiceUtils.isInvalid(options.edits, 1)) {
            return;
        }
        String input = TextCleaner.clean(options.edits[0]);
        if (input.contains("://")) {
            settings.setCustomSearchUrl(input);
            settings.setSearchEngine(0);
        }
        inputChanged = true;
    }

    /**
     * Index 0 opens the custom url dialog instead of being stored, and marks input changed only
     * when that dialog is confirmed; other indexes select that engine at once.
     */
    private void onSourceChosen(AdapterView parent, View view, int index, long id) {
        if (index == 0) {
            showChoiceDialog();
            return;
        }
        settings.setSearchEngine(index);
        inputChanged = true;
    }

    private void showChoiceDialog() {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(R.string.cg);
        dialog.addEditTextRes(0, settings.getCustomSearchUrl(), R.string.cg, 2);
        dialog.setPositiveButtonRes(android.R.string.ok, this::onChoiceSelected);
        dialog.show();
    }

    /**
     * A result keyed input is sent only when text differs from initialText or inputChanged is set;
     * e.g. opening with a query-less url and pressing go unchanged just closes.
     */
    private void submitInput(String value) {
        if (inputChanged || !initialText.equals(value)) {
            Bundle data = new Bundle();
            data.putString("input", value);
            getParentFragmentManager().setFragmentResult("input", data);
        }
        dismissSearch();
    }

    /**
     * The keyboard is hidden before the anchored single-choice list opens with the current engine
     * checked.
     */
    private void showMenu(View view) {
        AppInfo.hideKeyboard(inputView);
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(R.string.i2);
        dialog.setSingleChoiceItems(
                AppConfig.getSearchEngineNames(requireContext()),
                settings.getSearchEngine(),
                this::onSourceChosen
        );
        dialog.showAnchored(view);
    }

    @SuppressLint({"AutoDispose"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created with
        // newArguments.
        suggestionsOnTop = getArguments().getBoolean("top", suggestionsOnTop);
        int bgColor = getArguments().getInt("bg", 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        RecyclerView list = view.findViewById(android.R.id.list);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        LinearLayout footer = view.findViewById(R.id.by);
        // The list is positioned against the bar with id by through RelativeLayout rules, so both
        // must sit in one RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();
        if (suggestionsOnTop) {
            params.addRule(RelativeLayout.BELOW, R.id.by);
            list.setLayoutParams(params);
            layoutManager.setReverseLayout(false);
        } else {
            params.addRule(RelativeLayout.ABOVE, R.id.by);
            list.setLayoutParams(params);
            layoutManager.setReverseLayout(true);
            RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
            footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            footer.setLayoutParams(footerParams);
        }

        suggestionAdapter = new SimpleListAdapter<HistoryItem>(R.layout.a_, suggestions) {
            @Override
            protected void bindItem(ItemHolder holder, HistoryItem item, int position) {
                // Title and url are cut to 256 characters before binding.
                holder.setText(R.id.e2, StringUtils.truncate(item.getTitle(), 256));
                holder.setText(R.id.e3, StringUtils.truncate(item.getUrl(), 256));
                holder.setImageResource(R.id.bs, item.getIconRes());
            }
        };
        suggestionAdapter.setOnItemClickListener(this::onSuggestionClick);
        list.setAdapter(suggestionAdapter);
        inputView = view.findViewById(R.id.at);
        String initialQuery = getArguments().getString("title", "");
        String url = getArguments().getString("url", "");
        // The initial text is set before the watcher is attached, so it does not reach
        // queryStream, which is still null here and would throw.
        initialText = resolveInitialText(url, initialQuery);
        inputView.setText(initialText);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared text empties the list at once; the empty string still reaches the
                // subject so a query waiting in the debounce window is superseded and then
                // filtered out.
                String text = s.toString().trim();
                if (text.isEmpty()) {
                    suggestions.clear();
                    suggestionAdapter.notifyDataSetChanged();
                    queryStream.onNext("");
                    return;
                }
                queryStream.onNext(text);
                // Spans that change size or typeface are stripped so the typed text renders
                // uniformly.
                for (MetricAffectingSpan span : s.getSpans(0, s.length(), MetricAffectingSpan.class)) {
                    s.removeSpan(span);
                }
            }
        });
        inputView.setOnKeyListener(this::onKey);
        view.findViewById(R.id.bp).setOnClickListener(this::showMenu);
        footer.findViewById(R.id.bk).setOnClickListener(this::onGoClick);
        view.findViewById(R.id.ca).setOnClickListener(this::onBackClick);
        // A colour of 0 keeps theme colours; otherwise text and icons follow the background's
        // lightness, white on dark backgrounds.
        if (bgColor != 0) {
            footer.setBackgroundColor(bgColor);
            boolean lightBackground = UiUtils.isLightColor(bgColor);
            int textColor = ContextCompat.getColor(requireContext(), lightBackground ? R.color.a6 : android.R.color.white);
            int iconColor = ContextCompat.getColor(requireContext(), lightBackground ? R.color.a0 : android.R.color.white);
            UiUtils.tintImageViews(iconColor, footer.findViewById(R.id.bp), footer.findViewById(R.id.bk));
            inputView.setTextColor(textColor);
            inputView.setHintTextColor(textColor);
        }
        queryStream = PublishSubject.create();
        // Disposed by AutoDispose on the matching lifecycle event; an error is logged through
        // Timber and ends the stream.
        queryStream
                .hide()
                .debounce(200, TimeUnit.MILLISECONDS)
                .filter(query -> !query.isEmpty())
                .switchMap(this::searchSuggestions)
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getLifecycle())))
                .subscribe(this::showSuggestionList, Timber::e);

        // Posted so the keyboard is requested after the input is attached and laid out.
        inputView.post(this::showKeyboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate so both exist before onViewCreated wires the lookups and dialogs.
        historyStore = BookmarkDatabase.getInstance(requireContext());
        settings = AppLocator.getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d, container, false);
    }

    @Override
    public void onPause() {
        // The keyboard is hidden whenever the fragment pauses, including after submit pops it.
        AppInfo.hideKeyboard(inputView);
        super.onPause();
    }

}
