package app.ui.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Theme and resource look-ups.
 */
public final class ChoiceUtils {

    private ChoiceUtils() {
    }

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    /**
     * The colour a theme attribute names, whether it holds a colour or a colour resource.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * The resource id a theme attribute points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        return resolve(context, attr).resourceId;
    }

    public static int resolveDimension(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Same horizontal padding on both sides, same vertical padding top and bottom.
     */
    public static void setPadding(View view, int horizontal, int vertical) {
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }

    public static String getChoice(Context context, int arrayRes, int index) {
        return context.getResources().getStringArray(arrayRes)[index];
    }

    /**
     * True when the array is missing or holds fewer than count entries.
     */
    public static boolean isInvalid(String[] values, int count) {
        return values == null || values.length < count;
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
