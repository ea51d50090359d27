package app.adblock.rule.filter.storage;

import android.content.Context;

import com.pelvevan.data.settings.AppConfig;

/**
 * The engine's state kept in the app's settings, where the ad-block settings screen reads it.
 */
public class ContextStorage {
    private final Context context;

    public ContextStorage(Context context) {
        this.context = context;
    }

    /**
     * Stores how many filters are in use and when they last changed.
     */
    public void saveRuleState(int ruleCount, long updateTime) {
        AppConfig config = AppConfig.getInstance(context);
        config.setAdblockRuleCount(ruleCount);
        config.setAdblockUpdateTime(updateTime);
    }
}
