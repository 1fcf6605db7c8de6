/*
 * Fills a wallpaper picker list with tiles from two sources: wallpaper resources and wallpaper
 * files, each file tile with a thumbnail path. updateItems clears the list, asks WallpaperLoader
 * for both sets, appends resource tiles first and file tiles after, then redraws the list and runs
 * the caller's callback. A clicked tile previews its image in the activity's CropView, scaled to
 * the screen's portrait size. On save, the tile decodes the full bitmap on the IO thread and hands
 * it to ApplyWallpaper with a callback that finishes the activity on the main thread.
 */
package com.welrovan.smart.android.diy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.photos.BitmapRegionTileSource;
import com.bumptech.glide.Glide;
import com.welrovan.smart.android.CropView;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.WallpapersActivity;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.dytheme.utils.ApplyWallpaper;
import com.welrovan.smart.android.dytheme.utils.DyWallpaper;
import com.welrovan.smart.android.dytheme.utils.Utils;
import com.welrovan.smart.android.dytheme.utils.WallpaperLoader;
import com.welrovan.smart.android.dytheme.utils.WallpaperResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DyThemeWallpaperListAdapter extends BaseAdapter implements ListAdapter {
    private final Activity activity;
    private final LayoutInflater mInflater;
    /**
     * Adapter positions index straight into this list, and only updateItems changes it.
     */
    private final List<DyThemeWallpaperTile> mThemeWallpaperPickers = new ArrayList<>();
    /**
     * Pixel size that Glide thumbnails for file tiles are resized to.
     */
    private final int mThumbHeight;
    private final int mThumbWidth;

    public DyThemeWallpaperListAdapter(Activity activity) {
        super();
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        Resources res = activity.getResources();
        mThumbHeight = res.getDimensionPixelSize(R.dimen.wallpaperThumbnailHeight);
        mThumbWidth = res.getDimensionPixelSize(R.dimen.wallpaperThumbnailWidth);
    }

    public void updateItems(Context context, final Runnable r) {
        // Clearing first makes repeated calls replace the tiles rather than append to them; the
        // list stays empty until the loader's callback fires.
        mThemeWallpaperPickers.clear();
        WallpaperLoader.INSTANCE.loadDownloadsThemesInForeground(context, (wallpapers, wallpaperResource) -> {
            for (WallpaperResource imageTile : wallpaperResource)
                mThemeWallpaperPickers.add(new DyThemeWallpaperTile(imageTile.getTitle(), imageTile.getId(), imageTile));
            for (DyWallpaper imageTile : wallpapers)
                mThemeWallpaperPickers.add(new DyThemeWallpaperTile(imageTile.getTitle(), imageTile.getId(), imageTile.getFile(), imageTile.getThumb()));
            // The view is notified once, after both loops, and r runs after that so the caller
            // sees the final count; r must not be null.
            notifyDataSetChanged();
            r.run();
        });
    }

    /**
     * Each constructor sets either wallpaperResource or file and leaves the other null; onClick,
     * getWallpaper and getView branch on which one is non-null.
     */
    public static class DyThemeWallpaperTile extends WallpapersActivity.WallpaperTileInfo {
        private final String title;
        private final String pack;
        private final File file;
        private final String thumb;
        final WallpaperResource wallpaperResource;

        public DyThemeWallpaperTile(String title, String pack, WallpaperResource wallpaperResource) {
            this.title = title;
            this.pack = pack;
            this.file = null;
            this.thumb = null;
            this.wallpaperResource = wallpaperResource;
        }

        public DyThemeWallpaperTile(String title, String pack, File file, String thumb) {
            this.title = title;
            this.pack = pack;
            this.file = file;
            this.thumb = thumb;
            this.wallpaperResource = null;
        }

        @Override
        public void onClick(final WallpapersActivity a) {
            final BitmapRegionTileSource.BitmapSource bitmapSource;
            // Resource tiles take precedence over files, and a tile with neither source does
            // nothing on click.
            if (wallpaperResource != null)
                bitmapSource = new BitmapRegionTileSource.ResourceBitmapSource(wallpaperResource.getResource(), wallpaperResource.getResId(), 1024);
            else if (file != null)
                bitmapSource = new BitmapRegionTileSource.FilePathBitmapSource(file.getAbsolutePath(), 1024);
            else
                return;
            // Loads on the calling thread, before the tile source is built from it.
            bitmapSource.loadInBackground();
            BitmapRegionTileSource source = new BitmapRegionTileSource(a, bitmapSource);
            CropView cropView = a.getCropView();
            cropView.setTileSource(source, null);
            int[] ar = screenSize(a);

            Point rawWallpaperSize = new Point(ar[0], ar[1]);
            RectF crop = WallpapersActivity.getMaxCropRect(
                    source.getImageWidth(), source.getImageHeight(),
                    rawWallpaperSize.x, rawWallpaperSize.y, false);
            // The scale makes the crop's width fill the screen width: a 1080-wide screen and a
            // 2160-wide crop give a scale of 0.5.
            cropView.setScale(rawWallpaperSize.x / crop.width());
            // With touch off, the preview keeps the computed crop instead of being panned.
            cropView.setTouchEnabled(false);
            a.setSystemWallpaperVisiblity(false);
        }

        @Override
        public void onSave(final WallpapersActivity a) {
            // If decoding fails or the tile has no source, the bitmap is null, nothing is applied
            // and the activity stays open.
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Bitmap bitmap = getWallpaper();
                if (bitmap != null)
                    setWallpaper(a, bitmap, () -> AppExecutors.INSTANCE.executeOnMainThread(() -> a.finish()));
            });
        }

        private Bitmap getWallpaper() {
            InputStream in = null;
            try {
                // A resource with resId 0 falls through to the file branch, and with no file
                // either the method returns null.
                if (wallpaperResource != null && wallpaperResource.getResId() != 0) {
                    in = wallpaperResource.getResource().openRawResource(wallpaperResource.getResId());
                    return BitmapFactory.decodeStream(in);
                } else if (file != null) {
                    in = new FileInputStream(file);
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any open or decode exception gives null, and finally still closes the stream.
                return null;
            } finally {
                Utils.closeSilently(in);
            }
            return null;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    /**
     * A null bitmap returns without running completed, and an exception from applying is only
     * printed, so completed may not run then either.
     */
    public static void setWallpaper(Activity activity, Bitmap bitmap, Runnable completed) {
        if (bitmap == null) return;
        try {
            ApplyWallpaper.INSTANCE.setWallpaperBitmap(activity, bitmap, completed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int[] screenSize(Activity activity) {
        try {
            int realW, realH;
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(point);
            // Returns the size in portrait order, shorter side first, whatever the rotation: a
            // 2400x1080 reading gives {1080, 2400}.
            if (point.y > point.x) {
                realH = point.y;
                realW = point.x;
            } else {
                realW = point.y;
                realH = point.x;
            }
            return new int[]{realW, realH};
        } catch (Exception ignore) {
        }
        // Fallback used only when reading the display throws.
        return new int[]{720, 1280};
    }

    @Override
    public int getCount() {
        return mThemeWallpaperPickers.size();
    }

    @Override
    public DyThemeWallpaperTile getItem(int position) {
        return mThemeWallpaperPickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable across updateItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only the label and thumbnail are reset below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wallpaper_picker_third_party_item, parent, false);
        }
        TextView title = convertView.findViewById(R.id.wallpaper_item_label);
        ImageView thumbnail = convertView.findViewById(R.id.wallpaper_image);
        DyThemeWallpaperTile info = getItem(position);
        title.setText(info.title);
        if (info.wallpaperResource == null) {
            // Glide is skipped once the activity is finishing or destroyed; resource tiles show
            // their thumbnail bitmap directly.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Glide.with(activity).load(info.thumb).override(mThumbWidth, mThumbHeight).into(thumbnail);
            }
        } else {
            thumbnail.setImageBitmap(info.wallpaperResource.getThumbRes());
        }
        return convertView;
    }
}
