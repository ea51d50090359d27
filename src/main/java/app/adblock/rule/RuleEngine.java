/*
 * Contract for an engine that reports its name and whether its rules have loaded.
 */
package app.adblock.rule;

public interface RuleEngine {
    boolean isLoaded();

    String getName();
}
