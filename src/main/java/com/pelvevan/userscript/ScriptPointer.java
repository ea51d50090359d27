/*
 * Holds one script's id and its include patterns, parsed from comma-separated text. Null or empty
 * text gives an empty array, so ScriptPointerManager can loop over getInclude without a null
 * check.
 */
package com.pelvevan.userscript;

import app.ui.util2.StringUtils;

import java.util.Arrays;

public class ScriptPointer {
    private int id;
    private String[] include;

    public ScriptPointer(int id, String includes) {
        this.id = id;
        setIncludeFromText(includes);
    }

    public int getId() {
        return id;
    }

    public String[] getInclude() {
        return include;
    }

    public void setInclude(String[] include) {
        this.include = include;
    }

    public void setIncludeFromText(String includes) {
        if (includes == null || includes.isEmpty()) {
            setInclude(new String[0]);
        } else {
            setInclude(StringUtils.split(includes, ',').toArray(new String[0]));
        }
    }

    @Override
    public String toString() {
        return "ScriptPointer{" +
                "id=" + id +
                ", include=" + Arrays.toString(include) +
                '}';
    }
}
