/*
 * Edits one stored userscript or drafts a new one: onViewCreated reads the "id" or "url" argument,
 * then either loads the existing record on an io thread or seeds the inputs from a URL template.
 * The header's menu item saves. Saving checks the name and source, writes the entity on an io
 * thread and, on success, sets the changed flag and leaves the screen. onDestroy then posts a
 * "script_result" fragment result that carries the id only when a save succeeded, and the list
 * screen uses it to refresh one row. The source is stored Base64-encoded and decoded again when
 * bound to the input.
 */
package com.pelvevan.userscript;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.widget.SwipeBackLayout;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.UserScriptEntity;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.TextCodec;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseContentFragment;
import com.pelvevan.vrm.R;

import app.ui.util2.UiUtils;

import lib.ui.view.ViewUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class ScriptEditFragment extends BaseContentFragment {
    private TitleBarLayout toolbar;
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText sourceInput;
    private SwipeBackLayout gestureLayout;

    /**
     * Generated once when the class loads, so every instance's save item shares this id.
     */
    private static final int backIconId = ViewUtils.generateViewId();
    /**
     * Becomes true only after a successful save; setResultAndNotify includes the id only then.
     */
    private boolean changed = false;
    /**
     * Uptime of the last accepted save tap, used to ignore taps less than 1000 ms apart.
     */
    private long lastClickTime = 0;
    /**
     * -1 means a new script; after the first successful insert it holds the new row id, so a later
     * save updates instead of inserting again.
     */
    private int scriptId = -1;
    private BookmarkDatabase repository;

    /**
     * Arguments for editing the record with this id; passing -1 opens the screen for a new script.
     */
    public static Bundle newArgsForId(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        return args;
    }

    /**
     * Arguments for a new script seeded from a page URL; no "id" is stored, so onViewCreated reads
     * -1.
     */
    public static Bundle newArgsForUrl(String pageUrl) {
        Bundle args = new Bundle();
        args.putString("url", pageUrl);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = BookmarkDatabase.getInstance(requireContext());
    }

    @Override
    public void onPause() {
        AppInfo.hideKeyboard(nameInput);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gestureLayout = view.findViewById(UiUtils.contentViewId);
        nameInput = view.findViewById(R.id.as);
        descriptionInput = view.findViewById(R.id.ao);
        sourceInput = view.findViewById(R.id.an);

        // Turns off the swipe-back gesture and makes all three inputs focusable.
        setEditable(true);

        // With no arguments, or no "id" key, the screen treats the script as new.
        scriptId = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        if (scriptId != -1) {
            toolbar.setTitle(getString(R.string.q));
            loadScriptAsync();
        } else {
            toolbar.setTitle(getString(R.string.aq));
            String url = getArguments() == null ? null : getArguments().getString("url", null);
            // Only http or https URLs seed a template; for anything else, null included, the
            // inputs stay empty.
            if (URLUtil.isNetworkUrl(url)) {
                sourceInput.setText(UserScriptUtils.buildScriptTemplate(url));
                // Reads the name back from the generated header, so the name field matches the
                // template's @name line.
                nameInput.setText(UserScriptUtils.parseScriptName(sourceInput.getText().toString()));
            }
        }
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.q, parent, false);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.q);
        // This header item runs the save path; the screen closes only when that save succeeds.
        header.addMenuItem(new TitleBarLayout.MenuItem(backIconId, 0, null, getString(R.string.a_)), v -> onBackClick(v));
        toolbar = header;
    }

    private void onBackClick(View view) {
        onSaveClick();
    }

    private void onSaveClick() {
        // The timestamp is taken before validation, so a tap that fails validation still blocks
        // another tap within 1000 ms.
        if (SystemClock.uptimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();

        String name = nameInput.getText().toString().trim();
        // A blank name or blank source, after trimming, shakes that field and saves nothing; the
        // name is checked first.
        if (TextUtils.isEmpty(name)) {
            UiUtils.shake(nameInput);
            return;
        }
        String source = sourceInput.getText().toString().trim();
        if (TextUtils.isEmpty(source)) {
            UiUtils.shake(sourceInput);
            return;
        }

        // The write runs on the io scheduler and its result arrives on the main thread;
        // AutoDispose disposes the subscription when the fragment's lifecycle scope ends.
        Observable.fromCallable(() -> saveScript(name, source))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(saved -> onScriptSaved(saved), Timber::e);
    }

    /**
     * Builds a fresh entity from the inputs. It inserts when scriptId is -1 and otherwise updates
     * the row with that id; a negative insert id counts as failure.
     */
    private Boolean saveScript(String name, String source) {
        UserScriptEntity entity = new UserScriptEntity();
        entity.setDescription(descriptionInput.getText().toString().trim());
        entity.setName(name);
        entity.setEncodedValue(TextCodec.encodeBase64(source));
        if (scriptId == -1) {
            int id = repository.insertScript(entity);
            if (id >= 0) {
                scriptId = id;
                return true;
            } else {
                return false;
            }
        } else {
            entity.setId(scriptId);
            return repository.updateScript(entity);
        }

    }

    /**
     * On failure nothing changes and the screen stays open with its inputs.
     */
    private void onScriptSaved(Boolean saved) {
        if (saved) {
            changed = true;
            requireActivity().onBackPressed();
        }
    }

    /**
     * asynchronously load the script being edited
     */
    private void loadScriptAsync() {
        // Reads the record with scriptId on the io scheduler and binds it on the main thread;
        // errors are only logged.
        Observable.fromCallable(this::loadScript)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::bindScript, Timber::e);
    }

    private UserScriptEntity loadScript() {
        return repository.getScript(scriptId);
    }

    /**
     * @param script non null
     */
    private void bindScript(UserScriptEntity script) {
        nameInput.setText(script.getName());
        descriptionInput.setText(script.getDescription());
        // Reverses the Base64 encoding applied in saveScript.
        sourceInput.setText(TextCodec.decodeBase64(script.getEncodedValue()));
    }

    /**
     * disable swipe back while the inputs are editable
     *
     * @param editable whether the inputs accept focus
     */
    private void setEditable(boolean editable) {
        if (editable) {
            gestureLayout.setEnableGesture(false);

            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);
            descriptionInput.setFocusable(true);
            descriptionInput.setFocusableInTouchMode(true);
            sourceInput.setFocusable(true);
            sourceInput.setFocusableInTouchMode(true);
        } else {
            gestureLayout.setEnableGesture(true);

            nameInput.setFocusable(false);
            nameInput.setFocusableInTouchMode(false);
            descriptionInput.setFocusable(false);
            descriptionInput.setFocusableInTouchMode(false);
            sourceInput.setFocusable(false);
            sourceInput.setFocusableInTouchMode(false);
            AppInfo.hideKeyboard(nameInput);
        }
    }

    @Override
    public void onDestroy() {
        // Posts a result on every destroy, even when nothing was saved; the bundle is then empty.
        setResultAndNotify();
        super.onDestroy();
    }

    private void setResultAndNotify() {
        Timber.d("on result callback");
        Bundle result = new Bundle();
        if (changed) {
            result.putInt("id", scriptId);
        }
        // The list screen registers a "script_result" listener before opening this screen and
        // clears it after one result.
        getParentFragmentManager().setFragmentResult("script_result", result);
    }
}
