/*
 * Reads the app's screen-off settings from the default shared preferences into plain fields, all
 * at construction, so each instance is a snapshot that later edits do not change. The two checks
 * sort the flags into controls (immediate, volume, notification) and activations (proximity,
 * filter). The settings screen uses these checks to decide whether the service may start, and the
 * service reads the fields directly.
 */
package com.lordevik.screenoff;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceLoader {
    boolean useImmediate;
    boolean useVolume;
    boolean reverseVolume;
    boolean useNotification;

    boolean useProximity;
    boolean useFilter;

    int filterOpacity;

    public PreferenceLoader(Context context) {
        // Each default comes from a string resource; Boolean.parseBoolean returns true only for
        // "true" in any letter case, so any other text gives false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.useImmediate = preferences.getBoolean(context.getString(R.string.pref_key_immediate),
                Boolean.parseBoolean(context.getString(R.string.pref_defaultValue_immediate)));

        this.useVolume = preferences.getBoolean(context.getString(R.string.pref_key_volume),
                Boolean.parseBoolean(context.getString(R.string.pref_defaultValue_volume)));

        this.reverseVolume = preferences.getBoolean(context.getString(R.string.pref_key_volume_reverse),
                Boolean.parseBoolean(context.getString(R.string.pref_defaultValue_volume_reverse)));

        this.useNotification = preferences.getBoolean(context.getString(R.string.pref_key_notification),
                Boolean.parseBoolean(context.getString(R.string.pref_defaultValue_notification)));

        this.useProximity = preferences.getBoolean(context.getString(R.string.pref_key_proximity),
                Boolean.parseBoolean(context.getString(R.string.pref_defaultValue_proximity)));

        this.useFilter = preferences.getBoolean(context.getString(R.string.pref_key_filter),
                Boolean.parseBoolean(context.getString(R.string.pref_defaultValue_filter)));
        // Read as an int, so getInt throws if a value of another type is stored under this key; a
        // non-numeric default string makes Integer.parseInt throw.
        this.filterOpacity = preferences.getInt(
                context.getString(R.string.pref_key_filter_opacity),
                Integer.parseInt(context.getString(R.string.pref_defaultValue_filter_opacity)));
    }

    /**
     * reverseVolume is not counted, so with only that flag set this returns false.
     */
    public boolean hasAtLeastOneControl() {
        return this.useImmediate || this.useVolume || this.useNotification;
    }

    public boolean hasAtLeastOneActivation() {
        return this.useProximity || this.useFilter;
    }
}
