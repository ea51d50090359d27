package app.adblock.rule;

/**
 * The filter that decided a request: a blocking filter, or an '@@' exception that lets it through.
 */
public class RuleResult {
    private final String filter;
    private final boolean allowed;

    public RuleResult(String filter, boolean allowed) {
        this.filter = filter;
        this.allowed = allowed;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
