package com.pelvevan.task;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * Runs HomePageUtils.writeFile with the captured context, key and value, and returns the key as the
 * call result.
 */
public final class ContextKeyTask implements Callable {
    public final Context context;
    public final String key;
    public final String value;

    public ContextKeyTask(final Context context, final String key, final String value) {
        this.context = context;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object call() {
        HomePageUtils.writeFile(this.context, key, value);
        return key;
    }
}
