/*
 * Keeps the launcher's own preferences in one private preferences file, named through the base
 * class, behind a single instance for the whole process. The icon pack name and type, the recovery
 * passcode and the recovery pattern are stored as plain strings. The hidden apps are one
 * comma-joined string that is split into a set on each read and rewritten whole on each change.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;

import java.util.HashSet;
import java.util.Set;

/**
 * Launcher preferences: the icon pack and its type, the recovery passcode and pattern that guard
 * the hidden apps, and the hidden apps themselves.
 */
public class AppSettings extends AppSettingsBase {
    /**
     * Created by the first get call; later calls return it whatever context they pass.
     */
    private static AppSettings _instance = null;

    public static AppSettings get() {
        // Takes its context from LauncherAppState's instance, for callers that hold no context of
        // their own.
        return get(LauncherAppState.getInstance().getContext());
    }

    public static AppSettings get(Context context) {
        if (_instance == null) {
            _instance = new AppSettings(context);
        }
        return _instance;
    }

    private AppSettings(Context context) {
        super(context, "_pref_launcher");
    }

    public String getIconPack() {
        // With no pack chosen, the launcher's own package name is returned.
        return getString("_pref_icon_pack", _context.getPackageName());
    }

    public String getIconPackType() {
        return getString("_pref_icon_pack_type", "");
    }

    public void setIconPack(String packageName, String type) {
        setString("_pref_icon_pack", packageName);
        setString("_pref_icon_pack_type", type);
    }

    public String getRecoveryPasscode() {
        return getString("_pref_recovery_passcode", "");
    }

    public void setRecoveryPasscode(String passcode) {
        setString("_pref_recovery_passcode", passcode);
    }

    public String getRecoveryPattern() {
        return getString("_pref_recovery_pattern", "");
    }

    public void setRecoveryPattern(String pattern) {
        setString("_pref_recovery_pattern", pattern);
    }

    public Set<String> getHiddenApps() {
        Set<String> hidden = new HashSet<>();
        // Splitting the empty default gives one empty string, which is skipped, so nothing stored
        // gives an empty set; a stored "a,b" gives {a, b}.
        for (String packageName : getString("_pref_hidden_apps", "").split(",")) {
            if (!packageName.isEmpty()) hidden.add(packageName);
        }
        return hidden;
    }

    public void setAppHidden(String packageName, boolean hidden) {
        Set<String> apps = getHiddenApps();
        if (hidden) apps.add(packageName);
        else apps.remove(packageName);
        // The HashSet decides the stored order, so hiding c after "a,b" stores the three names in
        // any order. Adding a name that is already hidden, or removing one that is absent,
        // rewrites the same set.
        setString("_pref_hidden_apps", String.join(",", apps));
    }
}
