package com.pelvevan.task;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.design.model.LogoDesignInfo;
import com.pelvevan.design.model.SearchBarDesignInfo;
import com.pelvevan.design.model.ShapeDesignInfo;
import com.pelvevan.favorites.BookmarkDialogFragment;
import com.pelvevan.favorites.FavoriteSheetFragment;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.IconCache;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.search.SearchHost;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import app.ui.util2.UiUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Helpers of the generated home page: homepage.html and homepage.css in the app's files folder,
 * built from the saved design and the favorites, and the page's own links ("home://...") that the
 * browser opens: the favorites sheet, the dialog that adds or edits a favorite, and the search.
 */
public class HomePageUtils {
    private static final String PAGE = "homepage.html";
    private static final String STYLE = "homepage.css";
    private static final String LINK = "home://";
    // The built-in logo; LogoFragment keeps this markup from being stored as a custom logo.
    private static final String DEFAULT_LOGO = "<img class=\"smaller\" src=\"file:///android_asset/logo.png\" />";

    /**
     * Shell calls this on a background thread at start when DataChecker key 12 says the home-page
     * design changed.
     */
    public static void update(Activity activity) {
        build(activity.getApplicationContext());
    }

    /**
     * The address of the home page, built first when it is missing or when DataChecker says that
     * the favorites (1) or the design (12, 13) changed. Works on an io thread.
     */
    public static Maybe<String> getHomepageUrl(Context context) {
        Context app = context.getApplicationContext();
        return Maybe.fromCallable(() -> build(app)).subscribeOn(Schedulers.io());
    }

    public static boolean isHomepage(Context context, String url) {
        return url != null && url.equals(Uri.fromFile(new File(context.getFilesDir(), PAGE)).toString());
    }

    /**
     * Shows the home page, built again if it changed, in the host's page (a new tab if it has
     * none).
     */
    public static void openHomepage(SearchHost host) {
        getHomepageUrl(host.getHostContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(host.getHostFragment())))
                .subscribe(host::openUrl, Timber::e);
    }

    /**
     * Opens a link of the home page that view shows: the favorites sheet, the favorite dialog or a
     * search. Returns false for any other link. After a change of the favorites the home page is
     * shown again.
     */
    public static boolean openLink(SearchHost host, WebView view, String link) {
        Context context = host.getHostContext();
        if (link == null || !link.startsWith(LINK) || view == null || !isHomepage(context, view.getUrl())) {
            return false;
        }
        Uri uri = Uri.parse(link);
        Fragment fragment = host.getHostFragment();
        String id = uri.getQueryParameter("id");
        if ("favorites".equals(uri.getHost())) {
            fragment.getParentFragmentManager().setFragmentResultListener("favoriteChanged", fragment,
                    (key, result) -> onFavoritesChanged(host));
            FragmentHelper.replaceFragmentWithArgs(fragment, FavoriteSheetFragment.class, FavoriteSheetFragment.newArguments(0, 0));
        } else if ("add".equals(uri.getHost())) {
            addFavorite(host, null);
        } else if ("edit".equals(uri.getHost()) && id != null && id.matches("\\d{1,9}")) {
            showDialog(host, BookmarkDialogFragment.newInstance(Integer.parseInt(id)));
        } else if ("search".equals(uri.getHost())) {
            String url = TextCleaner.cleanUrl(uri.getQueryParameter("q"), AppLocator.getSettings().getSearchEngine());
            if (URLUtil.isNetworkUrl(url)) {
                host.openUrl(url);
            }
        }
        return true;
    }

    /**
     * Opens the dialog that adds the page at url to the favorites, or edits its favorite; a new
     * favorite when url is null. The home page follows the change.
     */
    public static void addFavorite(SearchHost host, String url) {
        showDialog(host, BookmarkDialogFragment.newInstance(url));
    }

    private static void showDialog(SearchHost host, BookmarkDialogFragment dialog) {
        Fragment fragment = host.getHostFragment();
        FragmentManager manager = fragment.getParentFragmentManager();
        manager.setFragmentResultListener("fav_result", fragment, (key, result) -> onFavoritesChanged(host));
        dialog.show(manager, null);
    }

    private static void onFavoritesChanged(SearchHost host) {
        DataChecker.getInstance().set(1);
        openHomepage(host);
    }

    /**
     * Writes text to the app file of that name, one of the home page's files.
     */
    public static void writeFile(Context context, String name, String text) {
        FileUtils.writeText(new File(context.getFilesDir(), name), text);
    }

    private static synchronized String build(Context context) {
        File page = new File(context.getFilesDir(), PAGE);
        DataChecker checker = DataChecker.getInstance();
        if (!page.exists() || !new File(context.getFilesDir(), STYLE).exists()
                || checker.isChecked(1) || checker.isChecked(12) || checker.isChecked(13)) {
            // Cleared first, so that a change made while the page is written marks it again.
            checker.unset(1);
            checker.unset(12);
            checker.unset(13);
            AppConfig config = AppLocator.getSettings();
            writeFile(context, STYLE, buildStyle(config));
            writeFile(context, PAGE, buildPage(context, config, BookmarkDatabase.getInstance(context).getFavorites()));
        }
        return Uri.fromFile(page).toString();
    }

    private static String buildPage(Context context, AppConfig config, List<HistoryItem> favorites) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">")
                .append("<title>").append(escape(orDefault(config.getTitleText(), context.getString(R.string.ij))))
                .append("</title><link rel=\"stylesheet\" href=\"").append(STYLE).append("\"></head><body>");

        // logo types: 0 built-in, 1 image, 2 text, 3 custom markup, 4 none
        html.append("<div id=\"logo\">");
        int logoType = config.getLogoType();
        if (logoType == 0) {
            html.append(DEFAULT_LOGO);
        } else if (logoType == 2) {
            html.append("<span class=\"text\">").append(escape(config.getLogoHtml())).append("</span>");
        } else {
            html.append(config.getLogoHtml());
        }
        html.append("</div>");

        html.append("<form id=\"search\" action=\"").append(LINK).append("search\"><input name=\"q\" type=\"search\"")
                .append(" placeholder=\"").append(escape(orDefault(config.getHintText(), context.getString(R.string.browser_hint))))
                .append("\"></form>");

        // A long press on a favorite opens its edit dialog.
        FavoritesDesignInfo design = config.getFavoriteDesign();
        html.append("<div id=\"favorites\"").append(design.isLabelDisabled() ? " class=\"plain\">" : ">");
        String iconDir = IconCache.getIconDir(context);
        for (HistoryItem item : favorites) {
            String name = IntentUtils.getHost(item.getUrl(), false);
            html.append("<a class=\"tile\" href=\"").append(escape(item.getUrl()))
                    .append("\" oncontextmenu=\"location.href='").append(LINK).append("edit?id=").append(item.getId())
                    .append("';return false\"><span class=\"icon\"");
            if (!design.isIconDisabled() && new File(iconDir, name + ".png").exists()) {
                html.append(" style=\"background-image:url('").append(IconCache.getIconPath(name)).append("')\">");
            } else {
                if (!design.isLabelDisabled()) {
                    html.append(" style=\"background-color:").append(rgb(IntentUtils.getIconColor(item.getUrl()))).append("\"");
                }
                html.append(">").append(escape(IntentUtils.getInitial(orDefault(item.getTitle(), name))));
            }
            html.append("</span><span class=\"label\">").append(escape(item.getTitle())).append("</span></a>");
        }
        appendLink(html, "add", "+", context.getString(R.string.z));
        appendLink(html, "favorites", "\u2026", context.getString(R.string.q));
        return html.append("</div></body></html>").toString();
    }

    private static void appendLink(StringBuilder html, String action, String sign, String label) {
        html.append("<a class=\"tile more\" href=\"").append(LINK).append(action).append("\"><span class=\"icon\">")
                .append(sign).append("</span><span class=\"label\">").append(escape(label)).append("</span></a>");
    }

    private static String buildStyle(AppConfig config) {
        int background = config.getBackgroundColor();
        // The text is dark on a light page; the colour of the bars stands for an image.
        boolean light = UiUtils.isLightColor(background != -1 ? background : config.getBarColor());
        String text = light ? "32,33,36" : "241,243,244";
        StringBuilder css = new StringBuilder("html,body{margin:0;min-height:100%}body{text-align:center;color:rgb(")
                .append(text).append(");");
        if (!TextUtils.isEmpty(config.getFontName())) {
            css.append("font-family:'").append(config.getFontName().replaceAll("['\\\\<>;{}]", "")).append("',sans-serif;");
        }
        if (!TextUtils.isEmpty(config.getBackgroundImage())) {
            css.append("background:url('").append(Uri.fromFile(new File(config.getBackgroundImage())))
                    .append("') center/cover fixed;");
        } else if (background != -1) {
            css.append("background-color:").append(rgb(background)).append(";");
        }
        css.append("}");

        LogoDesignInfo logo = config.getLogoDesign();
        css.append("#logo{padding:15vh 16px 24px}#logo img{").append(size("width", logo.getWidth()))
                .append(size("height", logo.getHeight())).append("object-fit:cover;border-radius:")
                .append(logo.getRadius() * 50 / 127).append("%}#logo .text{font-size:").append(logo.getFontSize())
                .append("px;font-weight:").append(logo.isBold() ? "bold" : "normal").append(";font-style:")
                .append(logo.isItalic() ? "italic" : "normal").append("}");

        // 44 px high; radius, opacity and border opacity are 0..127, the border width 0..7 px
        ShapeDesignInfo bar = config.getSearchBarDesign();
        SearchBarDesignInfo custom = config.getCustomDesign();
        css.append("#search{margin:0 auto 24px;width:86%;max-width:560px").append(custom.isSearchPartHidden() ? ";display:none}" : "}")
                .append("#search input{box-sizing:border-box;width:100%;height:44px;padding:0 16px;font-size:16px;")
                .append("color:inherit;outline:none;-webkit-appearance:none;background:rgba(")
                .append(light ? "255,255,255," : "0,0,0,").append(alpha(bar.getOpacity())).append(");border:0 solid rgba(")
                .append(text).append(",").append(alpha(bar.getStrokeOpacity())).append(");");
        if (bar.isUsingLine()) {
            css.append("border-bottom-width:").append(bar.getStrokeWidth()).append("px;border-radius:0;");
        } else {
            css.append("border-width:").append(bar.getStrokeWidth()).append("px;border-radius:")
                    .append(bar.getRadius() * 22 / 127).append("px;");
        }
        if (custom.isBlur()) {
            css.append("-webkit-backdrop-filter:blur(8px);backdrop-filter:blur(8px);");
        }
        css.append("}");

        // Tile sizes as the favorites grid has them: one side given stands for both, else 54.
        FavoritesDesignInfo favorites = config.getFavoriteDesign();
        int width = favorites.getWidth();
        int height = favorites.getHeight();
        if (height == 0) height = width;
        if (width == 0) width = height;
        if (height == 0) width = height = 54;
        css.append("#favorites{display:flex;flex-wrap:wrap;justify-content:center;max-width:600px;margin:0 auto}")
                .append(".tile{width:").append(width).append("px;margin:9px;color:inherit;text-decoration:none}")
                .append(".icon{display:flex;align-items:center;justify-content:center;width:").append(width)
                .append("px;height:").append(height).append("px;border-radius:")
                .append(favorites.getRadius() * Math.min(width, height) / 2 / 127)
                .append("px;background:center/cover no-repeat;color:#fff;font-size:").append(Math.min(width, height) * 2 / 5)
                .append("px}.plain .icon,.more .icon{color:inherit}.more .icon{box-sizing:border-box;border:1px dashed rgba(")
                .append(text).append(",.5)}.label{display:block;margin-top:4px;font-size:12px;overflow:hidden;")
                .append("white-space:nowrap;text-overflow:ellipsis}");
        return css.toString();
    }

    private static String size(String property, int px) {
        return px == 0 ? "" : property + ":" + px + "px;";
    }

    private static String alpha(int value) {
        return String.format(Locale.US, "%.2f", value / 127f);
    }

    private static String rgb(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    private static String orDefault(String text, String def) {
        return TextUtils.isEmpty(text) ? def : text;
    }

    private static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
