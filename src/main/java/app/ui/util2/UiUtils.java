/*
 * Static helpers for views, windows and colors. The color math in isLightColor and blendColors
 * feeds the bar setters: setStatusBarColor asks setLightStatusBar for dark icons on a light color
 * and darkens the color when that request fails. Several helpers reach private framework fields or
 * methods by reflection and fall back quietly when they are absent. getScreenDiagonalInches,
 * getStatusBarHeight and, for large screens, isTablet cast the Context to Activity, so they need
 * an Activity. No state is kept apart from the one shared view id.
 */
package app.ui.util2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.Px;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valmeno.support.widget.SwipeBackLayout;

import lib.ui.view.ViewUtils;
import androidx.core.view.animation.PathInterpolatorCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * UI 工具类
 *
 */
public class UiUtils {

	/**
	 * Id generated once when the class loads and given to every wrapper made by wrapContentView,
	 * so the wrapper can be found by id.
	 */
	public static final int contentViewId = ViewUtils.generateViewId();

	/**
	 * 给视图设置窗口背景，需要滑动返回时用 SwipeBackLayout 包裹后返回
	 */
	public static View wrapContentView(Fragment fragment, View view, boolean isSwipe) {
		// requireContext throws when the fragment is not attached, so this must run once the
		// fragment has a context.
		Context context = fragment.requireContext();
		int windowBgId = UiUtils.getWindowBackgroundResId(context);
		// A theme whose windowBackground is not a resource yields id 0 here, which clears the
		// background.
		view.setBackgroundResource(windowBgId);
		if (!isSwipe) return view;

		SwipeBackLayout swipeBackLayout = new SwipeBackLayout(context);
		swipeBackLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		swipeBackLayout.setId(UiUtils.contentViewId);
		// The fragment's view becomes the layout's content, so the caller must use the returned
		// wrapper as the root in place of view.
		swipeBackLayout.attachFragment(fragment, view);
		swipeBackLayout.setEdgeSize(-2);
		// 200 dp in pixels, e.g. 550 px at density 2.75.
		swipeBackLayout.setScrollThresHoldSize(dpToPx(context, 200));
		return swipeBackLayout;
	}

	/**
	 * 批量给 ImageView 着色
	 */
	public static void tintImageViews(@ColorInt int newColor, ImageView... imageViews) {
		for (ImageView imageView : imageViews) {
			if (imageView != null) {
				imageView.setColorFilter(newColor);
			}
		}
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 获取屏幕宽高中的最小值
	 */
	public static int getMinScreenSize(Context context) {
		// The shorter side, whatever the orientation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * 获取屏幕对角线尺寸（英寸）
	 */
	public static double getScreenDiagonalInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Point size = new Point();
		int api = Build.VERSION.SDK_INT;
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) context;
		// Before API 17 only getSize exists, which leaves out system decorations; later levels
		// measure the real full size.
		if (api < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getSize(size);
		} else {
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getRealSize(size);
		}
		// Pixels divided by dots per inch give inches per side, e.g. 1080 x 2400 px at 400 dpi
		// gives 2.7 and 6.0, so the diagonal is about 6.58 in.
		double horizontal = Math.pow(size.x / dm.xdpi, 2);
		double vertical = Math.pow(size.y / dm.ydpi, 2);
		return Math.sqrt(horizontal + vertical);
	}

	/**
	 * 判断是否是平板设备
	 */
	public static boolean isTablet(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// Only large or xlarge screen layouts reach the diagonal test, which needs at least 7
		// inches and an Activity context.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return getScreenDiagonalInches(context) >= 7.0;
		}
		return false;
	}

	/**
	 * 判断是否是亮色
	 */
	public static boolean isLightColor(@ColorInt int color) {
		// Weighted sum of the channels on a 0..255 scale with green counted most and alpha
		// ignored: white gives 255 (light), mid grey 128 gives 128 (dark).
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance >= 192;
	}

	/**
	 * 设置状态栏颜色
	 */
	public static void setStatusBarColor(Activity activity, @ColorInt int statusBarColor) {
		// Window.setStatusBarColor exists from API 21, so older versions are left unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		// setLightStatusBar returns false only when dark icons were asked for and could not be
		// set.
		boolean isLightIconSupport = UiUtils.setLightStatusBar(activity, UiUtils.isLightColor(statusBarColor));
		// In that case the light color is darkened so the light icons stay readable: white blended
		// with black at 0.2 gives 51 per channel.
		if (UiUtils.isLightColor(statusBarColor) && !isLightIconSupport) {
			statusBarColor = UiUtils.blendColors(statusBarColor, ContextCompat.getColor(activity, android.R.color.black), 0.2f);
		}
		activity.getWindow().setStatusBarColor(statusBarColor);
	}

	/**
	 * 混合颜色
	 *
	 * @param color1 color1
	 * @param color2 color2
	 * @param ratio  比例
	 */
	@ColorInt
	public static int blendColors(@ColorInt int color1, @ColorInt int color2, float ratio) {
		// ratio weights color1 and the remainder weights color2, so 1 gives color1 and 0 gives
		// color2; e.g. reds 200 and 100 at 0.5 give 150.
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		// The result is always opaque because alpha is dropped, and & 0xff keeps each channel
		// within one byte.
		return Color.rgb((int) r & 0xff, (int) g & 0xff, (int) b & 0xff);
	}

	/**
	 * 设置导航栏颜色
	 */
	public static void setNavigationBarColor(Activity activity, @ColorInt int navigationBarColor) {
		// Below API 27 nothing is changed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			return;
		}
		// Light bar colors get dark navigation icons.
		UiUtils.setLightNavigationBar(activity, UiUtils.isLightColor(navigationBarColor));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// From API 28 the divider gets the bar color, so no separate line shows.
			activity.getWindow().setNavigationBarDividerColor(navigationBarColor);
		}
		activity.getWindow().setNavigationBarColor(navigationBarColor);
	}

	/**
	 * rgb 颜色转换为 Hex。#RRGGBB
	 */
	public static String colorToHex(@ColorInt int color) {
		StringBuilder buffer = new StringBuilder();
		String r = Integer.toHexString(Color.red(color));
		String g = Integer.toHexString(Color.green(color));
		String b = Integer.toHexString(Color.blue(color));
		// Each channel is padded to two lowercase hex digits and alpha is dropped, e.g. 0xFF0A0BFF
		// gives "#0a0bff".
		r = r.length() == 1 ? "0" + r : r;
		g = g.length() == 1 ? "0" + g : g;
		b = b.length() == 1 ? "0" + b : b;
		return buffer.append("#").append(r).append(g).append(b).toString();
	}

	/**
	 * 获取主题窗口背景资源 ID
	 */
	@SuppressLint("ResourceType")
	@DrawableRes
	public static int getWindowBackgroundResId(Context context) {
		// Resolves android:windowBackground in the context's current theme.
		@SuppressLint("Recycle") TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
		@DrawableRes
		int resId = array.getResourceId(0, 0);
		// The TypedArray is recycled before returning, as obtained arrays must be.
		array.recycle();
		return resId;
	}

	/**
	 * dp 转换为像素
	 */
	public static int dpToPx(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds positive values to nearest, e.g. 18 dp at density
		// 2.75 gives 49.5 + 0.5 = 50 px.
		if (dpValue == 0) {
			return 0;
		}
		Resources resources = context.getResources();
		return (int) (resources.getDisplayMetrics().density * dpValue + 0.5f);
	}

	/**
	 * 像素转换为 dp
	 */
	public static int pxToDp(Context context, float pixelValue) {
		if (pixelValue == 0) {
			return 0;
		}
		Resources resources = context.getResources();
		// Same rounding in reverse: 50 px at density 2.75 gives 18.18 + 0.5, so 18 dp.
		return (int) (pixelValue / resources.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 生成圆角矩形 Drawable
	 */
	public static Drawable createRoundedRect(Context context, @ColorInt int color, @Px int cornersRadius) {
		// The context parameter is not used; the radius is in pixels and applies to all four
		// corners.
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setCornerRadius(cornersRadius);
		return gd;
	}

	/**
	 * 设置批量点击监听
	 */
	public static void setOnClickListeners(View.OnClickListener listener, @Nullable View... views) {
		// The varargs array itself must not be null; null entries are skipped.
		for (View v : views) {
			if (v != null) {
				v.setOnClickListener(listener);
			}
		}
	}

	/**
	 * 设置批量长按监听
	 */
	public static void setOnLongClickListeners(View.OnLongClickListener listener, @Nullable View... views) {
		// As above, null entries are skipped but a null array is not.
		for (View v : views) {
			if (v != null) {
				v.setOnLongClickListener(listener);
			}
		}
	}

	/**
	 * 降低 ViewPager2 滚动灵敏度，touchSlop 改成 4 倍
	 */
	@SuppressLint({"NonConstantResourceId", "PrivateApi"})
	public static void increasePagerTouchSlop(ViewPager2 pager) {
		// Reads private fields by name; if either is missing the exception is swallowed and the
		// slop stays as it was.
		try {
			// ViewPager2 中，用到 RecyclerView 来实现
			Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
			recyclerViewField.setAccessible(true);
			RecyclerView pagerRecyclerView = (RecyclerView) recyclerViewField.get(pager);

			// Each call multiplies the current value again, so two calls give 16 times the
			// original slop.
			Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
			touchSlopField.setAccessible(true);

			//当前 touchSlop 的大小
			int touchSlop = (int) touchSlopField.get(pagerRecyclerView);

			//touchSlop 放大 4 倍
			touchSlopField.set(pagerRecyclerView, touchSlop * 4);
		} catch (Exception e) {
			//ignore it
		}
	}

	/**
	 * 对 EditText 设置清除按钮
	 */
	public static void setClearIcon(EditText editText, @Nullable Drawable drawable) {
		// Either argument may be null, in which case nothing happens.
		if (editText == null || drawable == null) {
			return;
		}
		Context context = editText.getContext();
		// Bounds are set here because setCompoundDrawables uses the drawable's existing bounds,
		// giving an 18 dp square.
		drawable.setBounds(0, 0, UiUtils.dpToPx(context, 18), UiUtils.dpToPx(context, 18));
		// Right-to-left layouts use the variant that shows the icon in the left slot.
		if (RtlUtils.isRtl(context)) {
			setClearIconStart(editText, drawable);
		} else {
			setClearIconEnd(editText, drawable);
		}
	}

	/**
	 * Adds a watcher and replaces any existing touch listener; calling it twice adds two watchers.
	 */
	private static void setClearIconStart(EditText editText, Drawable imgClear) {
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Drawable[] drawables = editText.getCompoundDrawables();
				// Index 0 is the left drawable; only that slot changes, and only when its state
				// disagrees with the text, so the other slots are kept.
				boolean isClearIconNotShow = drawables[0] == null;
				boolean noText = s.length() <= 0;
				// Icon hidden with no text, or icon shown with some text, is already right.
				if (isClearIconNotShow == noText) {
					return;
				}
				Drawable start = noText ? null : imgClear;
				editText.setCompoundDrawables(start, drawables[1], drawables[2], drawables[3]);
			}
		});
		editText.setOnTouchListener((v, event) -> {
			// An up event inside the left compound padding, which holds the icon, clears the text;
			// the watcher then hides the icon.
			if (event.getAction() == MotionEvent.ACTION_UP && event.getX() <= ((EditText) v).getCompoundPaddingLeft()) {
				editText.setText("");
			}
			// Returning false lets the EditText handle the touch as well, so focus and cursor
			// still work.
			return false;
		});
	}

	/**
	 * Mirror of the left-slot variant using index 2, the right drawable.
	 */
	private static void setClearIconEnd(EditText editText, Drawable imgClear) {
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Drawable[] drawables = editText.getCompoundDrawables();
				boolean isClearIconNotShow = drawables[2] == null;
				boolean noText = s.length() <= 0;
				if (isClearIconNotShow == noText) {
					return;
				}
				Drawable end = noText ? null : imgClear;
				editText.setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
			}
		});
		editText.setOnTouchListener((v, event) -> {
			// The tap must land within the right compound padding, measured back from the view's
			// width.
			if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= (v.getWidth() - ((EditText) v).getCompoundPaddingRight())) {
				editText.setText("");
			}
			return false;
		});
	}

	/**
	 * 隐藏一个或多个 View
	 *
	 * @param views 一系列 View
	 */
	public static void hideViews(@Nullable View... views) {
		// A null or empty array is a no-op.
		if (views == null || views.length == 0) {
			return;
		}
		for (View v : views) {
			if (v != null) {
				// GONE also frees the view's layout space.
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置滚动条滑块 Drawable
	 */
	public static void setScrollbarThumbDrawable(View view, Drawable drawable) {
		// API 29 added public setters for both thumbs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			view.setHorizontalScrollbarThumbDrawable(drawable);
			view.setVerticalScrollbarThumbDrawable(drawable);
			return;
		}
		// Older versions reach the private scroll cache and its scrollbar drawable by reflection;
		// any failure is printed and the thumb stays as before.
		try {
			// 低版本通过反射设置 ScrollBarDrawable 的滑块
			Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
			scrollCacheField.setAccessible(true);
			Object scrollCache = scrollCacheField.get(view);
			Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
			scrollBarField.setAccessible(true);
			Object scrollBar = scrollBarField.get(scrollCache);
			Method setVerticalThumb = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			setVerticalThumb.setAccessible(true);
			setVerticalThumb.invoke(scrollBar, drawable);
			Method setHorizontalThumb = scrollBar.getClass().getDeclaredMethod("setHorizontalThumbDrawable", Drawable.class);
			setHorizontalThumb.setAccessible(true);
			setHorizontalThumb.invoke(scrollBar, drawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给 View 添加水平抖动动画。
	 *
	 * @param view 作用于 View，可为 ViewGroup
	 */
	public static void shake(View view) {
		if (view == null) {
			return;
		}
		Context context = view.getContext();
		// Each cycle moves right by 24 dp and back to 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view,
				"translationX", 0, dpToPx(context, 24), 0);
		// Two repeats mean three cycles of 280 ms, about 840 ms in all, each restarting from 0.
		animator.setRepeatCount(2);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setDuration(280);
		// Both control points have equal x and y, so the curve is y = x and the motion is linear.
		animator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
		animator.start();
	}

	/**
	 * 测量视图宽高
	 */
	public static int[] measureSize(@Nullable View v, int maxWidth) {
		if (v == null) return new int[]{0, 0};
		// Width is capped at maxWidth while height is unbounded, giving the height the content
		// needs when wrapped to that width.
		v.measure(
				View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Returns {width, height}; a null view gives {0, 0}.
		return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
	}

	/**
	 * 测量视图高度
	 */
	public static int measureHeight(@Nullable View v, int maxWidth) {
		if (v == null) {
			return 0;
		}
		return measureSize(v, maxWidth)[1];
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Context context) {
		// The context must be an Activity because of this cast.
		WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
		// A fullscreen window shows no status bar, so 0 is returned.
		if ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			return 0;
		}
		// Looks up the platform's status bar dimension by name.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return context.getResources().getDimensionPixelSize(resourceId);
	}

	/**
	 * 设置浅色状态栏，即状态栏文字及图标为深色，背景为浅色
	 *
	 * @param activity      activity
	 * @param isLightStatus 是否浅色
	 * @return 请求浅色状态栏却无法设置时返回 false
	 */
	public static boolean setLightStatusBar(Activity activity, boolean isLightStatus) {
		// Only set on the reflection path below.
		boolean isLightStatusIconSet = false;
		// From API 23 the light-status flag is toggled on the decor view, leaving the other
		// visibility flags as they were; this path always reports success.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = activity.getWindow().getDecorView();
			int uiFlags = decorView.getSystemUiVisibility();
			if (isLightStatus) {
				uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			decorView.setSystemUiVisibility(uiFlags);
			return true;
		} else {
			// Older versions try the two reflection helpers in turn; the second runs only if the
			// first fails.
			isLightStatusIconSet = setMiuiLightStatusBar(activity, isLightStatus)
					|| setFlymeLightStatusBar(activity, isLightStatus);
		}
		// Asking for light icons (isLightStatus false) reports success even when nothing was set,
		// so false means only that dark icons were requested and unavailable.
		return isLightStatusIconSet || !isLightStatus;
	}

	/**
	 * 设置导航栏图标是否为浅色
	 */
	public static boolean setLightNavigationBar(Activity activity, boolean isLightColor) {
		// Same bit toggling as setLightStatusBar with the navigation flag, available from API 27;
		// below that it returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			View decorView = activity.getWindow().getDecorView();
			int originVisibility = decorView.getSystemUiVisibility();
			if (isLightColor) {
				originVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			} else {
				originVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
			decorView.setSystemUiVisibility(originVisibility);
			return true;
		}
		return false;
	}

	private static boolean setMiuiLightStatusBar(Activity activity, boolean isLightColor) {
		Class<?> clazz = activity.getWindow().getClass();
		try {
			// Reads a platform-specific flag by reflection; a missing class, field or method lands
			// in the checked-exception catch and returns false.
			Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			int darkModeFlag = field.getInt(layoutParams);
			Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
			// Passes the flag or 0 as the first argument and the flag as the second, turning dark
			// icons on or off.
			setExtraFlags.invoke(activity.getWindow(), isLightColor ? darkModeFlag : 0, darkModeFlag);
			return true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception ignored) {
			return false;
		}
	}

	private static boolean setFlymeLightStatusBar(@Nullable Activity activity, boolean isLightColor) {
		if (activity == null) {
			return false;
		}
		boolean result = false;
		try {
			// Edits the window's LayoutParams object; the setAttributes call at the end makes the
			// window apply the change.
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			Field flag = WindowManager.LayoutParams.class.getDeclaredField(
					"MEIZU_FLAG_DARK_STATUS_BAR_ICON"
			);
			Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
			flag.setAccessible(true);
			meizuFlags.setAccessible(true);
			// The static bit is read with a null receiver, and the instance flags are read from
			// lp.
			int bit = flag.getInt(null);
			int value = meizuFlags.getInt(lp);
			// Sets the bit for dark icons or clears it, leaving the other bits untouched.
			if (isLightColor) {
				value |= bit;
			} else {
				value &= ~bit;
			}
			meizuFlags.setInt(lp, value);
			activity.getWindow().setAttributes(lp);
			result = true;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception ignored) {
		}
		return result;
	}
}
