/*
 * Shows one row per request code in PermissionUtils.PERMISSIONS, made of its label followed by
 * granted or missing, and asks for a missing permission when its row is tapped. Both result
 * handlers simply rebuild the rows, so a row's state changes once the user comes back from a
 * request.
 */
package com.welrovan.smart.android.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each permission that PermissionUtils.hasAllPermission checks, with its state; a tap asks for a
 * missing one.
 */
public class PermissionsCheckFragment extends BaseSettingFragment {
    private static final int[] REQUESTS = PermissionUtils.PERMISSIONS;
    /**
     * Must follow the order of PermissionUtils.PERMISSIONS, because a row's position indexes both
     * arrays.
     */
    private static final int[] LABELS = {R.string.permission_phone_state, R.string.permission_overlay,
            R.string.permission_notification_access, R.string.permission_write_settings};
    private ListView mList;

    @Override
    protected int getTitle() {
        return R.string.settings_permissions;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList = view.findViewById(R.id.setting_list);
        mList.setOnItemClickListener((parent, v, position, id) -> {
            // A tap on a row that is already granted does nothing.
            if (!PermissionUtils.isGranted(requireContext(), REQUESTS[position])) PermissionUtils.requestPermission(requireActivity(), REQUESTS[position]);
        });
        refresh();
    }

    private void refresh() {
        if (mList == null || getContext() == null) return;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < REQUESTS.length; i++) {
            // For example, the second row reads the overlay label, a colon, and then granted or
            // missing as canDraw reports.
            rows.add(getString(LABELS[i]) + ": " + getString(PermissionUtils.isGranted(requireContext(), REQUESTS[i]) ? R.string.permission_granted : R.string.permission_missing));
        }
        mList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Every request code triggers a refresh, whatever asked for it.
     */
    public void onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        refresh();
    }

    public void onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        refresh();
    }
}
