/*
 * Exercises the theme pack helpers against real files and a local HTTP server. A theme folder
 * written like a downloaded one is selected and applied, and the lock colour, the wallpaper and
 * the notification colour taken from it are checked. Packs are recognised by folder, by installed
 * app or by name, and downloadTheme either unpacks a served zip or falls back on an error.
 * AppTestCase resets the singletons before each test, and the server and its system property are
 * removed after each.
 */
package com.welrovan.smart.android.diy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;
import com.welrovan.smart.android.AppTestCase;
import com.welrovan.smart.android.WallpaperShadow;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ThemeEngineTest extends AppTestCase {
    /**
     * The colour is what the lock theme must report after applying, and the wallpaper attribute
     * matches the images/wallpaper.jpg that writeTheme saves.
     */
    private static final String XML = "<theme wallpaper=\"wallpaper\"><color name=\"clock_date\" value=\"#FF00FF00\"/></theme>";
    private HttpServer server;

    @After
    public void stopServer() {
        // The property points the code at the local server; clearing it keeps later tests off a
        // stopped port. server is null in tests that never called serve.
        System.clearProperty("themes.server");
        if (server != null) server.stop(0);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Writes theme.xml beside an images folder holding a solid red 60x120 wallpaper.jpg, under the
     * app's theme directory.
     */
    private void writeTheme(String name) throws Exception {
        File dir = new File(ThemeUtils.getAppDir(app, "theme"), name + "/images");
        dir.mkdirs();
        ThemeUtils.get().writeToFile(new File(dir.getParentFile(), "theme.xml"), XML);
        try (OutputStream out = new FileOutputStream(new File(dir, "wallpaper.jpg"))) {
            solid(60, 120, Color.RED).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static Bitmap wallpaper() {
        return WallpaperShadow.wallpaper;
    }

    /**
     * Ranges, because JPEG compression can move pure red by a few levels.
     */
    private static void assertRed(int color) {
        assertTrue(Integer.toHexString(color), Color.red(color) > 240 && Color.green(color) < 16 && Color.blue(color) < 16);
    }

    @Test
    public void aDownloadedThemeChosenAndAppliedChangesTheLockAndTheWallpaper() throws Exception {
        writeTheme("_Ocean");
        CustomIconUtils.setCurrentPack(app, "_Ocean", "dy_theme");
        boolean[] done = {false};
        // The callback must run before applyIconPack returns, since done[0] is checked without
        // idling.
        CustomIconUtils.applyIconPack(app, () -> done[0] = true);
        assertTrue(done[0]);
        // 0xFF00FF00 is the clock_date colour from XML, read back through the lock theme; 0 is the
        // fallback when it is missing.
        assertEquals(0xFF00FF00, ThemeHelper.get(app).getLock().getColor("clock_date", 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This callback sets done[0] back to false, so the assertFalse after idle() shows it ran
        // once the wallpaper work finished.
        CustomIconUtils.setCurrentWallpaper(activity, () -> done[0] = false);
        idle();
        assertFalse(done[0]);
        assertRed(wallpaper().getPixel(10, 10));
        // The notification background also takes the wallpaper's red.
        assertRed(LockSetting.get().getNotificationBackgroundColor(0));

        // The reset writes the blur file in the background, hence idle() before the check.
        ThemeHelper.resetToDefault(app);
        idle();
        assertTrue(ImageUtils.getBlurFile(app).exists());
    }

    @Test
    public void aLandscapeScreenStillGetsAPortraitWallpaper() {
        // 640dp wide by 360dp high makes the screen landscape; the 300x300 source has no
        // orientation of its own, so a portrait result can only come from the wallpaper code.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        CustomIconUtils.setWallpaperContext(app, solid(300, 300, Color.BLUE));
        Bitmap wallpaper = wallpaper();
        assertTrue(wallpaper.getHeight() > wallpaper.getWidth());
    }

    /**
     * Installs a bare package; with applyActivity it also answers the APPLY_THEME intent for that
     * package, and only then does an arbitrary package name count as a pack.
     */
    private void installThemeApp(String packageName, boolean applyActivity) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (!applyActivity) return;
        ResolveInfo apply = new ResolveInfo();
        apply.activityInfo = new ActivityInfo();
        apply.activityInfo.packageName = packageName;
        apply.activityInfo.name = packageName + ".Apply";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(packageName), apply);
    }

    @Test
    public void packsAreRecognisedByTheirKindOfName() throws Exception {
        assertTrue(CustomIconUtils.isPackProvider(app, "system_theme"));
        assertFalse(CustomIconUtils.isPackProvider(app, "_Ocean"));
        writeTheme("_Ocean");
        assertTrue(CustomIconUtils.isPackProvider(app, "_Ocean"));
        // Another package counts only once installed with an apply activity, while the
        // theme-prefixed sky package counts when merely installed.
        assertFalse(CustomIconUtils.isPackProvider(app, "org.other.pack"));
        installThemeApp("org.other.pack", true);
        assertTrue(CustomIconUtils.isPackProvider(app, "org.other.pack"));
        installThemeApp("com.welrovan.smart.theme.sky", false);
        assertTrue(CustomIconUtils.isPackProvider(app, "com.welrovan.smart.theme.sky"));
        assertFalse(CustomIconUtils.isPackProvider(app, ""));
    }

    @Test
    public void aPackIsValidWhileItsThemeIsThere() throws Exception {
        CustomIconUtils.setCurrentPack(app, "_Ocean", "dy_theme");
        assertFalse(CustomIconUtils.usingValidPack(app));
        writeTheme("_Ocean");
        assertTrue(CustomIconUtils.usingValidPack(app));
        CustomIconUtils.setCurrentPack(app, "com.welrovan.smart.theme.sky", "dy_theme");
        assertFalse(CustomIconUtils.usingValidPack(app));
        installThemeApp("com.welrovan.smart.theme.sky", false);
        assertTrue(CustomIconUtils.usingValidPack(app)); // a theme app, whatever the type says
        // A folder theme stored with the package type is not valid, and ThemeFactory then holds no
        // theme.
        CustomIconUtils.setCurrentPack(app, "_Ocean", "package");
        assertFalse(CustomIconUtils.usingValidPack(app));
        assertNull(ThemeFactory.get(app).getTheme());
    }

    /**
     * Starts a server on a free loopback port (port 0) that answers every path with the given
     * status and body; an empty body is sent with length -1, which HttpExchange takes as no body.
     */
    private void serve(int status, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("themes.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void downloadThemeUnpacksTheThemeOrAnswersThePackageName() throws Exception {
        serve(404, new byte[0]);
        // A 404 makes downloadTheme return the app's own package name instead of a theme name.
        assertEquals(app.getPackageName(), CustomIconUtils.downloadTheme(app));
        // Stopped here because serve() replaces the field and only the last server is stopped in
        // @After.
        server.stop(0);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("theme.xml"));
            out.write(XML.getBytes(StandardCharsets.UTF_8));
        }
        serve(200, zip.toByteArray());
        // The zip holds only theme.xml; downloadTheme answers with the folder name _SnowOwlTheme,
        // and that folder then counts as a pack.
        assertEquals("_SnowOwlTheme", CustomIconUtils.downloadTheme(app));
        assertTrue(CustomIconUtils.isPackProvider(app, "_SnowOwlTheme"));
    }
}
