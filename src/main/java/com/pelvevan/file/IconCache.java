/*
 * Stores icons as name.png files in a directory, by default an icon folder under the app's files
 * dir, and turns them into bitmaps and drawables for shortcuts. Icons enter the directory through
 * downloadIcon or renameIcon, both of which pass the file through compressIconFile so it is stored
 * as a PNG no larger than 144 by 144 on white. Reading goes through loadIconBitmap, which
 * center-crops the image and masks it to rounded corners; getIconBitmap falls back to a drawn
 * letter placeholder when no file exists. The class keeps no state; every method is static and
 * works only on the paths and context it is given.
 */
package com.pelvevan.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.pelvevan.shortcut.ShortcutHelper;
import com.pelvevan.config.AppLocator;
import com.pelvevan.vrm.R;

import app.ui.util2.ChoiceUtils;
import app.ui.common.util.IoUtils;
import app.ui.util2.UiUtils;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IconCache {
    /**
     * oldPath is opened on its own, not relative to dirPath. The file is
     * recompressed in place and then moved into dirPath as newName.png.
     */
    public static boolean renameIcon(String dirPath, String oldPath, String newName) {
        // Returns false at the first failing step, so a false result can come after the old file
        // was already recompressed.
        if (newName == null || newName.isEmpty() || oldPath == null || oldPath.isEmpty()) return false;
        if (!FileUtils.ensureDirectory(dirPath)) return false;

        File oldFile = new File(oldPath);
        if (!oldFile.exists() || oldFile.isDirectory()) return false;

        if (!compressIconFile(oldFile)) return false;

        File newFile = new File(dirPath, newName + ".png");
        // An existing target is removed first so the rename does not meet a file already at that
        // name.
        if (newFile.exists() && !newFile.delete()) return false;

        return oldFile.renameTo(newFile);
    }

    public static void downloadIcon(String dirPath, String srcUrl, String iconName) {
        if (dirPath == null || dirPath.isEmpty()) return;
        if (srcUrl == null || srcUrl.isEmpty()) return;
        if (iconName == null || iconName.isEmpty()) return;
        if (!FileUtils.ensureDirectory(dirPath)) return;

        File dstFile = new File(dirPath, iconName + ".png");
        // An existing file is kept as is, so a download is never repeated for a name already
        // stored.
        if (dstFile.exists()) return;

        try {
            //noinspection ResultOfMethodCallIgnored
            dstFile.createNewFile();
        } catch (Exception ignore) {
        }

        // A failed download removes the empty file made above, so a later call tries again.
        if (!downloadToFile(srcUrl, dstFile)) {
            dstFile.delete();
            return;
        }

        // The result is ignored: if the data cannot be decoded as an image, the raw download stays
        // on disk.
        compressIconFile(dstFile);
    }

    private static boolean compressIconFile(File srcFile) {
        if (!srcFile.exists() || srcFile.isDirectory()) return false;

        boolean success = false;
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            Bitmap srcBmp = BitmapFactory.decodeStream(inputStream);
            // Non-image data decodes to null and scaleBitmapToFit then returns null, so the file
            // is left untouched and false is returned.
            Bitmap dstBmp = scaleBitmapToFit(srcBmp, 144, 144);

            if (dstBmp != null) {
                // Opening the same file for writing truncates it; this works here only because the
                // whole image was already decoded into memory.
                outStream = new FileOutputStream(srcFile);
                dstBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();

                dstBmp.recycle();
                success = true;
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outStream);
        }

        return success;
    }

    public static boolean isStorageReady(String dirPath) {
        return FileUtils.ensureDirectory(dirPath);
    }

    public static boolean deleteIcon(String dirPath, String name) {
        if (name == null || name.isEmpty()) return false;
        File dstFile = new File(dirPath, name + ".png");
        if (!dstFile.exists()) return false;
        return dstFile.delete();
    }

    private static boolean downloadToFile(String srcUrl, File file) {
        boolean success = false;

        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(srcUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // A non-200 status returns before the file is opened; the finally block still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            outputStream = new FileOutputStream(file);
            inputStream = conn.getInputStream();
            byte[] buffer = new byte[1024];

            int len;
            // Copies 1 KB at a time into the file until read reports end of stream.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            success = true;
            conn.disconnect();
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            IoUtils.closeQuietly(outputStream);
            if (conn != null) conn.disconnect();
        }

        return success;
    }

    private static Bitmap createPlaceholderIcon(Context context, String text, int textColor, int bgColor, int w, int h, int cornerRadius) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(bgColor);

        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);
        // Text size is the larger of 16 dp and a quarter of the width; at density 3 and width 192
        // both give 48 px.
        paint.setTextSize(Math.max((int) (16f * density), w / 4));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // 将文字主体置中
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        // y is the text baseline; adding half the bounds height to the center puts the glyph box
        // roughly in the middle.
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    private static Bitmap loadIconBitmap(String dirPath, String iconName, int dstWidth, int dstHeight, int cornerRadius) {
        File file;
        Bitmap dstBitmap = null;

        if (iconName == null || iconName.isEmpty()) return null;
        file = new File(dirPath, iconName + ".png");
        // A missing path or a directory gives null, which getIconBitmap treats as no stored icon.
        if (!file.exists() || file.isDirectory()) return null;

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            Bitmap srcBitmap = BitmapFactory.decodeStream(inputStream);
            dstBitmap = cropToRoundedBitmap(srcBitmap, dstWidth, dstHeight, cornerRadius);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        return dstBitmap;
    }

    public static Drawable loadIconDrawable(String dirPath, String iconName, int dstWidth, int dstHeight, int cornerRadius) {
        Bitmap bitmap = loadIconBitmap(dirPath, iconName, dstWidth, dstHeight, cornerRadius);
        // Null when the file is missing, undecodable or the name is empty.
        return bitmap != null ? new BitmapDrawable(bitmap) : null;
    }

    public static String getIconDir(Context context) {
        return new File(context.getFilesDir(), "icon").getAbsolutePath();
    }

    public static String getIconPath(String fileName) {
        if (fileName == null || fileName.isEmpty()) return "";
         // Builds a relative path such as ./icon/name.png with the platform separator; a null or
         // empty name gives an empty string rather than a path.
         return String.format(".%sicon%s%s.png", File.separator, File.separator, fileName);
    }

    /**
     * Creates a rounded drawable background.
     */
    public static Drawable createRoundedDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Creates a rounded background with a dashed stroke, layered with a tinted icon.
     *
     * @param context The context.
     * @param cornerRadius The corner radius.
     * @return The drawable.
     */
    public static Drawable createIconBackground(Context context, int cornerRadius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x20C0C0C0);
        bg.setCornerRadius(cornerRadius);
        // A 1 dp stroke drawn as 4 dp dashes with 4 dp gaps over a faint translucent gray fill.
        bg.setStroke(UiUtils.dpToPx(context, 1f), 0x40000000, UiUtils.dpToPx(context, 4f), UiUtils.dpToPx(context, 4f));

        Drawable adaptiveIcon = ContextCompat.getDrawable(context, R.drawable.ak);
        if (adaptiveIcon != null) {
            int color = ChoiceUtils.resolveColor(context, R.attr.a1);
            // SRC_IN keeps the icon's shape but paints every visible pixel in the theme
            // attribute's color.
            adaptiveIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        LayerDrawable finalDrawable = new LayerDrawable(new Drawable[]{bg, adaptiveIcon});
        int adaptiveMargin = UiUtils.dpToPx(context, 24f);
        // Layer 1 is the icon, inset 24 dp on each side so it sits centered inside the dashed box.
        finalDrawable.setLayerInset(1, adaptiveMargin, adaptiveMargin, adaptiveMargin, adaptiveMargin);

        return finalDrawable;
    }

    public static Bitmap getIconBitmap(Context context, String url, String title) {
        // The file name is the URL's host, so every page on one host shares one icon.
        String fileName = IntentUtils.getHost(url, false);
        int iconSize = ShortcutHelper.getLauncherIconSize(context);
        // From API 26 the corners stay square; below it the radius setting divided by 127 is
        // applied to half the icon size, so 127 with a 192 px icon gives 96 px, a circle, and 64
        // gives 48 px.
        int cornerRadius = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                0 :
                (int) (AppLocator.getSettings().getFavoriteDesign().getRadius() / 127f * iconSize / 2f);

        String iconDir = getIconDir(context);
        Bitmap bitmap = loadIconBitmap(iconDir, fileName, iconSize, iconSize, cornerRadius);
        if (bitmap == null) {
            // Only the first UTF-16 char of title is used.
            final String placeholderText = title != null && !title.isEmpty()
                    ? title.substring(0, 1)
                    : IntentUtils.getInitial(fileName);
            // White text on a color derived from the URL, drawn at the same size and radius a
            // stored icon would get.
            bitmap = createPlaceholderIcon(context, placeholderText, Color.WHITE, IntentUtils.getIconColor(url), iconSize, iconSize, cornerRadius);
        }
        return bitmap;
    }

    /**
     * Crops the given bitmap to the aspect ratio of the specified width and height
     * and scales it down to fit them.
     *
     * @param srcBmp           The source bitmap to be scaled.
     * @param width            The target output width.
     * @param height           The target output height.
     * @return A bitmap on a white background.
     */
    private static Bitmap scaleBitmapToFit(Bitmap srcBmp, int width, int height) {
        if (srcBmp == null) return null;

        int srcWidth = srcBmp.getWidth();
        int srcHeight = srcBmp.getHeight();

        Timber.d("bitmap width: %d, bitmap height: %d", srcWidth, srcHeight);

        // Crop to the target aspect ratio
        float ratio = 1f * width / height;
        int dstWidth, dstHeight;
        // Finds the largest centered region with the target ratio: for 400x300 into 144x144 the
        // ratio is 1, so the region is 300x300.
        if (1f * srcWidth / srcHeight >= ratio) {
            dstHeight = srcHeight;
            dstWidth = (int) (ratio * dstHeight);
        } else {
            dstWidth = srcWidth;
            dstHeight = (int) (dstWidth / ratio);
        }

        Timber.d("dst width: %d, dst height: %d", dstWidth, dstHeight);

        // Scale only shrinks: 144/300 gives 0.48, while a 100x80 source gives min(1.8, 1) = 1 and
        // is never enlarged.
        float scale = Math.min(1f * height / dstHeight, 1f);

        Timber.d("scale: %.3f", scale);

        if (scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // Scale to fit the specified width and height
            srcBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcWidth, srcHeight, matrix, true);
        } else {
            // Without scaling the output takes the crop size, such as 80x80 for the 100x80 source,
            // so results can be smaller than requested.
            width = dstWidth;
            height = dstHeight;
        }

        Timber.d("after scale, dst width: %d, dst height: %d, bitmap width: %d, bitmap height: %d", width, height, srcBmp.getWidth(), srcBmp.getHeight());

        // RGB_565 has no alpha, so transparent source pixels end up on the white fill drawn below.
        Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dstBmp);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        canvas.drawColor(Color.WHITE);

        // Offsets center the scaled image: 400x300 at 0.48 becomes 192x144, giving left 96 - 72 =
        // 24 and top 0, drawn at (-24, 0).
        float left = 1f * srcWidth * scale / 2 - width / 2f;
        float top = 1f * srcHeight * scale / 2 - height / 2f;
        Timber.d("draw bitmap, left: %.3f, top: %.3f", left, top);
        canvas.drawBitmap(srcBmp, -left, -top, paint);

        canvas.save();
        // Recycles the drawn bitmap; when no scaling happened that is the caller's own srcBmp,
        // which must not be used afterwards.
        srcBmp.recycle();
        Timber.d("compress done");

        return dstBmp;
    }

    /**
     * Crops a bitmap to the specified rounded bitmap.
     *
     * @param srcBmp           The source bitmap to be cropped.
     * @param dstWidth         The output width.
     * @param dstHeight        The output height.
     * @param cornerRadius     The corner radius.
     * @return A bitmap with rounded corners.
     */
    private static Bitmap cropToRoundedBitmap(Bitmap srcBmp, int dstWidth, int dstHeight, int cornerRadius) {
        if (srcBmp == null) return null;

        int srcWidth = srcBmp.getWidth();
        int srcHeight = srcBmp.getHeight();

        Timber.d("bitmap width: %d, bitmap height: %d, dst width: %d, dst height: %d", srcWidth, srcHeight, dstWidth, dstHeight);

        // Crop to the target aspect ratio
        int width = dstWidth;
        int height = dstHeight;
        float ratio = 1f * width / height;
        // Same crop and scale rule as scaleBitmapToFit: a 64x64 icon asked for at 192x192 stays
        // 64x64, since scaling never enlarges.
        if (1f * srcWidth / srcHeight >= ratio) {
            dstHeight = srcHeight;
            dstWidth = (int) (ratio * dstHeight);
        } else {
            dstWidth = srcWidth;
            dstHeight = (int) (dstWidth / ratio);
        }

        Timber.d("dst width: %d, dst height: %d", dstWidth, dstHeight);

        float scale = Math.min(1f * height / dstHeight, 1f);

        Timber.d("scale: %.3f", scale);

        if (scale < 1f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // Scale to fit the specified width and height
            srcBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcWidth, srcHeight, matrix, true);
        } else {
            width = dstWidth;
            height = dstHeight;
        }

        Timber.d("after scale, dst width: %d, dst height: %d, bitmap width: %d, bitmap height: %d", width, height, srcBmp.getWidth(), srcBmp.getHeight());

        Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Draw rounded rect as mask
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        canvas.drawColor(Color.TRANSPARENT);
        // The rounded rect is drawn first as an opaque mask on the transparent ARGB canvas.
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        // SRC_IN keeps image pixels only where the mask is opaque, cutting the corners away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centers the scaled image on the output, using the same offsets as scaleBitmapToFit with
        // the sign applied here.
        canvas.drawBitmap(srcBmp, 1f * width / 2 - 1f * srcWidth * scale / 2, 1f * height / 2 - 1f * srcHeight * scale / 2, paint);
        canvas.save();
        srcBmp.recycle();

        Timber.d("compress done");

        return dstBmp;
    }
}
