package com.welrovan.smart.android.settings.ui;

import com.welrovan.smart.android.R;

/**
 * Settings page for icon size; only its title differs from the base.
 */
public class IconSizeFragment extends BaseSettingFragment {
    @Override
    protected int getTitle() {
        return R.string.settings_icon_size;
    }
}
