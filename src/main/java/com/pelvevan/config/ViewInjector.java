/*
 * Declares eight inject overloads, one per settings, ad-block and user-script fragment. Java
 * chooses the overload at compile time from the argument's declared type, so callers must pass the
 * concrete fragment type for the right injection to run.
 */
package com.pelvevan.config;

import com.pelvevan.adblock.AdblockListFragment;
import com.pelvevan.adblock.CustomFilterFragment;
import com.pelvevan.adblock.PageListFragment;
import com.pelvevan.settings.DomainListFragment;
import com.pelvevan.settings.DomainSettingsFragment;
import com.pelvevan.settings.OptionsFragment;
import com.pelvevan.settings.SyncFragment;
import com.pelvevan.userscript.ScriptListFragment;

/**
 * One method per fragment type, implemented by ViewInjectorComponent.
 */
public interface ViewInjector {
    void inject(SyncFragment syncFragment);

    void inject(AdblockListFragment fragment);

    void inject(CustomFilterFragment fragment);

    void inject(OptionsFragment fragment);

    void inject(ScriptListFragment fragment);

    void inject(DomainSettingsFragment fragment);

    void inject(DomainListFragment fragment);

    void inject(PageListFragment fragment);
}
