/*
 * Holds the home screen's design objects and the signals that HomeFragment observes. The
 * constructor loads four design objects from AppConfig once, and they are then changed in place.
 * Each update method copies flags from its argument into the held object, writes it back to
 * AppConfig, marks key 12 with DataChecker and raises the reload signal. resetDesign writes fixed
 * flags and empty texts, clears the bar color, and raises all four signals. setValue is used, so
 * these calls must come from the main thread.
 */
package com.pelvevan.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.ui.util.DataChecker;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.design.model.LogoDesignInfo;
import com.pelvevan.design.model.SearchBarDesignInfo;
import com.pelvevan.design.model.ShapeDesignInfo;

import timber.log.Timber;

public class HomeViewModel extends ViewModel {

    /**
     * Each private MutableLiveData is exposed in the package as read-only LiveData, so only this
     * class emits. The emitted value is always true, and observers act on the emission alone.
     */
    private final MutableLiveData<Boolean> reloadSignal = new MutableLiveData<>();
    LiveData<Boolean> reloadSignalData = reloadSignal;
    private final MutableLiveData<Boolean> dataRefreshSignal = new MutableLiveData<>();
    LiveData<Boolean> dataRefreshSignalData = dataRefreshSignal;
    private final MutableLiveData<Boolean> cacheClearSignal = new MutableLiveData<>();
    LiveData<Boolean> cacheClearSignalData = cacheClearSignal;
    private final MutableLiveData<Boolean> tabsSignal = new MutableLiveData<>();
    LiveData<Boolean> tabsSignalData = tabsSignal;
    private final AppConfig config;
    private final FavoritesDesignInfo favoriteDesign;
    private final LogoDesignInfo logoDesign;
    private final ShapeDesignInfo searchBarDesign;
    private final SearchBarDesignInfo customDesign;

    /**
     * The instances are kept for the view model's lifetime, so the getters always return the same
     * objects that updates change and save.
     */
    public HomeViewModel() {
        config = AppLocator.getSettings();
        favoriteDesign = config.getFavoriteDesign();
        logoDesign = config.getLogoDesign();
        searchBarDesign = config.getSearchBarDesign();
        customDesign = config.getCustomDesign();
    }

    public void requestCacheClear() {
        cacheClearSignal.setValue(true);
    }

    public SearchBarDesignInfo getCustomDesign() {
        return customDesign;
    }

    public FavoritesDesignInfo getFavoriteDesign() {
        return favoriteDesign;
    }

    public LogoDesignInfo getLogoDesign() {
        return logoDesign;
    }

    public ShapeDesignInfo getSearchBarDesign() {
        return searchBarDesign;
    }

    public void requestReload() {
        reloadSignal.setValue(true);
    }

    /**
     * Restores default texts, logo type, flags and bar color, then raises every signal. The
     * fragment responds by clearing the WebView cache, flagging a color resync, reloading the page
     * and rebuilding the tab pages.
     */
    public void resetDesign() {
        // RESET SETTINGS
        config.setHintText("");
        config.setLogoType(0);

        // LOGO
        logoDesign.setFlags(192947200);
        config.setLogoDesign(logoDesign);

        // FAVORITES
        config.setFavoriteDesign(favoriteDesign);

        // SHAPE
        searchBarDesign.setFlags(2605183);
        config.setSearchBarDesign(searchBarDesign);

        config.setTitleText("");
        // -1 means no stored color, so the fragment's onPageLoaded samples the page color again
        // once tabs exist.
        config.setBarColor(-1);
        favoriteDesign.setFlags(2080814);
        config.setFavoriteDesign(favoriteDesign);
        customDesign.setFlags(0);
        config.setCustomDesign(customDesign);

        // CACHE AND REFRESH
        DataChecker.getInstance().set(12);
        DataChecker.getInstance().set(1);

        cacheClearSignal.setValue(true);
        dataRefreshSignal.setValue(true);
        reloadSignal.setValue(true);
        tabsSignal.setValue(true);
    }

    /**
     * Only the flags are copied, so the object returned by getCustomDesign keeps its identity and
     * reflects the new values. The other three update methods follow the same steps.
     */
    public void updateCustomDesign(SearchBarDesignInfo customDesign) {
        this.customDesign.setFlags(customDesign.getFlags());
        config.setCustomDesign(this.customDesign);
        Timber.d("custom design info: %s", this.customDesign);
        DataChecker.getInstance().set(12);
        reloadSignal.setValue(true);
    }

    public void updateFavoriteDesign(FavoritesDesignInfo favoriteDesign) {
        this.favoriteDesign.setFlags(favoriteDesign.getFlags());
        config.setFavoriteDesign(this.favoriteDesign);
        Timber.d("favorite design info: %s", this.favoriteDesign);
        DataChecker.getInstance().set(12);
        reloadSignal.setValue(true);
    }

    public void updateLogoDesign(LogoDesignInfo logoDesign) {
        this.logoDesign.setFlags(logoDesign.getFlags());
        config.setLogoDesign(this.logoDesign);
        Timber.d("logo design info: %s", this.logoDesign);
        DataChecker.getInstance().set(12);
        reloadSignal.setValue(true);
    }

    public void updateSearchBarDesign(ShapeDesignInfo searchBarDesign) {
        this.searchBarDesign.setFlags(searchBarDesign.getFlags());
        config.setSearchBarDesign(this.searchBarDesign);
        Timber.d("search bar design info: %s", this.searchBarDesign);
        DataChecker.getInstance().set(12);
        reloadSignal.setValue(true);
    }
}
