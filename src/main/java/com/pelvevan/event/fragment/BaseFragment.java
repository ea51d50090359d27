/*
 * Fragment base that, after the framework applies a configuration change, passes itself to
 * FragmentHelper.reattachFragmentIfEnabled.
 */
package com.pelvevan.event.fragment;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import com.pelvevan.file.FragmentHelper;

public class BaseFragment extends Fragment
{
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FragmentHelper.reattachFragmentIfEnabled(this);
    }
}
