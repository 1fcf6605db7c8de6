/*
 * Parses a theme's XML once, on the first lookup, into a flat string map that the attribute,
 * colour, bool and folder getters all share. Subclasses supply the XML and the theme's images,
 * icons and fonts; this class only turns stored strings into colours and booleans. Root attributes
 * are stored under their own names, folder colours as "folder_fill:" or "folder_border:" plus the
 * name, and every other named element as its tag, a colon and its name.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A theme's resources by name. Its values come from the theme's "theme" XML: attributes of the
 * root element (wallpaper, font ...) and its color, bool and folder elements.
 */
public abstract class BaseThemeHelper {
    protected final Context mContext;
    protected final String mTheme;
    /**
     * Null until the first lookup; once values() has built it, it is never rebuilt.
     */
    private Map<String, String> values;

    BaseThemeHelper(Context context, String theme) {
        mContext = context;
        mTheme = theme;
    }

    /**
     * A dynamic theme is a folder of that name under the app's theme directory.
     */
    public static boolean hasDynamicTheme(Context context, String name) {
        // An empty name would make the File the theme directory itself, which is a directory and
        // would pass, so null and empty names are refused first. getAppDir creates the theme
        // directory if it is missing.
        return name != null && !name.isEmpty() && new File(ThemeUtils.getAppDir(context, "theme"), name).isDirectory();
    }

    /**
     * synchronized so that two threads never parse the XML twice or read a half-filled map. The
     * map is stored before parsing, so a missing or failing XML leaves whatever was read, and
     * parsing is not retried.
     */
    private synchronized Map<String, String> values() {
        if (values != null) return values;
        values = new HashMap<>();
        Pair<XmlPullParser, InputStream> xml = parseXml("theme");
        if (xml == null) return values;
        try {
            XmlPullParser parser = xml.first;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                // Depth 1 is the root element, and every one of its attributes becomes a key as it
                // is; font="a.ttf" gives the key font.
                if (parser.getDepth() == 1) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                } else if (name != null && tag.equals("folder")) {
                    // A missing fill or border attribute stores null, which parseColor later turns
                    // into 0.
                    values.put("folder_fill:" + name, parser.getAttributeValue(null, "fill"));
                    values.put("folder_border:" + name, parser.getAttributeValue(null, "border"));
                } else if (name != null) {
                    // <color name="text" value="#ffffff"/> gives the key color:text with the value
                    // #ffffff. Elements without a name are skipped.
                    values.put(tag + ":" + name, parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            // A parse error is logged, and the entries read before it are kept.
            Log.e("BaseThemeHelper", "Error reading theme " + mTheme, e);
        } finally {
            // The stream is closed whether parsing ends normally or fails.
            Utilities.closeSilently(xml.second);
        }
        return values;
    }

    public String getAttribute(String name) {
        return values().get(name);
    }

    public int getColor(String name, int defaultColor) {
        // getColor("text", d) reads the key color:text. A missing or unparsable value gives d.
        return parseColor(values().get("color:" + name), defaultColor);
    }

    public boolean getBool(String name, boolean defaultValue) {
        String value = values().get("bool:" + name);
        // Boolean.parseBoolean is true only for "true" in any case, so a given value such as "yes"
        // gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * {fill, border}; 0 for a colour the theme does not give.
     */
    public int[] getUserFolderDrawable(String name) {
        return new int[]{parseColor(values().get("folder_fill:" + name), 0),
                parseColor(values().get("folder_border:" + name), 0)};
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB and some colour names. For anything else it
     * throws IllegalArgumentException, which becomes the default here.
     */
    private static int parseColor(String value, int defaultColor) {
        try {
            return value == null ? defaultColor : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public abstract Pair<XmlPullParser, InputStream> parseDrawableXml(String name);

    public abstract Bitmap getWallpaper(String wallpaperName);

    /**
     * Returns the parser together with the stream it reads, which values() closes. A null result
     * is taken to mean the theme has no such XML.
     */
    public abstract Pair<XmlPullParser, InputStream> parseXml(String theme);

    abstract Bitmap getBitmap(String name);

    public abstract Drawable getAppIconDrawable(String name);

    public abstract Bitmap getAppIconBitmap(String name);

    public abstract Drawable getDrawable(String name);

    public abstract int getDrawableId(String name);

    abstract Typeface getTypeface(String fontname);
}
