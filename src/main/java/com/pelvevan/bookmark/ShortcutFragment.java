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
import androidx.fragment.app.c;

import com.pelvevan.Shell;
import com.pelvevan.ui.search.ItemSearchBinding;
import com.pelvevan.file.IconCache;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.shortcut.ShortcutHelper;
import com.pelvevan.vrm.R;

import app.ui.util2.ToastUtils;

import java.util.Collections;

public class ShortcutFragment extends c {

    private ItemSearchBinding binding;

    /**
     * Uses the title now in the edit field, so a renamed title goes into the shortcut, together
     * with the icon built in D1.
     */
    private void onShortcutClick(String url, Bitmap bitmap, View view) {
        createShortcut(url, binding.editText.getText().toString(), bitmap);
        G2();
    }

    private void onCancelClick(View view) {
        G2();

    }

    public static ShortcutFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        ShortcutFragment fragment = new ShortcutFragment();

        args.putString("title", title);
        args.putString("url", url);
        fragment.o2(args);
        return fragment;
    }

    /**
     * Does nothing when the title or URL is null or empty.
     */
    private void createShortcut(String url, String title, Bitmap bitmap) {
        if (title != null && !title.isEmpty() && url != null && !url.isEmpty()) {
            Intent launchIntent = new Intent(z(), Shell.class);
            launchIntent.setData(Uri.parse(url));
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The id is "sc_", then the host with dots turned into underscores, then
            // url.hashCode(). "example.com" gives "sc_example_com" plus the hash digits, with a
            // leading "-" when the hash is negative. The same URL always yields the same id.
            String scoped_url = IntentUtils.getHost(url, false);
            String id = "sc_" + scoped_url.replace('.', '_')
                    + url.hashCode();
            androidx.core.content.b.a.a_2 ab = new androidx.core.content.b.a.a_2(z(), id);

            // Falls back to the launcher icon when no bitmap is given.
            ab.b(bitmap == null ?
                    IconCompat.e(z(), R.mipmap.ic_launcher) : IconCompat.d(bitmap));
            ab.e(title);
            ab.c(launchIntent);

            androidx.core.content.b.a shortcutInfo = ab.a();

            // Branches on whether a shortcut with this id already exists; each branch shows its
            // own message with the host.
            if (ShortcutHelper.hasShortcut(z(), shortcutInfo.c())) {
                androidx.core.content.b.c.d(z(), Collections.singletonList(shortcutInfo));
                ToastUtils.show(z(), E0(R.string.kb, scoped_url));
            } else {
                androidx.core.content.b.c.c(z(), shortcutInfo, null);
                ToastUtils.show(z(), E0(R.string.cb, scoped_url));
            }
        }
    }

    @Override
    public void D1(View view, Bundle savedInstanceState) {
        super.D1(view, savedInstanceState);
        String title, url;

        title = f0() == null ? "" : f0().getString("title", "");
        binding.editText.setText(title);

        // With the empty default URL, createShortcut does nothing.
        url = f0() == null ? "" : f0().getString("url", "");
        Bitmap bitmap = IconCache.createIcon(z(), url, title);
        binding.imageView.setImageDrawable(new BitmapDrawable(bitmap));
        binding.subtitleView.setOnClickListener(view12 -> onShortcutClick(url, bitmap, view12));
        binding.titleView.setOnClickListener(this::onCancelClick);
    }

    @Override
    public void e1(Bundle savedInstanceState) {
        super.e1(savedInstanceState);
        N2(1, R.style.j);
    }

    @Override
    public View i1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ItemSearchBinding.inflate(inflater, container, false);
        return binding.getRootView();
    }

    /**
     * binding is recreated in i1, so it must not be used after this point.
     */
    @Override
    public void l1() {
        super.l1();
        binding = null;
    }
}
