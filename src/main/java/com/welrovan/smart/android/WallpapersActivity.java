package com.welrovan.smart.android;

import android.app.WallpaperManager;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.diy.DyThemeWallpaperListAdapter;

/**
 * The wallpaper picker: the current wallpaper until a tile is tapped, then that tile's preview;
 * the set button saves the tapped tile as the wallpaper.
 */
public class WallpapersActivity extends AppCompatActivity {
    private CropView mCropView;
    private ImageView mSystemWallpaper;
    private WallpaperTileInfo mSelectedTile;

    public abstract static class WallpaperTileInfo {
        public abstract void onClick(WallpapersActivity a);

        public abstract void onSave(WallpapersActivity a);

        public abstract boolean isSelectable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.isDark ? R.style.LauncherSettings_Dark : R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers);
        mCropView = findViewById(R.id.wallpaper_crop);
        mSystemWallpaper = findViewById(R.id.wallpaper_system);
        try {
            mSystemWallpaper.setImageDrawable(WallpaperManager.getInstance(this).getDrawable());
        } catch (Exception ignored) {
        }
        ListView list = findViewById(R.id.wallpaper_list);
        DyThemeWallpaperListAdapter adapter = new DyThemeWallpaperListAdapter(this);
        list.setAdapter(adapter);
        adapter.updateItems(this, () -> findViewById(R.id.wallpaper_set).setEnabled(false));
        list.setOnItemClickListener((parent, view, position, id) -> {
            WallpaperTileInfo tile = adapter.getItem(position);
            if (!tile.isSelectable()) return;
            mSelectedTile = tile;
            tile.onClick(this);
            findViewById(R.id.wallpaper_set).setEnabled(true);
        });
        findViewById(R.id.wallpaper_set).setOnClickListener(v -> {
            if (mSelectedTile != null) mSelectedTile.onSave(this);
        });
    }

    public CropView getCropView() {
        return mCropView;
    }

    public void setSystemWallpaperVisiblity(boolean visible) {
        mSystemWallpaper.setVisibility(visible ? View.VISIBLE : View.GONE);
        mCropView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * The largest rectangle of the output's aspect that fits in the image, centred, or at the
     * image's left edge when leftAligned.
     */
    public static RectF getMaxCropRect(int inWidth, int inHeight, int outWidth, int outHeight, boolean leftAligned) {
        RectF crop = new RectF();
        if (inWidth / (float) inHeight > outWidth / (float) outHeight) {
            float width = outWidth * (inHeight / (float) outHeight);
            crop.left = leftAligned ? 0 : (inWidth - width) / 2f;
            crop.right = crop.left + width;
            crop.bottom = inHeight;
        } else {
            float height = outHeight * (inWidth / (float) outWidth);
            crop.top = (inHeight - height) / 2f;
            crop.bottom = crop.top + height;
            crop.right = inWidth;
        }
        return crop;
    }
}
