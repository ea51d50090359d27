/*
 * Builds a quick-actions settings screen from three stacked parts: a list with two toggles and one
 * navigation entry, a tip text, and an inflated footer holding action buttons inside a draggable
 * layout. Each of the five buttons maps to a slot index 0..4 and each drag direction to index 5 or
 * 6. A click or drag opens a single-choice dialog over one array resource, preselected with that
 * slot's stored value, and the chosen position is written back to the slot by applyValueSelection.
 * A long press first shows a ConfirmDialog naming the slot's current choice, whose callback
 * reopens the same single-choice dialog.
 */
package com.pelvevan.settings;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.DraggableLayout;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseContentFragment;
import com.pelvevan.recovery.RecoveryFragment;
import com.pelvevan.vrm.R;

import app.core.ui.menu.ListBuilder;
import app.core.ui.menu.ListEntry;
import app.ui.dialog.ConfirmDialog;
import app.ui.util2.ChoiceUtils;
import app.ui.kit.util.LayoutHelper;
import app.ui.util2.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class QuickActionsFragment extends BaseContentFragment {

    /**
     * Fetched once at construction; every slot read and write in this fragment goes through it.
     */
    private final AppConfig settings;

    public QuickActionsFragment() {
        settings = AppLocator.getSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button lookups use getView(), which returns the view only once it exists, so this
        // runs from onViewCreated rather than inside createContent.
        setupClickListeners();
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        // 第一层作为内容视图
        ListBuilder builder = ListBuilder.create(getContext());
        builder.setItems(buildActions());
        // The chosen entry is passed on; onActionSelected dispatches on its id.
        builder.setOnItemClickListener((item, position) ->{
            onActionSelected(item, position);
        });
        View content = builder.build();
        // 第二层作为提示视图
        TextView tipView = new TextView(new ContextThemeWrapper(getContext(), R.style.a3));

        ChoiceUtils.setPadding(tipView,
                ChoiceUtils.resolveDimension(getContext(),R.dimen.x),//侧边内边距
                UiUtils.dpToPx(getContext(), 10.0F));
        tipView.setText(R.string.k0);
        tipView.setId(56);

        // 第三层为脚注视图
        View footerView = getLayoutInflater()
                .inflate(R.layout.c,
                        getActivity()
                                .findViewById(android.R.id.content), false);
        return LayoutHelper.combineViews(content, tipView,
            footerView
        );
    }

    private List<ListEntry> buildActions() {
        List<ListEntry> actions = new ArrayList<>();

        // Entries are keyed by their string resource ids, which are exactly the cases
        // onActionSelected switches on.
        actions.add(
            ListEntry.createToggle(getContext(),
                R.string.b9, settings.isFullscreenEnabled()));
        actions.add(
            ListEntry.createToggle(getContext(),
                R.string.kr, settings.isHideToolbar()));

        actions.add(
            ListEntry.create(getContext(), R.string.fl)
        );
        return actions;
    }

    private void onActionSelected(ListEntry item, int position) {
        switch (item.getId()) {
            case R.string.b9:
                // The entry's selected state is saved as it is; this method does not flip it.
                boolean enabled = item.isSelected();
                settings.setFullscreenEnabled(enabled);
                break;
            case R.string.kr:
                // 隐藏工具栏
                enabled = item.isSelected();
                settings.setHideToolbar(enabled);
                break;
            case R.string.fl:
                // This entry has no toggle state and navigates to the recovery screen instead.
                FragmentHelper.replaceFragment(this, RecoveryFragment.class);
                break;
        }
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout layout) {
        super.onHeaderCreated(layout);
        ToolbarHelper.setTitleFromResource(layout, R.string.ig);
    }

    private void setupClickListeners() {
        View.OnClickListener onClickListener =
            (View view) -> {
                onButtonClick(view);
            };
        View.OnLongClickListener onLongClickListener = (View view)
            -> onButtonLongClick(view);

        ImageView backButton = getView().findViewById(R.id.d3);
        ImageView forwardButton = getView().findViewById(R.id.d4);
        ImageView homeButton = getView().findViewById(R.id.d5);
        ImageView exitButton = getView().findViewById(R.id.d8);
        ImageView toolbarButton = getView().findViewById(R.id.d6);
        // 设置拖拽距离
        DraggableLayout draggableLayout =
            getView().findViewById(R.id.d0);
        // The drag distance is converted from 84dp to pixels so it scales with screen density.
        draggableLayout.setDragDistance(UiUtils.dpToPx(getContext(), 84.0F));
        // 启用事件拦截
        draggableLayout.setInterceptTouchEvent(true);
        draggableLayout.setOnDragListener((boolean up) -> {
            onDragTriggered(up);
        });

        // Buttons not found in the footer are null and are skipped by the check in the loop, so
        // only the ones present get listeners.
        View[] views = new View[] {
            backButton, forwardButton, homeButton,
            exitButton, toolbarButton
        };
        for (View view : views) {
            if (view != null) {
                view.setClickable(true);
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }
        }
    }

    private void onButtonClick(View view) {
        // Both locals are overwritten by whichever branch matches; an unknown view id returns
        // before any dialog opens.
        int index = 0;
        int selected = 0;
        int id = view.getId();
        // Button-to-slot mapping: d3 to 0, d4 to 1, d5 to 2, d8 to 3, d6 to 4; onButtonLongClick
        // and applyValueSelection use the same indices.
        if (id == R.id.d3) {
            index = 0;
            selected = settings.getActionSlot0();
        } else if (id == R.id.d4) {
            index = 1;
            selected = settings.getActionSlot1();
        } else if (id == R.id.d5) {
            index = 2;
            selected = settings.getActionSlot2();
        } else if (id == R.id.d8) {
            index = 3;
            selected = settings.getActionSlot3();
        } else if (id == R.id.d6) {
            index = 4;
            selected = settings.getActionSlot4();
        } else {
            return;
        }
        showValueDialog(index, selected);
    }

    private boolean onButtonLongClick(View view) {
        int index = 0;
        int id = view.getId();

        if (id == R.id.d3) {
            index = 0;
        } else if (id == R.id.d4) {
            index = 1;
        } else if (id == R.id.d5) {
            index = 2;
        } else if (id == R.id.d8) {
            index = 3;
        } else if (id == R.id.d6) {
            index = 4;
        } else {
            // Returning true consumes the long press even for views with no slot.
            return true;
        }
        showValueMenu(index);
        // Returning true marks the long press as handled, so Android does not also deliver a
        // normal click and open the value dialog a second time.
        return true;
    }

    private void onDragTriggered(boolean up) {
        int index = 0;
        if (up) {
            index = 5;
            // 向上的下标是5
            int select = settings.getDragUpAction();
            showValueDialog(index, select);
        } else {
            // Down uses index 6; both drag indices follow the five button slots 0..4.
            index = 6;
            int select = settings.getDragDownAction();
            showValueDialog(index, select);
        }
    }

    private void reopenValueDialog(int index, int initial) {
        // 再次打开编辑操作
        showValueDialog(index, initial);
    }

    /**
     * position is the chosen row of the single-choice list and is stored as is, so the order of
     * R.array.h defines the saved values. Example: choosing the third row while editing index 2
     * calls setActionSlot2(2).
     */
    private void applyValueSelection(int index, AdapterView<?> parent, View view, int position, long id) {
        switch (index) {
            case 0:
                settings.setActionSlot0(position);
                break;
            case 1:
                settings.setActionSlot1(position);
                break;
            case 2:
                settings.setActionSlot2(position);
                break;
            case 3:
                settings.setActionSlot3(position);
                break;
            case 4:
                settings.setActionSlot4(position);
                break;
            case 5:
                settings.setDragUpAction(position);
                break;
            case 6:
                settings.setDragDownAction(position);
                break;
        }
    }

    /**
     * Only indices 0..4 reach this method, from long presses; any other index leaves select at 0.
     */
    private void showValueMenu(int index) {
        String choice;
        int select = 0;
        switch (index) {
            case 0:
                select = settings.getActionSlot0();
                break;
            case 1:
                select = settings.getActionSlot1();
                break;
            case 2:
                select = settings.getActionSlot2();
                break;
            case 3:
                select = settings.getActionSlot3();
                break;
            case 4:
                select = settings.getActionSlot4();
                break;
        }
        // select is reassigned inside the switch, so it is not effectively final; this copy lets
        // the lambda capture it.
        int initial = select;
        // Looks up the label at position select in the same array the value dialog lists.
        choice = ChoiceUtils.getChoice(getContext(),
            R.array.h, select);
        ConfirmDialog menu = new ConfirmDialog(getActivity(), choice, getString(R.string.y),
            () -> {
                reopenValueDialog(index, initial);
            }
        );
        menu.show();
    }

    private void showValueDialog(int index, int initial) {
        DialogBuilder builder = DialogBuilder.create(getContext());
        // initial preselects the stored value, and choosing a row passes that row's position to
        // applyValueSelection for this index.
        builder.setSingleChoiceItemsRes(R.array.h, initial,
            (AdapterView<?> parent, View view, int position, long id) -> {
                applyValueSelection(index, parent, view, position, id);
            }
        );
        builder.show();
    }
}
