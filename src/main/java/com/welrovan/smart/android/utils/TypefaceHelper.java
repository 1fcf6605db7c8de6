/*
 * Loads typefaces from assets and keeps each in one static map keyed by asset path, so later calls
 * get the same instance.
 */
package com.welrovan.smart.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Asset typefaces, each loaded once; null when the asset cannot be read.
 */
public class TypefaceHelper {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Checks containsKey rather than testing for null, because a failed load is cached as null;
     * that way a bad path is never read twice.
     */
    public static synchronized Typeface get(Context context, String assetPath) {
        if (!cache.containsKey(assetPath)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception ignored) {
            }
            cache.put(assetPath, typeface);
        }
        return cache.get(assetPath);
    }
}
