/*
 * Builds list row views in code, chosen by an integer code instead of a layout resource.
 * createItemView maps -3 to a title over a subtitle, -4 to the same pair beside an icon, -2 to one
 * compound text view with a drawable, -5 to a centred square icon, and any other code to a
 * single-line title. Each builder styles its views from theme attributes and tags children with
 * the shared ID_ constants. Binding code can therefore address the same ids whichever row shape it
 * gets.
 */
package app.recycler;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valmeno.support.widget.ImageTextView;

import lib.ui.view.ViewUtils;

import app.ui.DimenRes;
import app.ui.PaletteRes;
import app.ui.ThemeAttrs;
import app.ui.core.view.ViewBuilder;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

public class ItemViews {
	/**
	 * Ids are generated once, when the class loads, and shared by every row built here, so
	 * ItemHolder.getView finds a child by the same id in any row.
	 */
	public static final int ID_TITLE = ViewUtils.generateViewId();
	public static final int ID_SUBTITLE = ViewUtils.generateViewId();
	public static final int ID_ICON = ViewUtils.generateViewId();
	public static final int ID_LABEL = ViewUtils.generateViewId();

	/**
	 * When withIcon is true, an icon sits beside the title and subtitle in a RelativeLayout. Otherwise
	 * the two texts are stacked in a LinearLayout with no icon, so ID_ICON is not found.
	 */
	private static View createTextItem(Context context, boolean withIcon) {
		TextView title;
		TextView summary;

		{
			ViewBuilder<TextView> builder = new ViewBuilder<>(new TextView(context));

			builder.setWidth(MATCH_PARENT);
			builder.setHeight(WRAP_CONTENT);
			builder.setId(ID_TITLE);
			builder.apply(view -> {
				Context ctx = view.getContext();

				view.setTextColor(ChoiceUtils.resolveColor(ctx, ThemeAttrs.textColor));
				// Fixing the title to one line with an end ellipsis keeps rows the same height
				// however long the text is.
				view.setMaxLines(1);
				view.setLines(1);
				// The resolved size is passed as raw pixels, so the font scale is not applied to
				// it a second time.
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChoiceUtils.resolveDimension(ctx, DimenRes.titleTextSize));
				view.setEllipsize(TextUtils.TruncateAt.END);
			});

			title = builder.build();
		}

		{
			ViewBuilder<TextView> builder = new ViewBuilder<>(new TextView(context));

			builder.setWidth(MATCH_PARENT);
			builder.setHeight(WRAP_CONTENT);
			builder.setMargins(0, 2, 0, 0, 1);
			builder.setId(ID_SUBTITLE);
			builder.apply(view -> {
				Context ctx = view.getContext();

				view.setTextColor(ChoiceUtils.resolveColor(ctx, ThemeAttrs.subtitleTextColor));
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChoiceUtils.resolveDimension(ctx, DimenRes.subtitleTextSize));
			});

			summary = builder.build();
		}

		if (withIcon) {
			ImageView icon;

			{
				ViewBuilder<ImageView> builder = new ViewBuilder<>(new ImageView(context));
				builder.setWidth(20, 1);
				// Height 0 is only a starting value: the ALIGN_TOP and ALIGN_BOTTOM rules below
				// stretch the icon from the top of the title to the bottom of the subtitle.
				builder.setHeight(0);
				builder.setId(ID_ICON);

				icon = builder.build();
			}

			RelativeLayout layout;

			{
				ViewBuilder<RelativeLayout> builder = new ViewBuilder<>(new RelativeLayout(context));

				builder.setWidth(MATCH_PARENT);
				builder.setHeight(WRAP_CONTENT);
				builder.setPadding(16, 10, 16, 10, 1);
				builder.setBackground(ContextCompat.getDrawable(context, PaletteRes.itemBackground));

				layout = builder.build();
			}

			{
				{
					// Copying into RelativeLayout.LayoutParams keeps the width and height from the
					// builder while allowing the alignment rules to be added.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(icon.getLayoutParams());
					params.addRule(RelativeLayout.ALIGN_TOP, ID_TITLE);
					params.addRule(RelativeLayout.ALIGN_BOTTOM, ID_SUBTITLE);
					icon.setLayoutParams(params);
				}

				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
					// From API 17 on, the start-relative rule and margin let the row mirror in
					// right-to-left locales. Older versions fall back to RIGHT_OF and a left
					// margin, placing the title 16 dp after the icon either way.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						params.addRule(RelativeLayout.END_OF, ID_ICON);
						params.setMarginStart(UiUtils.dpToPx(context, 16));
					} else {
						params.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
						params.leftMargin = UiUtils.dpToPx(context, 16);
					}
					title.setLayoutParams(params);
				}

				{
					// The MarginLayoutParams constructor is used here so the subtitle keeps the
					// margins its builder set; the plain LayoutParams copy would keep only width
					// and height.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) summary.getLayoutParams());
					params.addRule(RelativeLayout.BELOW, ID_TITLE);
					params.addRule(RelativeLayout.ALIGN_LEFT, ID_TITLE);
					// Aligning both edges to the title gives the subtitle the same horizontal
					// span, next to the icon.
					params.addRule(RelativeLayout.ALIGN_RIGHT, ID_TITLE);
					summary.setLayoutParams(params);
				}

				layout.addView(icon);
				layout.addView(title);
				layout.addView(summary);
			}

			return layout;
		} else {
			LinearLayout layout;

			{
				ViewBuilder<LinearLayout> builder = new ViewBuilder<>(new LinearLayout(context));

				builder.setWidth(MATCH_PARENT);
				builder.setHeight(WRAP_CONTENT);
				builder.setPadding(16, 10, 16, 10, 1);
				builder.setBackground(ContextCompat.getDrawable(context, PaletteRes.itemBackground));

				layout = builder.build();
			}

			{
				// LinearLayout defaults to horizontal, so vertical orientation is what stacks the
				// subtitle under the title.
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(title);
				layout.addView(summary);
			}

			return layout;
		}
	}

	/**
	 * The whole row is one compound text view with id ID_LABEL, so text and drawable are set on
	 * the same view and neither ID_TITLE nor ID_ICON exists in it.
	 */
	private static View createImageTextItem(Context context) {
		View itemView;

		{
			ViewBuilder<ImageTextView> vb = new ViewBuilder<>(new ImageTextView(context));

			vb.setWidth(MATCH_PARENT);
			vb.setHeight(WRAP_CONTENT);
			vb.setPadding(16, 16, 16, 16, 1);
			vb.setId(ID_LABEL);
			vb.setBackground(ContextCompat.getDrawable(context, PaletteRes.itemBackground));
			vb.apply(view -> {
				Context ctx = view.getContext();

				view.setTextColor(ChoiceUtils.resolveColor(ctx, ThemeAttrs.textColor));
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setMaxLines(1);
				view.setLines(1);
				view.setEllipsize(TextUtils.TruncateAt.END);
				view.setDrawableTint(ChoiceUtils.resolveColor(view.getContext(), ThemeAttrs.iconTint));
				view.setCompoundDrawablePadding(UiUtils.dpToPx(view.getContext(), 16));
				view.setDrawableSize(UiUtils.dpToPx(view.getContext(), 20),
						UiUtils.dpToPx(view.getContext(), 20));
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChoiceUtils.resolveDimension(ctx, DimenRes.titleTextSize));
			});

			itemView = vb.build();
		}

		return itemView;
	}

	/**
	 * A full-width frame holds a fixed-size square icon with uniform padding around the image
	 * inside its background.
	 */
	private static View createIconItem(Context context) {
		FrameLayout frameLayout;

		{
			ViewBuilder<FrameLayout> vb = new ViewBuilder<>(new FrameLayout(context));

			vb.setWidth(MATCH_PARENT);
			vb.setHeight(WRAP_CONTENT);
			frameLayout = vb.build();
		}

		ImageView view;

		{
			ViewBuilder<ImageView> vb = new ViewBuilder<>(new ImageView(context));

			vb.setSize(48, 48, 1);
			vb.setUniformPadding(6, 1);
			vb.setId(ID_ICON);
			vb.setBackground(ContextCompat.getDrawable(context, PaletteRes.iconBackground));

			view = vb.build();
		}

		{
			// The icon is added first and its params replaced afterwards; the FrameLayout copy
			// keeps size and margins and adds CENTER gravity so the icon sits in the middle of the
			// row.
			frameLayout.addView(view);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) view.getLayoutParams());
			params.gravity = Gravity.CENTER;
			view.setLayoutParams(params);
		}

		return frameLayout;
	}

	/**
	 * Styled like the title of createTextItem, but vertically centred with padding on all sides;
	 * it is the row for every code createItemView does not match.
	 */
	private static View createSimpleItem(Context context) {
		View itemView;

		{
			ViewBuilder<TextView> vb = new ViewBuilder<>(new TextView(context));

			vb.setWidth(MATCH_PARENT);
			vb.setHeight(WRAP_CONTENT);
			vb.setPadding(16, 16, 16, 16, 1);
			vb.setId(ID_TITLE);
			vb.setBackground(ContextCompat.getDrawable(context, PaletteRes.itemBackground));
			vb.apply((view) -> {
				Context ctx = view.getContext();

				view.setTextColor(ChoiceUtils.resolveColor(ctx, ThemeAttrs.textColor));
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setMaxLines(1);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChoiceUtils.resolveDimension(ctx, DimenRes.titleTextSize));
				view.setLines(1);
				view.setEllipsize(TextUtils.TruncateAt.END);
			});

			itemView = vb.build();
		}

		return itemView;
	}

	public static View createItemView(Context context, int res) {
		switch (res) {
			// Codes -3 and -4 share one builder, and only -4 adds the icon.
			case -3:
			case -4: {
				return createTextItem(context, res == -4);
			}
			case -2: {
				return createImageTextItem(context);
			}
			case -5: {
				return createIconItem(context);
			}
			// Any unmatched code, zero or positive included, yields the single-line row.
			default: {
				return createSimpleItem(context);
			}
		}
	}
}
