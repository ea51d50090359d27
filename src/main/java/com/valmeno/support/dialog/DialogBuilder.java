/*
 * Builds and shows a themed dialog. Chained setters record the title, message, list, custom view,
 * edit fields, checkbox, buttons and flags in a private Params object. The first call to show(),
 * showAt() or an anchored variant inflates the layout in buildDialog, sizes the window from the
 * content-area dimensions taken when the builder was created, and keeps the Dialog; later calls
 * only show that same Dialog again. Clicking a button or a single-choice row runs its listener and
 * then dismisses. The positive button's ResultListener receives a Result holding the checked
 * positions, the checkbox state and the text of the edit fields.
 */
package com.valmeno.support.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.BuildActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import app.ui.Ids;
import app.ui.LayoutIds;
import app.ui.PaletteRes;
import app.ui.ResourceIdsExtra;
import app.ui.ThemeAttrs;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;
import com.valmeno.support.widget.SwipeBackLayout;
import lib.ui.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 弹窗创建器。
 */
public class DialogBuilder {

    /**
     * Content-area height in pixels, read once when the builder is created; every later size and
     * position calculation uses this value, so later layout changes are not seen.
     */
    private final int height;
    private final int width;
    /**
     * Screen y of the content area's top edge (or the status bar height when there is no content
     * view); showAnchored subtracts it to turn a screen y into a distance from the content top.
     */
    private final int topOffset;
    /**
     * Null until the first show call builds it; dismiss() and isShowing() both test this field, so
     * they do nothing before then.
     */
    private Dialog dialog;
    /**
     * Root of the inflated dialog layout, set inside buildDialog; setCheckBoxText checks it to
     * tell whether the dialog has already been built.
     */
    private View view;
    Params params;


    /**
     * The context must be an Activity, because it is cast to one here and again in buildDialog;
     * any other Context throws ClassCastException.
     */
    private DialogBuilder(Context context) {
        params = new Params();
        params.context = context;
        int top;
        View rootView = ((Activity) context).findViewById(android.R.id.content);
        // When the content view exists, its measured size is used, which leaves out system bars.
        // Otherwise the code falls back to the full screen size, with the status bar height as the
        // top offset.
        if (rootView != null) {
            height = rootView.getHeight();
            width = rootView.getWidth();
            int[] location = new int[2];
            rootView.getLocationOnScreen(location);
            top = location[1];
        } else {
            height = UiUtils.getScreenHeight(context);
            width = UiUtils.getScreenWidth(context);
            top = UiUtils.getStatusBarHeight(context);
        }
        topOffset = top;
    }

    /**
     * 创建弹窗。
     *
     * @param context : 上下文
     * @return DialogBuilder
     */
    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    /**
     * width is the intended window width in pixels and is used to measure the message text.
     * maxLimitHeight caps the message area and the list, and 0 or less means no cap. The dialog is
     * stored in this.dialog only after this method returns, so the click handlers can call
     * dismiss() safely because they run only once the dialog is showing.
     */
    private Dialog buildDialog(int width, int maxLimitHeight) {
        Dialog dialog = new Dialog(params.context, ResourceIdsExtra.popup_dialog);
        final ViewGroup contentView = ((Activity) params.context).findViewById(android.R.id.content);
        // Inflated with the content view as parent and attachToRoot false, so layout params are
        // resolved against it but the view is not added to the activity.
        view = LayoutInflater.from(params.context)
                .inflate(LayoutIds.dialogBuilder, contentView, false);
        view.setBackgroundResource(ChoiceUtils.resolveResourceId(params.context, ThemeAttrs.dialogBackground));
        TextView titleView = null;
        TextView messageView = null;
        TextView okView = null;
        TextView cancelView = null;
        TextView neutralView = null;

        if (params.title != null) {
            titleView = view.findViewById(Ids.dialogTitle);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(params.title);
        }

        if (params.message != null) {
            messageView = view.findViewById(Ids.dialogMessage);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(params.message);
            // The message is measured at the final dialog width to decide whether it would
            // overflow. For example, with a 1460 px cap and a measured height of 2000 px, the
            // content container's height is fixed at 1460 so the message scrolls within it.
            int messageHeight = UiUtils.measureHeight(messageView, width);
            if (maxLimitHeight > 0 && messageHeight > maxLimitHeight) {
                View contentContainer = view.findViewById(Ids.dialogContentContainer);
                ViewGroup.LayoutParams layoutParams = contentContainer.getLayoutParams();
                layoutParams.height = maxLimitHeight;
            } else if (params.adapter == null && params.customView == null) {
                messageView.setMinHeight(UiUtils.dpToPx(params.context, 76));
            }
        }

        // An adapter with no rows is ignored, and the list stays hidden.
        if (params.adapter != null && params.adapter.getCount() > 0) {

            ListView listView = view.findViewById(Ids.dialogList);
            listView.setVisibility(View.VISIBLE);
            if (params.adapter instanceof CheckableListAdapter) {
                CheckableListAdapter adapter = (CheckableListAdapter) params.adapter;
                // Multi-choice lists get no click listener here, so tapping a row does not dismiss
                // the dialog and the choices are read when the positive button is pressed.
                // Single-choice rows call the listener and then dismiss.
                adapter.attach(listView, adapter.isMultiChoice() ? null : new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (params.itemClickListener != null)
                            params.itemClickListener.onItemClick(parent, view, position, id);
                        dismiss();
                    }
                });
            } else {
                // Bold row text is turned on only when a message is shown above an ItemAdapter
                // list.
                if (params.message != null && params.adapter instanceof ItemAdapter)
                    ((ItemAdapter) params.adapter).setBold(true);
                listView.setAdapter(params.adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (params.itemClickListener != null)
                            params.itemClickListener.onItemClick(parent, view, position, id);
                        dismiss();
                    }
                });
            }

            // The list height is estimated from the first row only. The row is created outside the
            // list and measured without limits if it has no measured height yet, so rows of
            // different heights make the estimate wrong.
            View childView = params.adapter.getView(0, null, listView);
            int childCount = params.adapter.getCount();

            int childViewHeight = childView.getMeasuredHeight();
            if (childViewHeight == 0) {
                childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                childViewHeight = childView.getMeasuredHeight();
            }
            // For example, 20 rows of 48 px need 960 px. With an 800 px cap, the ListView is fixed
            // at 800 px and scrolls. With 10 rows (480 px) it keeps its layout height.
            int needHeight = childViewHeight * childCount;

            if (maxLimitHeight > 0 && needHeight > maxLimitHeight) { // 限制 ListView 的高度。
                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                lp.height = maxLimitHeight;
            }

        }

        if (params.customView != null) {

            FrameLayout container = view.findViewById(Ids.dialogCustomViewContainer);
            container.setVisibility(View.VISIBLE);
            container.addView(params.customView);

        }

        // The checkbox label can appear alone. The box itself appears only when checkBoxChecked is
        // non-null, which only setCheckBox sets; the text-only setters leave it null.
        if (params.checkBoxText != null) {

            TextView cbTextView = view.findViewById(Ids.dialogCheckBoxText);
            cbTextView.setVisibility(View.VISIBLE);
            cbTextView.setText(params.checkBoxText);

            if (params.checkBoxChecked != null) {
                final CheckBox checkBox = view.findViewById(Ids.dialogCheckBox);
                checkBox.setVisibility(View.VISIBLE);
                // Comparing by reference works because autoboxing a boolean always yields the
                // shared Boolean.TRUE or Boolean.FALSE instance.
                checkBox.setChecked(params.checkBoxChecked == Boolean.TRUE);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        params.checkBoxChecked = isChecked;
                    }
                });
                // Making the whole row clickable lets a tap anywhere on it toggle the box. That
                // fires the change listener above, which writes the new state back into params.
                View checkBoxWrapper = view.findViewById(Ids.dialogCheckBoxWrapper);
                checkBoxWrapper.setClickable(true);
                checkBoxWrapper.setFocusable(true);
                checkBoxWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });
            }

        }

        if (params.positiveText != null) {

            okView = view.findViewById(Ids.dialogConfirm);
            okView.setVisibility(View.VISIBLE);
            okView.setText(params.positiveText);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A Result is built only when there is a listener. Without one, the click just
                    // dismisses.
                    if (params.positiveListener != null) {
                        Result result = Result.create();
                        // selected is filled only for CheckableListAdapter lists, so it stays null
                        // for ItemAdapter lists and for dialogs with no list.
                        if (params.adapter instanceof CheckableListAdapter) {
                            CheckableListAdapter adapter = (CheckableListAdapter) params.adapter;
                            result.selected = adapter.getCheckedPositions();
                        }
                        // Only direct EditText children of the custom group are read, in child
                        // order. Nested fields are skipped.
                        if (params.hasEdits && params.customView instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup) params.customView;
                            int count = group.getChildCount();
                            // The array is sized by the number of children, then trimmed to the
                            // number of EditTexts found. For example, children [EditText,
                            // TextView, EditText] give count 3, index 2 and edits of length 2.
                            String[] edits = new String[count];
                            int index = 0;
                            for (int idx = 0; idx < count; idx++) {
                                if (group.getChildAt(idx) instanceof EditText) {
                                    Editable editText = ((EditText) group.getChildAt(idx)).getText();
                                    // Metric-affecting spans are removed from the field's live
                                    // Editable before it is read, so the text shown in the field
                                    // changes as well.
                                    MetricAffectingSpan[] spans = editText.getSpans(0, editText.length(), MetricAffectingSpan.class);
                                    for (MetricAffectingSpan span : spans)
                                        editText.removeSpan(span);
                                    edits[index++] = editText.toString();
                                }
                            }
                            result.edits = Arrays.copyOf(edits, index);
                        }

                        result.checked = (params.checkBoxChecked == Boolean.TRUE);
                        params.positiveListener.onResult(v, result);
                    }
                    // Dismiss runs whether or not a listener is set, and only after the listener
                    // returns.
                    dismiss();
                }
            });

        }

        if (params.negativeText != null) {

            cancelView = view.findViewById(Ids.dialogCancel);
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setText(params.negativeText);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.negativeListener != null)
                        params.negativeListener.onClick(v);
                    dismiss();
                }
            });

        }

        if (params.neutralText != null) {

            neutralView = view.findViewById(Ids.dialogNeutral);
            neutralView.setVisibility(View.VISIBLE);
            neutralView.setText(params.neutralText);
            neutralView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.neutralListener != null)
                        params.neutralListener.onClick(v);
                    dismiss();
                }
            });

        }

        View contentToSet;
        // When swipeable, the layout is wrapped in a SwipeBackLayout whose listener reacts to a
        // drag that reaches the full scroll distance.
        if (params.swipeable) {
            SwipeBackLayout swipeBackLayout = new SwipeBackLayout(params.context);
            contentToSet = swipeBackLayout;

            swipeBackLayout.setEdgeSize(-2);
            swipeBackLayout.setDimAmount(0);
            swipeBackLayout.addSwipeListener(new SwipeBackLayout.SimpleSwipeListener() {
                @Override
                public void onDragScrolled(int edge, final float scrollPercent) {
                    // scrollPercent reaching 1 means the drag went all the way. The work is posted
                    // to the view so it runs after the current drag callback finishes.
                    if (scrollPercent >= 1) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                BuildActivity.a();
                                dismiss();
                            }
                        });
                    }
                }
            });

            swipeBackLayout.attachView(view);
        } else {
            contentToSet = view;
        }

        // The content view is set last, after every listener has been wired.
        dialog.setContentView(contentToSet);

        return dialog;
    }

    /**
     * Styles a field added by addEditText. minLines sets both the input mode and a fixed height in
     * lines.
     */
    private void setupEditText(EditText editText, int id, String text, String hint, int minLines) {
        editText.setId(id);
        editText.setText(text);
        editText.setHint(hint);
        ChoiceUtils.setPadding(editText, 0, UiUtils.dpToPx(params.context, 8));
        TextViewCompat.setTextAppearance(editText, ResourceIdsExtra.popup_text);
        ViewUtils.setBackground(editText, ContextCompat.getDrawable(params.context, PaletteRes.editTextBackground));
        editText.setGravity(Gravity.TOP);
        editText.setSelectAllOnFocus(true);
        int imeOptions;
        // More than one line gives a multi-line field that capitalizes sentences and has no IME
        // action. A single line gives a plain field whose IME action is NEXT, which moves focus to
        // the next field.
        if (minLines > 1) {
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            imeOptions = EditorInfo.IME_ACTION_NONE;
        } else {
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            imeOptions = EditorInfo.IME_ACTION_NEXT;
        }
        editText.setImeOptions(imeOptions);
        editText.setMaxLines(minLines);
        editText.setMinLines(minLines);
        // minLines is used for max, min and exact line count, so the field keeps that height
        // whatever the text length.
        editText.setLines(minLines);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.topMargin = 0;
        lp.bottomMargin = UiUtils.dpToPx(params.context, 12);
        // Each field fills the width with 16 dp side margins and 12 dp below. These layout params
        // assume the parent is a LinearLayout, as addEditText creates one.
        lp.rightMargin = lp.leftMargin = UiUtils.dpToPx(params.context, 16);
        editText.setLayoutParams(lp);
    }

    /**
     * 设置否定按钮文本和单击事件。
     *
     * @param textId   文本
     * @param listener 事件
     * @return DialogBuilder
     */
    public DialogBuilder setNegativeButtonRes(int textId, View.OnClickListener listener) {
        return setNegativeButton(params.context.getString(textId), listener);
    }

    /**
     * 设置否定按钮文本和单击事件。
     *
     * @param text     文本
     * @param listener 事件
     * @return DialogBuilder
     */
    public DialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        params.negativeText = text;
        params.negativeListener = listener;
        return this;
    }

    /**
     * 设置中立按钮文本和单击事件。
     *
     * @param textId   文本
     * @param listener 事件
     * @return DialogBuilder
     */
    public DialogBuilder setNeutralButtonRes(int textId, View.OnClickListener listener) {
        return setNeutralButton(params.context.getString(textId), listener);
    }

    /**
     * 设置中立按钮文本和单击事件。
     *
     * @param text     文本
     * @param listener 事件
     * @return DialogBuilder
     */
    public DialogBuilder setNeutralButton(String text, View.OnClickListener listener) {
        params.neutralText = text;
        params.neutralListener = listener;
        return this;
    }

    /**
     * 设置关闭回调。
     *
     * @param onDismissListener 关闭回调
     * @return DialogBuilder
     */
    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        params.dismissListener = onDismissListener;
        return this;
    }

    /**
     * 设置积极按钮文本和单击事件。
     *
     * @param textId   文本
     * @param listener 事件
     * @return DialogBuilder
     */
    public DialogBuilder setPositiveButtonRes(int textId, ResultListener listener) {
        return setPositiveButton(params.context.getString(textId), listener);
    }

    /**
     * 设置积极按钮文本和单击事件。
     *
     * @param text     文本
     * @param listener 事件
     * @return DialogBuilder
     */
    public DialogBuilder setPositiveButton(String text, ResultListener listener) {
        params.positiveText = text;
        params.positiveListener = listener;
        return this;
    }

    /**
     * 设置自定义的进度布局。
     *
     * @param textId 文本
     * @return DialogBuilder
     */
    public DialogBuilder setLoadingRes(int textId) {
        return setLoading(params.context.getString(textId));
    }

    /**
     * 设置自定义的进度布局。
     *
     * @param text 文本
     * @return DialogBuilder
     */
    public DialogBuilder setLoading(String text) {
        // Null or empty text leaves the builder unchanged, so an earlier custom view stays in
        // place.
        if (text == null || text.isEmpty()) {
            return this;
        }
        LinearLayout layout = new LinearLayout(params.context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        ProgressBar bar = new ProgressBar(params.context);
        bar.setIndeterminate(false);
        bar.setIndeterminateDrawable(ContextCompat.getDrawable(params.context, PaletteRes.loadingDrawable));

        TextView tv = new TextView(params.context);

        int vSpace = UiUtils.dpToPx(params.context, 4);
        int hSpace = UiUtils.dpToPx(params.context, 16);

        ViewUtils.setPaddingRelative(layout, hSpace, vSpace, hSpace, vSpace);
        ViewUtils.setPaddingRelative(bar, 0, 0, 0, 0);
        ViewUtils.setPaddingRelative(tv, hSpace, 0, 0, 0);
        TextViewCompat.setTextAppearance(tv, ResourceIdsExtra.popup_text);

        layout.addView(bar);
        layout.addView(tv);

        // The cast holds because adding a view to a LinearLayout gives it LinearLayout params,
        // which are needed here for vertical centering.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        lp.gravity = Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(lp);

        tv.setText(text);

        // Replaces any earlier custom view, including edit fields added by addEditText.
        params.customView = layout;

        return this;
    }

    /**
     * 设置单选列表，并配合底部的按钮实现选择的获取。
     *
     * @param itemsId   选项数组
     * @param choice    默认选择项
     * @param listener  选择监听器
     * @return DialogBuilder
     */
    public DialogBuilder setSingleChoiceItemsRes(int itemsId, int choice, AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(params.context.getResources().getStringArray(itemsId), choice, listener);
    }

    /**
     * 设置单选列表，并配合底部的按钮实现选择的获取。
     *
     * @param items    选项数组
     * @param choice   默认选择项
     * @param listener 选择监听器
     * @return DialogBuilder
     */
    public DialogBuilder setSingleChoiceItems(String[] items, int choice, AdapterView.OnItemClickListener listener) {
        // The default choice is wrapped in a one-element array, and false marks the adapter as
        // single-choice. In buildDialog that makes a row tap call the listener and then dismiss.
        params.adapter = new CheckableListAdapter(Arrays.asList(items), new int[]{choice}, false);
        params.itemClickListener = listener;
        return this;
    }

    /**
     * Same as setSingleChoiceItems but uses a StringChoiceAdapter. That is not a
     * CheckableListAdapter, so in buildDialog it takes the plain-list path and the positive Result
     * gets no selected positions.
     */
    public DialogBuilder setSingleChoiceItemsAdapter(String[] items, int choice, AdapterView.OnItemClickListener listener) {
        params.adapter = new StringChoiceAdapter(Arrays.asList(items), new int[]{choice}, false);
        params.itemClickListener = listener;
        return this;
    }

    /**
     * 设置标题。
     *
     * @param titleId R.string 资源
     * @return DialogBuilder
     */
    public DialogBuilder setTitleRes(int titleId) {
        params.title = params.context.getString(titleId);
        return this;
    }

    /**
     * 设置标题。
     *
     * @param title 标题文本
     * @return DialogBuilder
     */
    public DialogBuilder setTitle(String title) {
        params.title = title;
        return this;
    }

    /**
     * 用于需要手动指定对话框宽度的时候。
     *
     * @param width 宽度
     * @return DialogBuilder
     */
    public DialogBuilder setWidth(int width) {
        params.width = width;
        return this;
    }

    /**
     * 显示对话框。
     */
    public void show() {
        // The dialog is built only on the first call. Later calls show the existing dialog, and
        // builder changes made in between are ignored, apart from the label update in
        // setCheckBoxText.
        if (this.dialog == null && this.params != null) {
            Context context = this.params.context;

            // 屏幕对角线不小于 6.6 英寸时视为平板
            boolean tablet = UiUtils.getScreenDiagonalInches(context) >= 6.6D;

            // Dialogs with edit fields get a larger width base: the cap becomes 480 dp before it
            // is reduced, instead of 360 dp.
            int base = params.hasEdits ? 8 : 6;

            int width = params.width;

            if (width <= 0) {
                // The default width is the shorter content side minus 72 dp. For example, a
                // content area of 1080x2000 px at density 3 gives 1080 - 216 = 864 px.
                width = Math.min(this.width, this.height) - UiUtils.dpToPx(params.context, 72);
                // The cap applies only on tablets or in landscape. For example, a 1600 px wide
                // tablet at density 2 gives 1600 - 144 = 1456 px, which exceeds 360 dp (720 px),
                // so the width drops to 300 dp (600 px).
                if ((tablet || this.width > this.height) && width > UiUtils.dpToPx(params.context, 60 * base)) {
                    width = UiUtils.dpToPx(params.context, 60 * (base - 1));
                }
            }

            // The height cap is four-sevenths of the content height with integer division first.
            // For example, 2560 / 7 = 365, times 4 = 1460 px.
            this.dialog = buildDialog(width, this.height / 7 * 4);
            this.dialog.setCancelable(params.cancelable);
            // A tap outside cancels only when the dialog is cancelable and that flag is also set.
            this.dialog.setCanceledOnTouchOutside(
                    params.cancelable && (params.canceledOnTouchOutside)
            );
            this.dialog.setOnDismissListener(params.dismissListener);
            this.dialog.setOnCancelListener(params.cancelListener);


            if (this.dialog.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
                layoutParams.width = width;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.windowAnimations = ResourceIdsExtra.DIALOG_ANIMATION;
                this.dialog.getWindow().setAttributes(layoutParams);
            }
        }

        if (this.dialog != null)
            this.dialog.show();
    }

    /**
     * 在指定位置显示对话框。
     *
     * @param x x坐标
     * @param y y坐标
     */
    public void showAt(int x, int y) {
        // Builds the dialog as a popup placed near a screen point. It is always cancelable and
        // cancelable by an outside tap, whatever the params say, and the cancel listener is not
        // attached.
        if (this.dialog == null && this.params != null) {
            Context context = this.params.context;
            // Default width is base sevenths of the shorter content side, capped at 336 dp. For
            // example, 1080 / 7 = 154, times 4 = 616 px, which is under 336 dp (1008 px at density
            // 3).
            int base = this.params.hasEdits ? 5 : 4;
            int width = this.params.width;
            if (width <= 0) {
                width = Math.min(UiUtils.dpToPx(context, 336), Math.min(this.height, this.width) / 7 * base);
            }

            // The height cap here is three-fifths of the content height. For example, 2000 px
            // gives 1200 px.
            this.dialog = buildDialog(width, this.height * 3 / 5);
            Window window = this.dialog.getWindow();
            if (window != null) {
                // The decor view is measured at the chosen width before the window attributes are
                // set. The resize input mode lets the window shrink when the keyboard opens.
                window.getDecorView().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // A point in the right half puts the popup to the left of it. For example, with a
                // 1080 px content width and a 616 px popup, x = 900 becomes 284.
                int areaWidth = this.width >> 1;
                if (x > areaWidth) {
                    x -= width;
                }

                // Clamps x so the popup keeps a 12 dp margin from either edge when it would start
                // within 10 px of the left edge or end within 10 px of the right edge.
                if (x <= 10) {
                    x = UiUtils.dpToPx(context, 12);
                } else if (x + width >= this.width - 10) {
                    x = this.width - width - UiUtils.dpToPx(context, 12);
                }

                // A point in the lower half anchors the popup from the bottom edge. For example,
                // with a 2000 px content height, y = 1500 becomes 500 with BOTTOM gravity, so the
                // popup sits 500 px above the bottom.
                int gravity = Gravity.TOP;
                int areaHeight = this.height >> 1;
                if (y > areaHeight) {
                    y = this.height - y;
                    gravity = Gravity.BOTTOM;
                }

                layoutParams.gravity = Gravity.LEFT | gravity;
                layoutParams.x = x;
                layoutParams.y = y;
                layoutParams.width = width;
                // Only FLAG_DIM_BEHIND is cleared and every other flag is kept; the anchored popup
                // does not dim the activity behind it.
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(layoutParams);
            }

            this.dialog.setCancelable(true);
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.setOnDismissListener(this.params.dismissListener);
        }

        if (this.dialog != null) {
            this.dialog.show();
        }

    }

    /**
     * 在 View 的旁边显示对话框。
     *
     * @param view 对应的View
     * @see #showAnchoredAt(View, int, int)
     */
    public void showAnchored(final View view) {
        if (view == null) {
            this.show();
        } else {
            // Places the point at the view's right edge and vertical middle. Subtracting topOffset
            // turns the screen y into a distance from the top of the content area.
            showAnchoredAt(view, view.getWidth(), (view.getHeight() / 2) - topOffset);
        }
    }

    /**
     * 在 View 的旁边显示对话框。
     *
     * @param view    对应的view
     * @param xOffset X轴方向的偏移量
     * @param yOffset Y轴方向的偏移量
     */
    public void showAnchoredAt(final View view, int xOffset, int yOffset) {
        if (view == null) {
            show();
        } else {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // The offsets are added to the view's screen position, and the sum is handed to
            // showAt, which chooses the side and clamps the position. A null view falls back to
            // the centered show().
            location[0] += xOffset;
            location[1] += yOffset;
            showAt(location[0], location[1]);
        }
    }

    /**
     * 添加用户可编辑的控件。
     *
     * @param id 控件id
     * @param content 初始的显示文本
     * @param hintId  提示
     * @param lines   行数
     * @return DialogBuilder
     */
    public DialogBuilder addEditTextRes(int id, String content, int hintId, int lines) {
        return addEditText(id, content, params.context.getString(hintId), lines);
    }

    /**
     * 添加用户可编辑的控件。
     *
     * @param id 控件id
     * @param content 初始的显示文本
     * @param hint    提示
     * @param lines   行数
     * @return DialogBuilder
     */
    public DialogBuilder addEditText(int id, String content, String hint, int lines) {
        // Setting hasEdits widens the dialog in show and showAt, and makes the positive button
        // collect text from the fields.
        params.hasEdits = true;
        ViewGroup group;
        // Fields pile into the existing custom view when it is a ViewGroup. A custom view that is
        // not a group is replaced by a new vertical LinearLayout, so setCustomView after this call
        // discards the fields.
        if (params.customView instanceof ViewGroup) {
            group = (ViewGroup) params.customView;
        } else {
            LinearLayout layout = new LinearLayout(params.context);
            group = layout;
            layout.setOrientation(LinearLayout.VERTICAL);
            params.customView = group;
        }
        DialogEditText editText = new DialogEditText(params.context);
        setupEditText(editText, id, content, hint, lines);
        group.addView(editText);
        return this;
    }

    /**
     * 添加用户可编辑的控件，仅提示。
     *
     * @param content 初始的显示文本
     * @param hintId  提示id
     * @param lines   行数
     * @return DialogBuilder
     */
    public DialogBuilder addEditTextHintRes(String content, int hintId, int lines) {
        // With View.NO_ID, findEditText and configureEditText cannot reach fields added this way.
        return addEditText(View.NO_ID, content, params.context.getString(hintId), lines);
    }

    /**
     * 添加用户可编辑的控件，仅提示。
     *
     * @param content 初始的显示文本
     * @param hint    提示
     * @param lines   行数
     * @return DialogBuilder
     */
    public DialogBuilder addEditTextHint(String content, String hint, int lines) {
        return addEditText(View.NO_ID, content, hint, lines);
    }

    /**
     * 配置已经存在的 EditText。
     *
     * @param id 控件id
     * @param configurer 参数
     * @return DialogBuilder
     */
    public DialogBuilder configureEditText(int id, EditConfigurer configurer) {
        // Can be called before show. The lookup searches the custom view, and a missing id or a
        // null configurer does nothing.
        EditText editText = findEditText(id);
        if (editText != null && configurer != null) {
            configurer.configure(editText);
        }
        return this;
    }

    /**
     * 关闭对话框。
     */
    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Returns null when there is no custom view. The id should belong to an EditText, since the
     * match is returned as one.
     */
    public EditText findEditText(int id) {
        return params.customView == null ? null : params.customView.findViewById(id);
    }

    /**
     * @return 是否正在显示
     */
    public boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        params.cancelable = cancelable;
        // Turning cancel off also turns swipe off. Calling setSwipeable(true) afterwards turns
        // swipe back on.
        if (!cancelable)
            setSwipeable(false);
        return this;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        params.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public DialogBuilder setCheckBox(String text, boolean checked) {
        params.checkBoxText = text;
        // A non-null checked value is what makes buildDialog show the box and not just its label.
        params.checkBoxChecked = checked;
        return this;
    }

    public DialogBuilder setCustomView(View customView) {
        params.customView = customView;
        return this;
    }

    public DialogBuilder setSwipeable(boolean swipeable) {
        params.swipeable = swipeable;
        return this;
    }

    public DialogBuilder setCheckBoxRes(int textId) {
        params.checkBoxText = params.context.getString(textId);
        return this;
    }

    public DialogBuilder setCheckBoxText(String text) {
        params.checkBoxText = text;
        // Before the dialog is built, only the stored text changes. Afterwards the visible label
        // is also updated, which is the only setter that affects a dialog already built.
        if (view == null)
            return this;

        TextView cbTextView = view.findViewById(Ids.dialogCheckBoxText);
        cbTextView.setVisibility(View.VISIBLE);
        cbTextView.setText(params.checkBoxText);
        return this;
    }

    public DialogBuilder setItems(List<ListItem> items, AdapterView.OnItemClickListener listener) {
        this.params.adapter = new ItemAdapter(params.context, items);
        this.params.itemClickListener = listener;
        return this;
    }

    public DialogBuilder setItemsArray(String[] items, AdapterView.OnItemClickListener listener) {
        List<ListItem> list = new ArrayList<>();
        for (int i = 0, size = items.length; i < size; i++) {
            // Each item's index equals its array position.
            list.add(new ListItem(i, items[i]));
        }
        return this.setItems(list, listener);
    }

    /**
     * 设置提示。
     *
     * @param textId 在 R.string 定义的资源ID
     * @return DialogBuilder
     */
    public DialogBuilder setMessageRes(int textId) {
        params.message = params.context.getString(textId);
        return this;
    }

    /**
     * 设置提示。
     *
     * @param message 提示文本
     * @return DialogBuilder
     */
    public DialogBuilder setMessage(String message) {
        params.message = message;
        return this;
    }

    /**
     * 设置多选列表，并配合底部的按钮实现选择的获取。
     *
     * @param itemsId 选项数组
     * @param choices 默认选择数组
     */
    public DialogBuilder setMultiChoiceItemsRes(int itemsId, int[] choices) {
        return setMultiChoiceItems(params.context.getResources().getStringArray(itemsId), choices);
    }

    /**
     * 设置多选列表，并配合底部的按钮实现选择的获取。
     *
     * @param items   选项数组
     * @param choices 默认选择数组
     * @return DialogBuilder
     */
    public DialogBuilder setMultiChoiceItems(String[] items, int[] choices) {
        // No item listener is set, so buildDialog gives the list no dismiss-on-click handler. The
        // checked positions are read into Result.selected when the positive button is pressed.
        params.adapter = new CheckableListAdapter(Arrays.asList(items), choices, true);
        return this;
    }

    /**
     * Receives the EditText found by configureEditText, typed as View.
     */
    public interface EditConfigurer {

        void configure(View view);

    }

    /**
     * Called by the positive button before the dialog dismisses, only when a listener was set.
     */
    public interface ResultListener {

        void onResult(View view, Result result);

    }

    /**
     * selected and edits stay null unless a checkable list or edit fields were used. checked is
     * false when no checkbox state was set.
     */
    public static class Result {

        public int[] selected;
        public boolean checked;
        public String[] edits;

        private Result() {
        }

        public static Result create() {
            return new Result();
        }

        @Override
        public String toString() {
            return "Result{" +
                    "selected=" + Arrays.toString(selected) +
                    ", checked=" + checked +
                    ", edit=" + Arrays.toString(edits) +
                    '}';
        }
    }

    /**
     * Row data for ItemAdapter lists. setItemsArray sets index to the item's position in the
     * array.
     */
    public static class ListItem {
        private int index;
        private String text;

        public ListItem(int index, String text) {
            this.index = index;
            this.text = text;
        }

        public int getIndex() {
            return this.index;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * Holds every builder setting until the first show call reads it in buildDialog.
     */
    private static class Params {

        public Context context;
        public String title;
        public String message;
        public String checkBoxText;
        /**
         * Null means no checkbox. The positive Result treats null as unchecked.
         */
        public Boolean checkBoxChecked;
        public ListAdapter adapter;
        public AdapterView.OnItemClickListener itemClickListener;
        public View customView;
        public boolean hasEdits;
        public String positiveText;
        public ResultListener positiveListener;
        public String negativeText;
        public View.OnClickListener negativeListener;
        public String neutralText;
        public View.OnClickListener neutralListener;
        public DialogInterface.OnDismissListener dismissListener;
        public DialogInterface.OnCancelListener cancelListener;

        /**
         * Zero or less means the show methods compute the width themselves.
         */
        public int width = 0;
        /**
         * Swipe-to-dismiss is on by default, and setCancelable(false) turns it off.
         */
        private boolean swipeable = true;
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
    }
}
