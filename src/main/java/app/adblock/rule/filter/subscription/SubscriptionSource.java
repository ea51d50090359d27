/*
 * Keeps the subscription list as Rule objects in one text file and hands out paths for downloaded
 * lists in the same folder. read passes each line through Rule.parse, and write turns each Rule
 * back with toRuleString; both go through RulesSource, so the two methods must stay in step on the
 * line format.
 */
package app.adblock.rule.filter.subscription;

import app.adblock.rule.Rule;
import app.adblock.rule.filter.source.RulesSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * subscribed.txt: one subscription a line, as Rule.toRuleString writes it.
 */
public class SubscriptionSource {
    private final String path;

    public SubscriptionSource(String path) {
        this.path = path;
    }

    public List<Rule> read() {
        List<Rule> rules = new ArrayList<>();
        for (String line : new RulesSource(path).read()) {
            Rule rule = Rule.parse(line);
            // Lines that Rule.parse rejects are skipped, so a list read here and written back no
            // longer holds them.
            if (rule != null) {
                rules.add(rule);
            }
        }
        return rules;
    }

    public void write(List<Rule> rules) {
        List<String> lines = new ArrayList<>();
        for (Rule rule : rules) {
            lines.add(rule.toRuleString());
        }
        new RulesSource(path).write(lines);
    }

    /**
     * Returns a new file path for a downloaded list, beside subscribed.txt.
     */
    public String newListPath() {
        // The random UUID name keeps each new list from overwriting another list in that folder.
        return new File(new File(path).getParentFile(), UUID.randomUUID() + ".txt").getPath();
    }
}
