/*
 * Checks the wallpaper picker end to end. A theme folder with one image is written, and the
 * launcher's intent opens the picker, which lists that image beside the bundled wallpapers.
 * Selecting tiles loads them into the crop view, and the set button hands a red bitmap to
 * WallpaperShadow and closes the picker.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.DyThemeWallpaperListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class WallpaperPickerTest extends AppTestCase {

    @Test
    public void themeWallpapersAreListedPreviewedAndApplied() throws Exception {
        // theme.xml names the wallpaper sea, and the image is saved as images/sea.jpg beside it.
        File images = new File(ThemeUtils.getAppDir(app, "theme"), "_Ocean/images");
        images.mkdirs();
        Bitmap red = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ThemeUtils.get().writeToFile(new File(images.getParentFile(), "theme.xml"), "<theme wallpaper=\"sea\"/>");
        try (OutputStream out = new FileOutputStream(new File(images, "sea.jpg"))) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.startWallpaper();
        // Built from the intent the launcher actually sent, so its extras reach the picker.
        WallpapersActivity picker = Robolectric.buildActivity(WallpapersActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.wallpaper_list);
        DyThemeWallpaperListAdapter tiles = (DyThemeWallpaperListAdapter) list.getAdapter();
        assertEquals(3, tiles.getCount()); // two bundled, one downloaded

        shadowOf(list).performItemClick(0);
        assertNotNull(picker.getCropView().getTileSource().getPreview());
        // Index 2 is the written theme: its tile loads at the red bitmap's 90 px width.
        shadowOf(list).performItemClick(2);
        assertEquals(90, picker.getCropView().getTileSource().getImageWidth());
        assertEquals(View.VISIBLE, picker.getCropView().getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.wallpaper_system).getVisibility());

        picker.findViewById(R.id.wallpaper_set).performClick();
        idle();
        Bitmap wallpaper = WallpaperShadow.wallpaper;
        int pixel = wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2);
        // JPEG at quality 100 still shifts colours slightly, so the centre pixel is checked
        // against ranges rather than for exact red.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16);
        assertTrue(picker.isFinishing());
    }
}
