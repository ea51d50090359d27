/*
 * Wraps a filtering Engine and exposes it to WebView code: create() builds a FilterEngine from
 * context storage, a custom-rules file and a subscription file, and every query (blocking,
 * element-hiding CSS, rule lookup) is delegated to that engine. Custom rules and subscriptions can
 * be exported to, and imported from, a JSON object with "custom" and "subscribed" keys. Changes
 * are saved through the engine, and saveRules also reloads it off the calling thread.
 */
package app.adblock;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.adblock.rule.Rule;
import app.adblock.rule.RuleResult;
import app.adblock.rule.filter.Engine;
import app.adblock.rule.filter.FilterEngine;
import app.adblock.rule.filter.storage.ContextStorage;
import app.adblock.rule.filter.source.RulesSource;
import app.adblock.rule.filter.subscription.SubscriptionSource;
import app.adblock.settings.AdBlockSettings;

import com.pelvevan.file.ThreadHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdBlocker {
    /**
     * On Honeycomb and later this is a text/plain UTF-8 response whose body stream holds no bytes.
     * On earlier releases it is null, because the three-argument WebResourceResponse constructor
     * needs API 11.
     */
    public static final WebResourceResponse EMPTY_RESPONSE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes(Charset.forName("UTF-8")))) : null;
    private Engine engine;

    public AdBlocker(Engine engine) {
        this.engine = engine;
    }

    /**
     * The two paths go to separate sources, and the flag only sets the engine's initial
     * element-hiding state. Rules are not read here; load() must run before the engine has any
     * filters.
     */
    public static AdBlocker create(Context context, String customFilePath, String subscriptionFilePath, boolean elementHidingEnabled) {
        ContextStorage storage = new ContextStorage(context);
        RulesSource rulesSource = new RulesSource(customFilePath);
        SubscriptionSource subscriptionSource = new SubscriptionSource(subscriptionFilePath);
        FilterEngine filterEngine = new FilterEngine(storage, rulesSource, subscriptionSource, elementHidingEnabled);
        return new AdBlocker(filterEngine);
    }

    public void addCustomRule(String rule) {
        // Null and empty input is ignored. Lines starting with '!' are comments in Adblock filter
        // syntax, so they are never stored.
        if (rule != null && !rule.isEmpty() && rule.charAt(0) != '!') {
            engine.addCustomRule(rule);
        }
    }

    public boolean findRule(String url) {
        // Returns true whenever the engine returns any rule for the URL. Unlike shouldBlockUrl, it
        // does not check whether that rule allows the request.
        return engine.findRule(url) != null;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            String custom = engine.getCustomRules();
            // Custom text of 30000 characters or more is left out of the export entirely rather
            // than truncated.
            if (!TextUtils.isEmpty(custom) && custom.length() < 30000) {
                jsonObject.put("custom", custom);
            }

            List<Rule> subscriptions = engine.getSubscriptions();
            if (!subscriptions.isEmpty()) {
                StringBuilder builder = new StringBuilder();

                // Each subscription is rebuilt from its URL and written one per line, the
                // newline-separated form that importJson splits on.
                for (Rule subscription : subscriptions) {
                    // Subscriptions with no URL cannot be rebuilt on import, so they are skipped.
                    if (subscription.getUrl() == null || subscription.getUrl().isEmpty()) {
                        continue;
                    }

                    // Only the URL reaches the export, because a fresh Rule is built from it
                    // alone.
                    builder.append(new Rule(subscription.getUrl()).toRuleString());
                    builder.append("\n");
                }

                jsonObject.put("subscribed", builder.toString());
            }
        } catch (Exception e) {
            // On any failure the object is still returned, keeping whichever keys were put before
            // the exception.
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getDisplayNoneCss(String url) {
        String selectors = engine.getDisplayNoneCss(url);
        if (selectors == null || selectors.isEmpty()) {
            return null;
        }
        // The declaration is appended to the whole selector text, so ".ad,#banner" becomes
        // ".ad,#banner{display: none !important}".
        return selectors + "{display: none !important}";
    }

    public List<Rule> getSubscriptions() {
        return engine.getSubscriptions();
    }

    /**
     * Counts how many of the two sections the engine accepted and saves once if at least one was.
     * If an exception occurs after the custom rules are imported, the result is still true and
     * those rules are saved.
     */
    public boolean importJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }

        int total = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // isNull is true for both a missing key and a JSON null, so either one skips the
            // section.
            if (!jsonObject.isNull("custom") && engine.importCustomRules(jsonObject.optString("custom"))) {
                ++total;
            }

            if (!jsonObject.isNull("subscribed")) {
                List<Rule> list = new ArrayList<>();

                // Splitting on newlines matches the one-rule-per-line text that toJson writes.
                // Lines for which Rule.parse returns null, such as blank ones, are dropped.
                String[] subscribed = jsonObject.optString("subscribed").split("\n");
                for (String subscribe : subscribed) {
                    Rule rule = Rule.parse(subscribe);

                    if (rule != null) {
                        list.add(rule);
                    }
                }

                // Called even when no line parsed, so the engine decides whether an empty list
                // counts as an import.
                if (engine.importSubscriptions(list)) {
                    ++total;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (total > 0) {
            save();
        }

        return total > 0;
    }

    public void save() {
        engine.save();
    }

    /**
     * Reads the filter files; AppModule runs it on a background thread once the blocker is made.
     */
    public void load() {
        engine.load();
    }

    /**
     * Stores the subscription list as it now stands and reloads the filters in the background, so
     * new downloads, switched and deleted lists take effect.
     */
    public void saveRules(List<Rule> rules) {
        // The list is saved before the reload is queued. The method returns without waiting for
        // the background load to finish.
        engine.setSubscriptions(rules);
        engine.save();
        ThreadHelper.executeOnCachedThread(engine::load);
    }

    public void removeCustomRule(String rule) {
        if (rule != null && !rule.isEmpty() && rule.charAt(0) != '!') {
            engine.removeCustomRule(rule);
        }
    }

    public void addSubscriptions(List<Rule> rules) {
        // Saves only when the engine reports that the list changed.
        if (engine.addSubscriptions(rules)) {
            engine.save();
        }
    }

    public void setElementHidingEnabled(boolean enabled) {
        if (engine.setElementHidingEnabled(enabled)) {
            engine.save();
        }
    }

    public AdBlocker setDebug(boolean debug) {
        // The flag is static, so it applies to every AdBlocker in the process. Returning this lets
        // the call be chained after create().
        AdBlockSettings.debug = debug;
        return this;
    }

    public boolean shouldBlock(WebResourceRequest request, String initiator) {
        RuleResult result = engine.shouldBlock(request, initiator);
        // A null result means no rule matched, and an allowing result marks an exception rule.
        // Neither one blocks the request.
        return result != null && !result.isAllowed();
    }

    public boolean shouldBlockUrl(String url, String initiator) {
        RuleResult ruleResult = engine.shouldBlockUrl(url, initiator);
        return ruleResult != null && !ruleResult.isAllowed();
    }
}
