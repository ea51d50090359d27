/*
 * Shows a small dialog with an icon and an editable title for a URL given in the arguments.
 * Tapping subtitleView builds a launcher shortcut that opens the URL in Shell, and tapping
 * titleView just closes the dialog. The icon bitmap is looked up once in onViewCreated and reused
 * for both the preview and the shortcut. The shortcut id is derived from the URL, so the same URL
 * maps to the same id, and an already pinned shortcut is updated instead of pinned again.
 */
package com.pelvevan.bookmark;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.drawable.IconCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.pelvevan.Shell;
import com.pelvevan.ui.search.ItemSearchBinding;
import com.pelvevan.file.IconCache;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.shortcut.ShortcutHelper;
import com.pelvevan.vrm.R;

import app.ui.util2.ToastUtils;

import java.util.Collections;

public class ShortcutFragment extends DialogFragment {

    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private ItemSearchBinding binding;

    /**
     * Uses the title now in the edit field, so a renamed title goes into the shortcut, together
     * with the icon built in onViewCreated.
     */
    private void onShortcutClick(String url, Bitmap bitmap, View view) {
        createShortcut(url, binding.editText.getText().toString(), bitmap);
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();

    }

    /**
     * The keys match those read in onViewCreated.
     */
    public static ShortcutFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        ShortcutFragment fragment = new ShortcutFragment();

        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when the title or URL is null or empty. The id joins the host, with dots turned
     * into underscores, and the URL's hash code. Example: host a.b.c gives "sc_a_b_c" followed by
     * url.hashCode(), which may carry a minus sign.
     */
    private void createShortcut(String url, String title, Bitmap bitmap) {
        if (title != null && !title.isEmpty() && url != null && !url.isEmpty()) {
            Intent launchIntent = new Intent(requireContext(), Shell.class);
            launchIntent.setData(Uri.parse(url));
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String host = IntentUtils.getHost(url, false);
            String id = "sc_" + host.replace('.', '_')
                    + url.hashCode();
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(requireContext(), id);

            // Falls back to the app launcher icon when no bitmap was found.
            builder.setIcon(bitmap == null ?
                    IconCompat.createWithResource(requireContext(), R.mipmap.ic_launcher) : IconCompat.createWithBitmap(bitmap));
            builder.setShortLabel(title);
            builder.setIntent(launchIntent);

            ShortcutInfoCompat shortcutInfo = builder.build();

            // When ShortcutHelper reports a pinned shortcut with this id, its label, icon and
            // intent are refreshed in place. Otherwise the launcher is asked to pin it, with no
            // callback. Both toasts include the host.
            if (ShortcutHelper.hasPinnedShortcut(requireContext(), shortcutInfo.getId())) {
                ShortcutManagerCompat.updateShortcuts(requireContext(), Collections.singletonList(shortcutInfo));
                ToastUtils.show(requireContext(), getString(R.string.kb, host));
            } else {
                ShortcutManagerCompat.requestPinShortcut(requireContext(), shortcutInfo, null);
                ToastUtils.show(requireContext(), getString(R.string.cb, host));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title, url;

        title = getArguments() == null ? "" : getArguments().getString("title", "");
        binding.editText.setText(title);

        url = getArguments() == null ? "" : getArguments().getString("url", "");
        // The bitmap is looked up once here and captured by the click lambda, so the shortcut gets
        // the same icon as the preview.
        Bitmap bitmap = IconCache.getIconBitmap(requireContext(), url, title);
        binding.imageView.setImageDrawable(new BitmapDrawable(bitmap));
        binding.subtitleView.setOnClickListener(clicked -> onShortcutClick(url, bitmap, clicked));
        binding.titleView.setOnClickListener(this::onCancelClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title bar and applies the app's dialog style.
        setStyle(STYLE_NO_TITLE, R.style.j);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ItemSearchBinding.inflate(inflater, container, false);
        return binding.getRootView();
    }

    /**
     * binding is recreated in onCreateView, so it must not be used after this point.
     */
    @Override
    public void onDestroyView() {
        // Clearing the binding here keeps this fragment from holding the destroyed view hierarchy.
        super.onDestroyView();
        binding = null;
    }
}
