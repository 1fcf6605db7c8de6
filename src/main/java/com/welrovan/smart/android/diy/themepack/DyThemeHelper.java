/*
 * Reads a dynamic theme unpacked on disk, looking up every asset under one directory:
 * ThemeUtils.getAppDir for the given root, plus the theme name. XML goes through parseXml, which
 * returns a pull parser together with its open file stream. Images come from an images subfolder,
 * tried by extension, and fonts come from the theme folder itself. Lookups that find nothing or
 * throw return null, or Typeface.DEFAULT for fonts, so callers can fall back to defaults.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.Pair;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.Tool;
import com.welrovan.smart.androidx.utils.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DyThemeHelper extends BaseThemeHelper {
    protected final File baseFileDir;

    public DyThemeHelper(Context context, String theme, String root) {
        super(context, theme);
        File themeRoot = ThemeUtils.getAppDir(context, root);
        this.baseFileDir = new File(themeRoot, theme);
    }

    /**
     * Builds a rounded rectangle with a 1 dp border and 6 dp corners, filled with color[0] and
     * stroked with color[1]; at density 3 that is a 3 px border and an 18 px radius. A zero in
     * either slot, which also covers fully transparent black, yields null.
     */
    public Drawable drawableUserFolder(String name) {
        try {
            int borderWidth = Tool.dp2px(1, mContext);
            int cornerRadius = borderWidth * 6;
            int[] color = getUserFolderDrawable(name);
            if (color[0] == 0 || color[1] == 0) {
                return null;
            }
            // Create border and corner radius
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            float radius = cornerRadius;
            shape.setCornerRadii(
                    new float[] {radius, radius, radius, radius,
                            radius, radius, radius, radius});
            shape.setColor(color[0]);
            shape.setStroke(borderWidth, color[1]);
            return shape;
        } catch (Exception ignored) {
            Log.e("Error getDrawable", "Failed to get drawable " + name);
        }
        return null;
    }

    @Override
    public Pair<XmlPullParser, InputStream> parseDrawableXml(String name) {
        return parseXml( name);
    }


    @Override
    public Bitmap getWallpaper(String wallpaperName) {
        FileInputStream inputStream = null;
        try {
            File imgDir = new File(baseFileDir, "images");
            File image = new File(imgDir, wallpaperName + ".jpg");
            if (!image.exists()) {
                return null;
            }
            inputStream = new FileInputStream(image);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            Utilities.closeSilently(inputStream);
        }
        return null;
    }


    @Override
    public Pair<XmlPullParser, InputStream> parseXml(String theme) {
        try {
            File dynamicCurrentTheme = new File(baseFileDir, theme + ".xml");
            Log.e("DyThemeHelper", "parseXml parseXml " + dynamicCurrentTheme.getAbsolutePath() + " " + dynamicCurrentTheme.exists());
            FileInputStream inStream = new FileInputStream(dynamicCurrentTheme);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inStream, "UTF-8");
            return Pair.create(parser, inStream);
        } catch (IOException | XmlPullParserException e) {
            Log.e("DyThemeHelper", "Error parseXml Failed to get " + theme , e);
        }
        return null;
    }


    @Override
    Bitmap getBitmap(String name) {
        try {
            File image = getImageFile( name);
            if(image != null)
                return BitmapFactory.decodeFile(image.getAbsolutePath());
        } catch (Exception ignored) {
            Log.e("Error getBitmap", "Failed to get bitmap " + name);
        }
        return  null;

    }

    /**
     * Tries name.png, name.jpg, name.webp, then the bare name, and returns the first that exists;
     * for "app_x" with only app_x.webp present, the third try wins.
     */
    private File getImageFile( String name) {
        try {
            File imgDir = new File(baseFileDir, "images");
            File image = new File(imgDir, name + ".png");
            if (!image.exists()) {
                image = new File(imgDir, name + ".jpg");
            }
            if (!image.exists()) {
                image = new File(imgDir, name + ".webp");
            }
            if (!image.exists()) {
                image = new File(imgDir, name);
            }
            if (image.exists()) {
                return image;
            }
        } catch (Exception ignored) {
            Log.e("Error getBitmap", "Failed to get bitmap " + name);
        }
        return  null;
    }

    @Override
    public Drawable getAppIconDrawable(String name) {
        return getDrawable(name);
    }

    @Override
    public Bitmap getAppIconBitmap(String name) {
        return ListUtils.INSTANCE.drawableToBitmap(getDrawable(name));
    }

    /**
     * When no file exists for the name, two icons fall back to other file names: app_x to
     * app_twitter and app_whatsappbiz to app_whatsapp_biz. Any other miss returns null.
     */
    @Override
    public Drawable getDrawable(String name) {
        try {
            File image = getImageFile( name);
            if(image != null)
                return Drawable.createFromPath(image.getAbsolutePath());
            else if(name.equals("app_x")){
                image = getImageFile( "app_twitter");
                if(image != null)
                    return Drawable.createFromPath(image.getAbsolutePath());
            } else if (name.equals("app_whatsappbiz")) {
                image = getImageFile( "app_whatsapp_biz");
                if(image != null)
                    return Drawable.createFromPath(image.getAbsolutePath());
            }
            return null;
        } catch (Exception ignored) {
            Log.e("Error getDrawable", "Failed to get bitmap " + name);
        }
        return  null;

    }

    @Override
    public int getDrawableId(String name) {
        return 0;
    }

    @Override
    Typeface getTypeface(String fontname) {
        try {
            File font = new File(baseFileDir, fontname);
            if (!font.exists()) {
                font = new File(baseFileDir, fontname + ".ttf");
            }
            if (!font.exists()) {
                font = new File(baseFileDir, fontname + ".otf");
            }
            if (!font.exists()) {
                font = new File(baseFileDir, fontname + ".ttc");
            }
            if (font.exists()) {
                return Typeface.createFromFile(font.getAbsolutePath());
            }
        } catch (Exception ignored) {
            Log.e("Error getTypeface", "Failed to get typeface " + fontname);
        }
        return  Typeface.DEFAULT;
    }
}
