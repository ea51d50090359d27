package app.adblock.rule;

/**
 * One filter-list subscription: the list's URL, the file it is downloaded to, its title and rule
 * count, and whether it is used. A line of subscribed.txt holds one, tab-separated in the order
 * url, enabled, path, title, count.
 */
public class Rule {
    private String url;
    private String path;
    private String title;
    private int ruleCount;
    private boolean enabled = true;

    public Rule() {
    }

    /**
     * The rule gets no local file, title or count from the list's URL.
     */
    public Rule(String url) {
        this.url = url;
    }

    /**
     * Returns null for a blank line, a '!' comment or a line without a URL.
     */
    public static Rule parse(String line) {
        if (line == null || line.trim().isEmpty() || line.charAt(0) == '!') {
            return null;
        }
        String[] fields = line.split("\t", -1);
        String url = fields[0].trim();
        if (url.isEmpty()) {
            return null;
        }
        Rule rule = new Rule(url);
        if (fields.length > 1) {
            rule.enabled = !"0".equals(fields[1]);
        }
        if (fields.length > 2 && !fields[2].isEmpty()) {
            rule.path = fields[2];
        }
        if (fields.length > 3 && !fields[3].isEmpty()) {
            rule.title = fields[3];
        }
        if (fields.length > 4) {
            try {
                rule.ruleCount = Integer.parseInt(fields[4]);
            } catch (NumberFormatException ignored) {
            }
        }
        return rule;
    }

    public String toRuleString() {
        return url + "\t" + (enabled ? "1" : "0") + "\t" + (path == null ? "" : path) + "\t"
                + (title == null ? "" : title) + "\t" + ruleCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Tabs and line breaks become spaces, so the title keeps to its field of the line.
     */
    public void setTitle(String title) {
        this.title = title == null ? null : title.replaceAll("[\\t\\r\\n]", " ");
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
