/*
 * Shows a two-row settings list whose first row opens an opacity dialog and whose second row
 * toggles a stored boolean. Row clicks go to onItemClicked, which switches on the id each
 * SettingItem was given in createAdapter. The dialog content is built once into contentView and
 * handed to every later dialog after being detached from its old parent. While the slider moves,
 * each progress value becomes the alpha of a black rounded rectangle painted as the title frame's
 * foreground. The value is written to settings in onStopTrackingTouch, when a drag ends.
 */
package com.pelvevan.settings;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.event.config.BuildInfo;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import ui.list.SettingAdapter;
import ui.list.SettingItem;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;
import app.ui.core.view.ViewBuilder;

import java.util.ArrayList;
import java.util.List;

public class OpacitySettingsFragment extends BaseListFragment {

    /**
     * Fetched once in the constructor; every read and write in this fragment goes through this
     * object.
     */
    private final AppConfig settings;
    /**
     * Cached dialog content: null until the first buildOpacityView call, then reused for the
     * fragment's lifetime so the slider keeps its position between openings.
     */
    private View contentView;
    /**
     * Assigned in createAdapter and used by the click handler to look up and redraw rows, so
     * createAdapter must have run before any click arrives.
     */
    private SettingAdapter adapter;

    public OpacitySettingsFragment() {
        settings = AppLocator.getSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id argument is what onItemClicked compares against the SettingItem ids 1 and 2 set
        // in createAdapter.
        listView.setOnItemClickListener((AdapterView<?> adapterView, View item, int position, long id) -> {
            onItemClicked(adapterView, item, position, id);
        });
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout layout) {
        ToolbarHelper.setTitleFromResource(layout, R.string.a1);
    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> items = new ArrayList<>();
        // Row id 1 has only a title; clicking it opens the opacity dialog.
        items.add(new SettingItem(1, getString(R.string.gh)));
        // Row id 2 is a toggle whose starting checked state is read from isDarkPageAuto.
        items.add(new SettingItem(2, getString(R.string.ee), getString(R.string.ef), settings.isDarkPageAuto()));
        adapter = new SettingAdapter(getContext(), items);
        return adapter;
    }

    /**
     * 背景透明设置对话框
     */
    private void showOpacityDialog() {
        // 创建对话框构造器并设置自定义视图
        DialogBuilder builder = DialogBuilder.create(getContext());
        // buildOpacityView either builds the view or detaches the cached one, so the same view can
        // be placed in this new dialog.
        builder.setCustomView(buildOpacityView());
        // 显示对话框
        builder.show();
    }

    /**
     * 构建透明设置视图
     *
     * @return 透明设置视图
     */
    private View buildOpacityView() {
        // First opening builds the whole tree; later openings take the else branch and reuse it.
        if (contentView == null) {
            // 垂直线性容器
            ViewBuilder<LinearLayout> builder = new ViewBuilder<>(new LinearLayout(getContext()));
            builder.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            builder.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            ViewBuilder<LinearLayout> verticalBuilder = builder.apply((view) -> {
                view.setOrientation(LinearLayout.VERTICAL);
            });
            LinearLayout layout = verticalBuilder.build();

            // 标题栏容器
            ViewBuilder<FrameLayout> titleBuilder = new ViewBuilder<>(new FrameLayout(getContext()));
            titleBuilder.setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
                .setHeight(FrameLayout.LayoutParams.WRAP_CONTENT)
                .setPadding(22, 16, 22, 16, 1);
            FrameLayout titleLayout = titleBuilder.build();
            // 标题文本视图
            ViewBuilder<TextView> textBuilder = new ViewBuilder<>(new TextView(getContext()));
            textBuilder.setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
                .setMargins(0, 32, 0, 32, 1)
                .apply((view) -> {
                    styleTitle(view);
                });
            TextView textView = textBuilder.build();

            // 透明度调节滑块
            ViewBuilder<SeekBar> seekBuilder = new ViewBuilder<>(new SeekBar(
                new ContextThemeWrapper(getActivity(), R.style.p)
            ));
            seekBuilder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setMargins(16, 0, 16, 0, 1)
                .setPadding(16, 0, 16, 16, 1)
                .apply((view) -> {
                    // The title frame is passed in so that progress changes can paint their
                    // preview overlay on it.
                    setupSeekBar(titleLayout, view);
                });
            SeekBar seekBar = seekBuilder.build();
            // 装配容器
            titleLayout.addView(textView);
            layout.addView(titleLayout);
            layout.addView(seekBar);
            // 设置当前进度
            seekBar.setProgress(settings.getOpacity());
            contentView = layout;
        } else {
            // 视图复用
            ViewGroup group = (ViewGroup) contentView.getParent();
            group.removeView(contentView);
        }

        return contentView;
    }

    private void styleTitle(TextView title) {
        title.setText(AppInfo.getAppName());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.F);
        title.setTextColor(ChoiceUtils.resolveColor(getContext(),
            R.attr.a2));
    }

    private void setupSeekBar(FrameLayout parent, SeekBar seekBar) {
        // Progress 0..154 is used directly as alpha, so the overlay ranges from fully transparent
        // to 154/255, about 60% opaque black.
        seekBar.setMax(154);
        seekBar.setProgressDrawable(
            ContextCompat.getDrawable(getContext(), R.drawable.a4)
        );
        seekBar.setThumb(
            ContextCompat.getDrawable(getContext(), R.drawable.a5)
        );
        // 使用2dp作为最小滑块高度
        seekBar.setMinimumHeight(
            UiUtils.dpToPx(getContext(), 2.0F)
        );

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // 以当前进度作为遮罩的透明度预览
                Drawable drawable = createBackground(progress);
                // A foreground draws over the frame's contents, so the preview darkens the title
                // area without changing the text itself.
                parent.setForeground(drawable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Saving only when the drag ends means intermediate positions are not written to
                // settings.
                settings.setOpacity(bar.getProgress());
                // The same call with 158 follows each settings write in this fragment's handlers.
                DataChecker.getInstance().set(158);
            }
        });
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        SettingItem item = adapter.getItem(position);
        // Only ids 1 and 2 have cases; any other id does nothing.
        switch ((int) id) {
            case 1:
                showOpacityDialog();
                break;
            case 2:
                // The value returned by toggleSelected is treated as the row's new state and is
                // what gets saved.
                boolean enabled = item.toggleSelected();
                // The toast shows only when turning on, on a build flagged IS_PRE_Q, with
                // BrowserConfig.javaScriptEnabled false; the setting is saved in every case.
                if (enabled && BuildInfo.IS_PRE_Q
                    && !BrowserConfig.javaScriptEnabled) {
                    ToastUtils.show(getContext(), R.string.hk);
                }
                settings.setDarkModeActive(enabled);
                // Redraws just the clicked row so its toggle shows the new state.
                adapter.refreshItem(listView, position);
                DataChecker.getInstance().set(158);
                break;
        }
    }

    /**
     * Color.argb expects alpha in 0..255; the slider maximum of 154 keeps progress inside that
     * range.
     */
    private Drawable createBackground(int alpha) {
        GradientDrawable gd = new GradientDrawable();
        // 设置矩形
        gd.setShape(GradientDrawable.RECTANGLE);
        // 设置圆角
        gd.setCornerRadius(
            ChoiceUtils.resolveDimension(getContext(), R.dimen.ab));
        // 黑色背景，透明度由进度决定
        gd.setColor(Color.argb(alpha, 0, 0, 0));
        return gd;
    }
}
