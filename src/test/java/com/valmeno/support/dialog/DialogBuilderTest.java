/*
 * Robolectric tests of DialogBuilder: text fields with a checkbox, multi-choice and single-choice
 * lists, and a list shown before the screen is laid out. Each test chains setters on the builder,
 * shows the dialog and idles the main looper. It then finds views by their Ids and clicks them.
 * Results arrive through the positive button's Result, whose edits, checked and selected fields
 * the tests read, or through the item listener for single choice.
 */
package com.valmeno.support.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvevan.vrm.R;

import app.ui.Ids;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogBuilderTest
{
    private Activity activity;
    /**
     * Set by the positive button callback, so it is read only after the confirm click.
     */
    private DialogBuilder.Result result;

    @Before
    public void setUp()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup so that it applies when the activity creates its views.
        controller.get().setTheme(R.style.b);
        activity = controller.setup().get();
    }

    private Dialog shown(DialogBuilder builder)
    {
        builder.show();
        // Runs the work that show posted, so the latest dialog is complete before the test
        // searches it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void okReportsTheFieldTextsWithoutSpansAndTheCheckBox()
    {
        // Two fields, the first holding "old" and the second empty, and a checkbox that starts
        // unchecked.
        DialogBuilder builder = DialogBuilder.create(activity)
                .addEditTextHint("old", "name", 1)
                .addEditTextHint("", "url", 1)
                .setCheckBox("remember", false)
                .setPositiveButton("OK", (v, r) -> result = r);
        Dialog dialog = shown(builder);
        // The fields sit inside the first child of the custom view container.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(Ids.dialogCustomViewContainer)).getChildAt(0);
        EditText first = (EditText) fields.getChildAt(0);
        SpannableString text = new SpannableString("new");
        // The size span covers all three characters, 0 to 3.
        text.setSpan(new RelativeSizeSpan(2f), 0, 3, 0);
        first.setText(text);
        // Clicking the wrapper toggles the checkbox from false to true.
        dialog.findViewById(Ids.dialogCheckBoxWrapper).performClick();
        dialog.findViewById(Ids.dialogConfirm).performClick();

        assertArrayEquals(new String[]{"new", ""}, result.edits);
        assertTrue(result.checked);
        // The span is removed from the field itself, not only from the reported string.
        assertEquals(0, first.getText().getSpans(0, 3, MetricAffectingSpan.class).length);
        assertFalse(builder.isShowing());
    }

    @Test
    public void multiChoiceStaysOpenOnTapsAndReportsTheCheckedRowsInOrder()
    {
        String[] items = new String[20];
        // Twenty rows, so the preset index 17 is valid; the preset is given out of order as {17,
        // 1}.
        Arrays.fill(items, "x");
        DialogBuilder builder = DialogBuilder.create(activity)
                .setMultiChoiceItems(items, new int[]{17, 1})
                .setPositiveButton("OK", (v, r) -> result = r);
        Dialog dialog = shown(builder);
        ListView list = dialog.findViewById(Ids.dialogList);
        // Tapping row 2 checks it, and tapping row 1 unchecks the preset, which leaves rows 2 and
        // 17.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 1, 1);
        assertTrue(builder.isShowing());
        dialog.findViewById(Ids.dialogConfirm).performClick();
        // The selection comes back in ascending order, {2, 17}, not in preset or tap order.
        assertArrayEquals(new int[]{2, 17}, result.selected);
    }

    @Test
    public void multiChoiceWithNoPresetChecksReportsTheTappedRows()
    {
        DialogBuilder builder = DialogBuilder.create(activity)
                .setMultiChoiceItems(new String[]{"x", "y"}, null)
                .setPositiveButton("OK", (v, r) -> result = r);
        Dialog dialog = shown(builder);
        ((ListView) dialog.findViewById(Ids.dialogList)).performItemClick(null, 1, 1);
        dialog.findViewById(Ids.dialogConfirm).performClick();
        // With a null preset, only the tapped row is reported.
        assertArrayEquals(new int[]{1}, result.selected);
    }

    @Test
    public void aDialogBuiltBeforeTheScreenIsLaidOutShowsItsList()
    {
        // The activity is only created, not resumed, so nothing has been laid out when the dialog
        // is built.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.b);
        Dialog dialog = shown(DialogBuilder.create(controller.create().get())
                .setItemsArray(new String[]{"x", "y"}, null));
        // The list still gets a nonzero height.
        assertNotEquals(0, dialog.findViewById(Ids.dialogList).getLayoutParams().height);
    }

    @Test
    public void singleChoiceTapReportsThePositionAndCloses()
    {
        // A one-element array lets the lambda store the position.
        int[] picked = {-1};
        DialogBuilder builder = DialogBuilder.create(activity)
                .setSingleChoiceItems(new String[]{"x", "y"}, 0, (parent, view, position, id) -> picked[0] = position);
        Dialog dialog = shown(builder);
        ((ListView) dialog.findViewById(Ids.dialogList)).performItemClick(null, 1, 1);
        assertEquals(1, picked[0]);
        assertFalse(builder.isShowing());
    }
}
