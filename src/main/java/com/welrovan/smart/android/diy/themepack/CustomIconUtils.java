/*
 * Static helpers that find theme packs, record the chosen one, fetch and unpack a theme archive,
 * and push wallpapers. Installed packs are found by querying activities for the APPLY_THEME
 * action. Names starting with "_" are checked as dynamic themes through BaseThemeHelper, and other
 * names through the activity query or LocalThemeManager. The chosen pack name and type live in
 * AppSettings, and getCurrentPack and usingValidPack read them back. downloadTheme writes a zip
 * into the cache, unpacks it under the app "theme" directory and returns the new theme name. The
 * wallpaper helpers fit a bitmap to the portrait screen, hand it to WallpaperManager and take the
 * lock notification color from it.
 */
package com.welrovan.smart.android.diy.themepack;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import androidx.palette.graphics.Palette;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.core.utils.LocalThemeManager;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.dytheme.repository.ThemesApi;
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

public class CustomIconUtils {
    /**
     * Only Android N and later can report a policy block, so the answer comes from
     * WallpaperManager there; earlier versions, or any exception from the query, yield true so
     * callers go ahead.
     */
    public static boolean isWallpaperAllowed(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                final WallpaperManager manager = WallpaperManager.getInstance(context);
                return manager.isSetWallpaperAllowed();
            }
            catch (final Exception ignored) {}
        }
        return true;
    }


    private static void loadAvailableIconPacks(Context context) {
        HashMap<String, IconPackInfo> packList = new HashMap<>();
        PackageManager pm = context.getPackageManager();



        Intent i = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME");
        List<ResolveInfo> supportedPackages = new ArrayList<>(pm.queryIntentActivities(i, PackageManager.GET_META_DATA));

        for (ResolveInfo r : supportedPackages) {
            String packageName = r.activityInfo.packageName;
            IconPackInfo info = new IconPackInfo(r, pm);

            try {
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                packList.put(packageName, info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TAG", "Unable to find package " + packageName, e);
            }
        }

    }


    /**
     * Lists installed theme packs as two parallel lists, package names first and labels second, so
     * index i of both refers to the same pack. Only activities with the APPLY_THEME action and the
     * DEFAULT category count.
     */
    public static Pair<List<String>, List<String>> iconPacks(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> supportedPackages = new ArrayList<>(pm.queryIntentActivities(new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").addCategory(Intent.CATEGORY_DEFAULT), PackageManager.GET_META_DATA));
        // Keyed by package, so a package exposing several matching activities appears once, with
        // the last activity returned winning.
        HashMap<String, IconPackInfo> packList = new HashMap<>();
        for (ResolveInfo r : supportedPackages) {
            String packageName = r.activityInfo.packageName;
            IconPackInfo info = new IconPackInfo(r, pm);

            try {
                // Confirms the package is still installed; a NameNotFoundException only logs and
                // leaves that package out.
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                packList.put(packageName, info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TAG", "Unable to find package " + packageName, e);
            }
        }
        List<IconPackInfo> iconPackInfos = new ArrayList<>(packList.values());
        List<String> packValues = new ArrayList<>();
        List<String> packLabels = new ArrayList<>();
        // Case-insensitive label order: labels "beta", "Alpha", "Gamma" sort to Alpha, beta,
        // Gamma, and the package list follows the same order.
        Collections.sort(iconPackInfos, (o1, o2) -> o1.label.toString().compareToIgnoreCase(o2.label.toString()));
        for (IconPackInfo iconPackInfo : iconPackInfos) {
            packValues.add(iconPackInfo.packageName);
            packLabels.add(iconPackInfo.label.toString());
        }
        return Pair.create(packValues, packLabels);
    }

    /**
     * Maps each package with an APPLY_THEME activity to that activity's label. Unlike iconPacks
     * there is no DEFAULT category filter and no installed check, and a later activity from the
     * same package overwrites the earlier label.
     */
    public static HashMap<String, CharSequence> getPackProviders(Context context) {
        PackageManager pm = context.getPackageManager();
        HashMap<String,CharSequence> packList = new HashMap<String,CharSequence >();
        Intent i = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME");
        List<ResolveInfo> availablePacks = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);
        for (ResolveInfo r : availablePacks) {
            packList.put(r.activityInfo.packageName, r.loadLabel(pm));
        }
        return packList;
    }

    /**
     * True only when the component's package is a theme known to LocalThemeManager; a null context
     * or component gives false.
     */
    public static boolean shouldChangeTheme(Context context, ComponentName componentName) {
        if (context == null || componentName == null)
            return false;
        String packageName = componentName.getPackageName();
        return isExternalPackageTheme(context,packageName);
    }
    /**
     * An empty package name short-circuits to false without asking LocalThemeManager.
     */
    private static boolean isExternalPackageTheme(Context context, String packageName) {
        if (!packageName.isEmpty()) {
            if (LocalThemeManager.isPackageCMMTheme(context, packageName))
                return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order: null or empty names give false and "system_theme" gives true.
     * For names starting with "_", the dynamic-theme check's result is returned directly, with no
     * LocalThemeManager fallback. Any other name is accepted when it has an APPLY_THEME activity,
     * and otherwise falls through to LocalThemeManager.
     */
    public static boolean isPackProvider(Context context, String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            if(packageName.equals("system_theme"))
                return true;
            else if (packageName.startsWith("_"))
                return BaseThemeHelper.hasDynamicTheme(context, packageName);

            else {
                // setPackage limits the query to this one package, so an empty result means that
                // package offers no matching activity.
                Intent i = new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").addCategory(Intent.CATEGORY_DEFAULT).setPackage(packageName);
                List<ResolveInfo> availablePacks = context.getPackageManager().queryIntentActivities(i, PackageManager.GET_META_DATA);
                // Returns on the first element, so the loop only tests whether the list is
                // non-empty.
                for (ResolveInfo r : availablePacks) {
                    return true;
                }
            }

            if (LocalThemeManager.isPackageCMMTheme(context, packageName))
                return true;
        }
        return false;
    }

    public static String getCurrentPack(Context context) {
        return AppSettings.get(context).getIconPack();
    }

    /**
     * Stores the pack name together with its type in AppSettings; usingValidPack later compares
     * that type with "dy_theme".
     */
    public static void setCurrentPack(Context context, String packageName, String type) {
        if ("com.welrovan.smart.android".equals(packageName)) {
            packageName = "com.welrovan.smart.android";
        }

        AppSettings sp = AppSettings.get(context);
        sp.setIconPack(packageName, type);
    }

    /**
     * For the "dy_theme" type the pack counts when BaseThemeHelper finds its dynamic theme. In
     * every other case, including a dy_theme whose files are missing, the answer falls back to
     * LocalThemeManager.
     */
    public static boolean usingValidPack(Context context) {
        String currentPack = getCurrentPack(context);

        AppSettings sp = AppSettings.get(context);
        String packType = sp.getIconPackType();
        if(packType.equals("dy_theme"))
        {
            if(BaseThemeHelper.hasDynamicTheme(context,currentPack)){
                return true;
            }
        }
        return LocalThemeManager.isPackageCMMTheme(context, currentPack);
    }

    /**
     * Snapshot of one resolved pack activity; icon and label are loaded from PackageManager once,
     * at construction.
     */
    private static class IconPackInfo {
        String packageName;
        CharSequence label;
        Drawable icon;

        IconPackInfo(ResolveInfo r, PackageManager pm) {
            packageName = r.activityInfo.packageName;
            icon = r.loadIcon(pm);
            label = r.loadLabel(pm);
        }
    }


    /**
     * Downloads one fixed theme archive and unpacks it. It returns "_SnowOwlTheme" on success or
     * the app's own package name on any failure, so the caller always gets a name. The leading
     * underscore is what isPackProvider uses to route a name to the dynamic-theme check.
     */
    public static String downloadTheme(Context context){
        File cacheDir = context.getCacheDir();
        cacheDir.mkdirs(); // create directory if it doesn't exist

        // The same cache file is reused on every call; the FileOutputStream in downloadFile
        // truncates it before writing.
        File zipFile = new File(cacheDir, "temp.zip");
        String url = ThemesApi.serverUrl("https://themes.example/uploads/themes/zip/2024/05/04/1714811025806-_SnowOwlTheme.zip");

        // downloadFile does blocking network I/O and the sleep below blocks for three more
        // seconds, so this method has to be called off the main thread.
        boolean downloadSuccess = downloadFile(url, zipFile.getAbsolutePath());
        if (downloadSuccess) {
            // Verify file existence
            if (zipFile.exists()) {
                // Files land in the app theme directory under _SnowOwlTheme, the layout
                // DyThemeHelper reads when built with root "theme" and this theme name.
                File target = ThemeUtils.getAppDir(context, "theme");
                String themeName = "_SnowOwlTheme";
                target = new File(target, themeName);
                target.mkdirs();

                // A failed extraction falls back to the default theme, as a failed download does.
                if (!extractZip(zipFile.getAbsolutePath(), target.getAbsolutePath())) {
                    Log.e("Error","Downloaded zip could not be extracted");
                    return context.getPackageName();
                }
                // An interrupt only cuts the wait short; the theme name is still returned.
                try {
                    // Sleep for 3 seconds
                    Thread.sleep(3000);
                    Log.e("Success", "File downloaded and zip exists - Waiting");
                } catch (InterruptedException e) {
                }
                return themeName;
            } else {
                Log.e("Error","File downloaded but zip not exists");
                return context.getPackageName();
            }
        } else {
            Log.e("Error","Error in downloading file");
            return context.getPackageName();
        }
    }

    /**
     * Streams the body of a GET response into targetFileName in 4 KB chunks. Only HTTP 200 counts
     * as success; any other status code or any IOException returns false.
     */
    private static boolean downloadFile(String url, String targetFileName) {
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            try {
                // Check for successful response code (200)
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("TAG", "Server returned HTTP " + urlConnection.getResponseCode()
                            + " " + urlConnection.getResponseMessage());
                    return false;
                }

                File outputFile = new File(targetFileName);
                // try-with-resources closes both streams before true is returned, so the file is
                // complete on disk when downloadTheme checks it.
                try (InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                     FileOutputStream output = new FileOutputStream(outputFile)) {

                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                }
                return true;
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            Log.e("TAG", "Download error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Unpacks each zip entry under extractionDir, creating folders as needed. Returns false on the
     * first IOException, and any files already written stay in place.
     */
    private static boolean extractZip(String zipFilePath, String extractionDir) {
        try {
            InputStream inputStream = new FileInputStream(zipFilePath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);

            ZipEntry zipEntry;
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File targetFile = new File(extractionDir, zipEntry.getName());
                // Skip entries that would land outside the extraction directory
                if (!targetFile.getCanonicalPath().startsWith(new File(extractionDir).getCanonicalPath() + File.separator)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                File parentDir = targetFile.getParentFile();

                // Parent folders are made per file because an archive may list a file before its
                // folder entry, or without one.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs(); // create parent directories if needed
                }

                if (!zipEntry.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);

                    // Each read stops at the end of the current entry, so this loop copies exactly
                    // one file.
                    while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    bos.close();
                    fos.close();
                } else {
                    targetFile.mkdirs(); // create directory for folder entries
                }

                zipInputStream.closeEntry();
            }

            zipInputStream.close();
            bufferedInputStream.close();
            inputStream.close();
            return true;
        } catch (IOException e) {
            Log.e("TAG", "Extraction error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Flushes the icon cache first so icons are rebuilt from the newly selected theme. It then
     * reloads ThemeFactory, runs oncomplete from the reload callback and logs the time from the
     * call to completion.
     */
    public static void applyIconPack(Context context, Runnable oncomplete) {

        long time = System.currentTimeMillis();
        LauncherAppState.getInstance(context).getIconCache().flush();
        ThemeFactory.get(context).reload(() -> {
            long time2 = System.currentTimeMillis();
            Log.d("TAG", "taking time to load themes=>" + (time2 - time) + "ms");
            oncomplete.run();
        });
    }

    /**
     * Returns the first attribute present in the order img, img0, img1, img2, img3, or null when
     * none is set; for <item img1="a" img3="b"/> the result is "a".
     */
    static String getImg(XmlPullParser parser) {

        String src = parser.getAttributeValue(null, "img");
        if (src == null)
            src = parser.getAttributeValue(null, "img0");
        if (src == null)
            src = parser.getAttributeValue(null, "img1");
        if (src == null)
            src = parser.getAttributeValue(null, "img2");
        if (src == null)
            src = parser.getAttributeValue(null, "img3");
        return src;

    }

    /**
     * Collects every image attribute present, in the same order getImg checks them. The same
     * example gives ["a", "b"], and an element with none gives an empty list.
     */
    static List<String> getBaseImg(XmlPullParser parser) {
        List<String> result = new ArrayList<>();
        String img = parser.getAttributeValue(null, "img");
        if (img != null)
            result.add(img);
        img = parser.getAttributeValue(null, "img0");
        if (img != null)
            result.add(img);
        img = parser.getAttributeValue(null, "img1");
        if (img != null)
            result.add(img);
        img = parser.getAttributeValue(null, "img2");
        if (img != null)
            result.add(img);
        img = parser.getAttributeValue(null, "img3");
        if (img != null)
            result.add(img);
        return result;

    }

    public static void setCurrentThemeWallpaper(Activity activity, Bitmap imageBitmap, Runnable runnable) {
        ApplyWallpaper.INSTANCE.setWallpaperBitmap(activity, imageBitmap, runnable);
    }

    /**
     * Fits the bitmap to the screen's portrait size, sets it as the system wallpaper, records it
     * with ImageUtils and recolors the lock notification background from it. Any exception is
     * logged and swallowed.
     */
    public static void setWallpaperContext(Context context, Bitmap imageBitmap) {
        try {

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            // In landscape, width and height are swapped so the wallpaper is cut for portrait.
            if (width > height) {
                width = metrics.heightPixels;
                height = metrics.widthPixels;
            }
            // A null bitmap returns before the blur flag is raised, so nothing changes.
            if (imageBitmap == null) return;
            ImageUtils.isWallpaperBlurInProgress = true;

            // extractThumbnail scales and center-crops to the target aspect. A 2000x2000 image on
            // a 1080x2400 screen keeps a centred strip about 900 wide and ends up 1080x2400.
            Bitmap bitmap = ThumbnailUtils.extractThumbnail(imageBitmap, width, height);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());

            wallpaperManager.setBitmap(bitmap);
            wallpaperManager.suggestDesiredDimensions(width, height);
            ImageUtils.setWallpaperId(context, bitmap);
            setLockColor(bitmap);

        } catch (Exception e) {
            Log.e("TAG", "Cannot set image as wallpaper", e);
        }
    }

    /**
     * Below Lollipop the lock color is left unchanged. Otherwise the palette's dominant color
     * becomes the notification background, with INotificationController.backgroundColor as the
     * fallback when the palette finds no dominant swatch.
     */
    public static void setLockColor(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Palette palette = Palette.from(bitmap).generate();
        int color = palette.getDominantColor(INotificationController.backgroundColor);
        LockSetting.get().setNotificationBackgroundColor(color);
    }


    /**
     * Applies the current theme's wallpaper image. A finishing or destroyed activity, or a theme
     * without that image, returns early without running the runnable, and any exception is printed
     * rather than thrown.
     */
    public static void setCurrentWallpaper(Activity activity, Runnable runnable) {

        try {
            if(activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            ThemePack themePack = ThemeFactory.get(activity.getApplicationContext()).getTheme();
            Bitmap bitmap = themePack.getThemeHelper().getWallpaper(themePack.wallpaperName);
            if (bitmap == null)
                return;
           setCurrentThemeWallpaper(activity, bitmap, runnable);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void extractColorsFromBitmap(Bitmap bitmap) {
    }
}
