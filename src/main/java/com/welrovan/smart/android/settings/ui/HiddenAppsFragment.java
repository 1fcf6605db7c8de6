/*
 * Lists each launchable app once, by label, in a multiple-choice list whose checks mirror the
 * hidden set in AppSettings. reload fills the package list and the adapter together, so a row
 * position indexes both of them. A tap writes that row's new checked state straight back to
 * AppSettings.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The launchable apps, each checked while it is hidden from the app drawer; a tap changes it.
 */
public class HiddenAppsFragment extends BaseSettingFragment {
    private ListView mList;
    /**
     * Package names in the same order as the list rows.
     */
    private final List<String> mPackages = new ArrayList<>();

    public static HiddenAppsFragment getInstance() {
        return new HiddenAppsFragment();
    }

    @Override
    protected int getTitle() {
        return R.string.settings_hidden_apps;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.setting_list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In multiple-choice mode the ListView flips the row's check before it calls this
        // listener, so isItemChecked already gives the new state.
        mList.setOnItemClickListener((parent, v, position, id) ->
                AppSettings.get(requireContext()).setAppHidden(mPackages.get(position), mList.isItemChecked(position)));
        reload();
    }

    public void reload() {
        // Does nothing before the view exists or once the fragment is detached.
        if (mList == null || getContext() == null) return;
        PackageManager pm = requireContext().getPackageManager();
        List<String> labels = new ArrayList<>();
        mPackages.clear();
        for (ResolveInfo app : Utilities.getLaunchableApps(requireContext())) {
            // Several launchable entries can share one package; only the first one adds a row,
            // which keeps rows and mPackages aligned.
            if (mPackages.contains(app.activityInfo.packageName)) continue;
            mPackages.add(app.activityInfo.packageName);
            labels.add(String.valueOf(app.loadLabel(pm)));
        }
        mList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // The checks are applied after setAdapter, because setting an adapter clears the list's
        // choices.
        Set<String> hidden = AppSettings.get(requireContext()).getHiddenApps();
        for (int i = 0; i < mPackages.size(); i++) {
            mList.setItemChecked(i, hidden.contains(mPackages.get(i)));
        }
    }
}
