/*
 * The shared settings page, shown with the search settings title.
 */
package com.welrovan.smart.android.settings.ui;

import com.welrovan.smart.android.R;

public class SearchFragment extends BaseSettingFragment {
    @Override
    protected int getTitle() {
        return R.string.settings_search;
    }
}
