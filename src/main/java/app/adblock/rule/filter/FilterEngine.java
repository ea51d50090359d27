/*
 * Keeps the custom filters and the subscription list in memory and turns them into two FilterSets
 * that requests are matched against. load reads the custom file through rulesSource, the list
 * through subscriptionSource and the file of each enabled subscription that has a path, then
 * builds both sets and stores the filter count and newest file time. The synchronized methods call
 * ensureLoaded first, so the first of them to run does the load under the lock. Matching and
 * selector lookup take no lock and return null until a load has finished. Custom filter changes
 * are written to their file at once; subscription changes are written only by save and reach the
 * filters only on the next load.
 */
package app.adblock.rule.filter;

import android.webkit.WebResourceRequest;

import app.adblock.rule.Rule;
import app.adblock.rule.RuleResult;
import app.adblock.rule.filter.source.RulesSource;
import app.adblock.rule.filter.storage.ContextStorage;
import app.adblock.rule.filter.subscription.SubscriptionSource;
import app.adblock.settings.AdBlockSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Holds the custom filters and the subscription list, and matches requests against the filters
 * of both. The two filter sets are rebuilt on change and swapped whole, so matching on the
 * WebView's threads needs no lock; every other method is synchronized. Nothing is matched before
 * the first load.
 */
public class FilterEngine implements Engine {
    private final ContextStorage storage;
    private final RulesSource rulesSource;
    private final SubscriptionSource subscriptionSource;
    private volatile boolean elementHidingEnabled;
    private volatile boolean loaded;
    /**
     * Guarded by this object's lock; each change is copied into a new customFilters set.
     */
    private final List<String> customRules = new ArrayList<>();
    private List<Rule> subscriptions = new ArrayList<>();
    /**
     * Each set is replaced whole and never changed after it is built, so the unsynchronized
     * readers can use whichever one they read.
     */
    private volatile FilterSet customFilters;
    private volatile FilterSet listFilters;

    public FilterEngine(ContextStorage storage, RulesSource rulesSource, SubscriptionSource subscriptionSource, boolean elementHidingEnabled) {
        this.storage = storage;
        this.rulesSource = rulesSource;
        this.subscriptionSource = subscriptionSource;
        this.elementHidingEnabled = elementHidingEnabled;
    }

    @Override
    public synchronized void load() {
        // Clearing first makes a repeated load replace the custom filters instead of doubling
        // them.
        customRules.clear();
        customRules.addAll(rulesSource.read());
        subscriptions = subscriptionSource.read();

        // Starts from the custom file's time and keeps the newest subscription file time;
        // File.lastModified gives 0 for a missing file, so a missing file does not raise it.
        long time = rulesSource.lastModified();
        List<String> lines = new ArrayList<>();
        for (Rule rule : subscriptions) {
            if (rule.isEnabled() && rule.getPath() != null) {
                lines.addAll(new RulesSource(rule.getPath()).read());
                time = Math.max(time, new File(rule.getPath()).lastModified());
            }
        }
        // Both sets are assigned before loaded is set, so a reader that sees loaded as true also
        // sees non-null sets.
        listFilters = new FilterSet(lines);
        customFilters = new FilterSet(customRules);
        loaded = true;
        // Counts only the lines FilterSet accepted, e.g. 10 custom plus 5000 list filters stores
        // 5010.
        storage.saveRuleState(customFilters.getCount() + listFilters.getCount(), time);
    }

    private void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Rebuilds only the custom set and keeps listFilters, which callers ensure is loaded; the time
     * stored is now rather than a file time.
     */
    private void customRulesChanged() {
        customFilters = new FilterSet(customRules);
        storage.saveRuleState(customFilters.getCount() + listFilters.getCount(), System.currentTimeMillis());
    }

    @Override
    public synchronized void save() {
        ensureLoaded();
        subscriptionSource.write(subscriptions);
    }

    @Override
    public synchronized void addCustomRule(String rule) {
        ensureLoaded();
        // Appends one line instead of rewriting the file; unlike importCustomRules, a filter
        // already present is added again.
        customRules.add(rule);
        rulesSource.append(rule);
        customRulesChanged();
    }

    @Override
    public synchronized void removeCustomRule(String rule) {
        ensureLoaded();
        // Removes only the first equal entry, then rewrites the whole file because the line may
        // sit anywhere in it.
        if (customRules.remove(rule)) {
            rulesSource.write(customRules);
            customRulesChanged();
        }
    }

    @Override
    public synchronized String getCustomRules() {
        ensureLoaded();
        return String.join("\n", customRules);
    }

    @Override
    public synchronized boolean importCustomRules(String text) {
        ensureLoaded();
        boolean changed = false;
        for (String line : text.split("\n")) {
            // Trimming also drops a trailing '\r' from CRLF text; a line repeated within the same
            // text is added once, since it is already in customRules the second time.
            line = line.trim();
            if (!line.isEmpty() && line.charAt(0) != '!' && !customRules.contains(line)) {
                customRules.add(line);
                changed = true;
            }
        }
        if (changed) {
            rulesSource.write(customRules);
            customRulesChanged();
        }
        return changed;
    }

    /**
     * Returns a copy of the list, which the caller may change.
     */
    @Override
    public synchronized List<Rule> getSubscriptions() {
        ensureLoaded();
        return new ArrayList<>(subscriptions);
    }

    @Override
    public synchronized void setSubscriptions(List<Rule> subscriptions) {
        ensureLoaded();
        // Copies the caller's list, but the filters are not rebuilt and the file is not written
        // here.
        this.subscriptions = new ArrayList<>(subscriptions);
    }

    @Override
    public synchronized boolean addSubscriptions(List<Rule> rules) {
        return addSubscriptions(rules, false);
    }

    @Override
    public synchronized boolean importSubscriptions(List<Rule> rules) {
        return addSubscriptions(rules, true);
    }

    private boolean addSubscriptions(List<Rule> rules, boolean givePath) {
        ensureLoaded();
        boolean changed = false;
        for (Rule rule : rules) {
            // Skips null URLs and URLs already present, compared ignoring case; rules added
            // earlier in the same batch count as present.
            if (rule.getUrl() == null || indexOfUrl(rule.getUrl()) >= 0) {
                continue;
            }
            if (givePath && rule.getPath() == null) {
                // Sets the path on the caller's own Rule object, which is then stored as is.
                rule.setPath(subscriptionSource.newListPath());
            }
            subscriptions.add(rule);
            changed = true;
        }
        return changed;
    }

    private int indexOfUrl(String url) {
        for (int i = 0; i < subscriptions.size(); i++) {
            if (url.equalsIgnoreCase(subscriptions.get(i).getUrl())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String findRule(String url) {
        // A null initiator gives no page host, so the request is never third-party and domain
        // options that name a domain to include do not match.
        RuleResult result = shouldBlockUrl(url, null);
        return result == null || result.isAllowed() ? null : result.getFilter();
    }

    @Override
    public RuleResult shouldBlock(WebResourceRequest request, String initiator) {
        String url = request.getUrl().toString();
        // A main-frame request is DOCUMENT, which DEFAULT_TYPES leaves out, so only filters with a
        // document option apply to it.
        int type = FilterSet.DOCUMENT;
        if (!request.isForMainFrame()) {
            type = FilterSet.typeOfUrl(url);
            Map<String, String> headers = request.getRequestHeaders();
            String accept = headers == null ? null : headers.get("Accept");
            if (type == FilterSet.OTHER && accept != null) {
                if (accept.startsWith("text/css")) {
                    type = FilterSet.STYLESHEET;
                } else if (accept.startsWith("image/")) {
                    type = FilterSet.IMAGE;
                } else if (accept.startsWith("text/html")) {
                    type = FilterSet.SUBDOCUMENT;
                }
            }
        }
        return match(url, initiator, type);
    }

    @Override
    public RuleResult shouldBlockUrl(String url, String initiator) {
        return url == null ? null : match(url, initiator, FilterSet.typeOfUrl(url));
    }

    /**
     * A blocking filter decides the request unless an exception filter also matches it.
     */
    private RuleResult match(String url, String initiator, int type) {
        // Before the first load nothing is matched, and no load is started from here.
        if (!loaded) {
            return null;
        }
        // Local copies keep one request on one pair of sets even if customRulesChanged swaps them
        // meanwhile.
        FilterSet custom = customFilters;
        FilterSet lists = listFilters;
        FilterSet.Request request = new FilterSet.Request(url, initiator, type);
        String filter = custom.match(request, false);
        if (filter == null) {
            filter = lists.match(request, false);
        }
        if (filter == null) {
            return null;
        }
        // An exception from either set overrides a blocking filter from either set, e.g. a list's
        // "||ads.example^" with a custom "@@||ads.example^$image" allows an image request and
        // reports the exception's text.
        String exception = custom.match(request, true);
        if (exception == null) {
            exception = lists.match(request, true);
        }
        RuleResult result = exception != null ? new RuleResult(exception, true) : new RuleResult(filter, false);
        if (AdBlockSettings.debug) {
            Timber.d("%s %s: %s", result.isAllowed() ? "allowed" : "blocked", url, result.getFilter());
        }
        return result;
    }

    @Override
    public String getDisplayNoneCss(String url) {
        String host = FilterSet.hostOf(url);
        if (!loaded || !elementHidingEnabled || host == null) {
            return null;
        }
        FilterSet custom = customFilters;
        FilterSet lists = listFilters;
        // Keeps the order selectors were found in and drops duplicates across the two sets; a
        // hiding exception in either set removes a selector.
        Set<String> selectors = new LinkedHashSet<>();
        custom.collectSelectors(host, selectors);
        lists.collectSelectors(host, selectors);
        List<String> shown = new ArrayList<>();
        for (String selector : selectors) {
            if (!custom.isHidingExcepted(selector, host) && !lists.isHidingExcepted(selector, host)) {
                shown.add(selector);
            }
        }
        return shown.isEmpty() ? null : String.join(",", shown);
    }

    @Override
    public synchronized boolean setElementHidingEnabled(boolean enabled) {
        // Writes the volatile flag, so getDisplayNoneCss sees the change without the lock.
        boolean changed = elementHidingEnabled != enabled;
        elementHidingEnabled = enabled;
        return changed;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public String getName() {
        return "filters";
    }
}
