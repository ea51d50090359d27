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
 * One method per fragment type, implemented by ViewInjectorComponent. The names do not say which
 * fragment each method fills, so go by the parameter type.
 */
public interface ViewInjector {
    void injectFirst(SyncFragment syncFragment);

    void injectSecond(AdblockListFragment fragment);

    void injectThird(CustomFilterFragment fragment);

    void injectFourth(OptionsFragment fragment);

    void injectRepository(ScriptListFragment fragment);

    void injectFifth(DomainSettingsFragment fragment);

    void injectSixth(DomainListFragment fragment);

    void injectSeventh(PageListFragment fragment);
}
