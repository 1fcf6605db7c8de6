package com.welrovan.smart.android.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welrovan.smart.android.R;

/**
 * A settings screen: it sets its title, and its page covers the screens beneath it.
 */
public class BaseSettingFragment extends Fragment {

    /**
     * Subclasses override this with their own screen's title.
     */
    protected int getTitle() {
        return R.string.title_cmm_setting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_page, container, false);
    }

    @Override
    public void onResume() {
        // Set in onResume rather than at creation, so coming back from a screen above restores
        // this screen's title.
        super.onResume();
        if (getActivity() != null) getActivity().setTitle(getTitle());
    }
}
