package app.adblock.rule.filter;

import android.webkit.WebResourceRequest;

import app.adblock.rule.Rule;
import app.adblock.rule.RuleEngine;
import app.adblock.rule.RuleResult;

import java.util.List;

/**
 * The filter engine behind AdBlocker. Its methods are called from several threads.
 */
public interface Engine extends RuleEngine {
    /**
     * Reads the custom filters, the subscription list and each enabled subscription's file.
     */
    void load();

    /**
     * Writes the subscription list; the custom filter file is written on each change.
     */
    void save();

    /**
     * Adds the filter and appends it to the custom filter file at once.
     */
    void addCustomRule(String rule);

    /**
     * Removes the first equal filter, from the engine and from the custom filter file.
     */
    void removeCustomRule(String rule);

    String getCustomRules();

    /**
     * Adds the lines that are new filters; true if any was added.
     */
    boolean importCustomRules(String text);

    List<Rule> getSubscriptions();

    /**
     * Replaces the subscription list; the filters follow on the next load.
     */
    void setSubscriptions(List<Rule> subscriptions);

    /**
     * Adds the subscriptions whose URL is new; true if any was added.
     */
    boolean addSubscriptions(List<Rule> subscriptions);

    /**
     * Like addSubscriptions, and gives each added one a file when it has none.
     */
    boolean importSubscriptions(List<Rule> subscriptions);

    /**
     * Returns the blocking filter that matches the URL with no page, or null.
     */
    String findRule(String url);

    RuleResult shouldBlock(WebResourceRequest request, String initiator);

    RuleResult shouldBlockUrl(String url, String initiator);

    /**
     * Returns the element-hiding selectors for the URL's host, comma-separated, or null.
     */
    String getDisplayNoneCss(String url);

    /**
     * Switches element hiding; true if that changed it.
     */
    boolean setElementHidingEnabled(boolean enabled);
}
