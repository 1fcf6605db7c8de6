/*
 * Shows lock-screen notifications in a list inside the container. initList inflates the layout,
 * builds the adapter and wires item taps, swipe-to-dismiss and the clear-all button. After that,
 * onItemsAdded and onRemoved change the adapter's list on the main thread, and update refreshes
 * it; each then resets visibility through invalidateItems. The adapter keeps the newest item
 * first, replaces an item from the same package that matches by id or key, and shows at most 50
 * rows, each drawn from the notification's own remote view or from its title, text, time and
 * icons. unregister detaches the adapter and stops later updates.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NotificationViewController extends INotificationController {

    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private ScreenLock lock;
    /**
     * Static lock shared by every instance, held while the adapter's list is changed.
     */
    private final static Object mLock = new Object();
    private InfoListAdapter mAdapter;
    private ListView listView;
    /**
     * Set by initList and cleared by unregister; while false, clear-all, update, onRemoved and
     * onItemsAdded change nothing.
     */
    private boolean isAttached = false;

    @Override
    protected void initList(@NonNull ScreenLock screenLock, @NonNull View rootView, boolean showPasscode) {
        // With no container, nothing is inflated and no adapter or listeners are set up.
        if (container == null) {
            return;
        }
        // Emptying the container first means a repeated call replaces the earlier layout instead
        // of stacking a second one.
        container.removeAllViews();
        View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_notification, container, false);
        container.addView(layout);

        isAttached = true;
        lock = screenLock;

        listView = layout.findViewById(R.id.list_noti);
        clearNotification = layout.findViewById(R.id.im_clear_all_notification);

        // Clear-all asks the service to clear notifications when one is present, then empties the
        // local list in either case.
        clearNotification.setOnClickListener(v -> {
            if (screenLock.getService() != null) {
                screenLock.getService().onClearAll();
            }
            NotificationViewController.this.onClearAll();
        });

        listView.setVisibility(View.VISIBLE);

        // A new adapter on each call starts with an empty list.
        mAdapter = new InfoListAdapter(mContext);
        listView.setAdapter(mAdapter);

        final ViewPager mPager = rootView.findViewById(R.id.pager_lock);
        initTouch(listView, mPager);
        // A tap is ignored while the controller is expanded. Otherwise a notification with a
        // pending intent is handed to the lock, and the lock is either sent through the passcode
        // screen by clicking its handler or stopped with forceHide true.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (isExpandedController())
                return;
            NTBean infoBean = mAdapter.getItem(position);
            if (infoBean == null)
                return;

            if (infoBean.pIntent != null) {
                screenLock.setNotificationBean(infoBean);
            }

            if (showPasscode)
                rootView.findViewById(R.id.passcode_handler_open).performClick();
            else
                screenLock.onStop(true);
        });
    }

    /**
     * The swipe listener gets the pager, plus callbacks that block touches while expanded, allow
     * dismissing only cancelable items, and ask the service to clear each dismissed item.
     */
    private void initTouch(ListView listView, ViewPager mPager) {
        SwipeDismissListViewTouchListener sw = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

            @Override
            public boolean skipTouch() {
                return isExpandedController();
            }

            @Override
            public boolean canDismiss(int position) {
                try {
                    if (isExpandedController())
                        return false;
                   // An index past the list gives a null item, so this line throws and the catch
                   // falls through to allow the dismiss.
                   return mAdapter.getItem(position).cancelable;
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Each dismissed position is cleared through the service by id, key and package;
                // the adapter's list is not edited here.
                for (int p : reverseSortedPositions) {
                    final NTBean infoBean = mAdapter.getItem(p);
                    if (infoBean == null)
                        return;
                    if (lock.getService() != null)
                        lock.getService().onClear(infoBean.mId, infoBean.mKey, infoBean.packageName);
                }
            }
        });
        sw.setViewPager(mPager);
        listView.setOnTouchListener(sw);
    }

    /**
     * Any exception from clearing or refreshing is ignored.
     */
    private void onClearAll() {
        try {
            if (!isAttached)
                return;
            synchronized (mLock) {
                mAdapter.clearAll();
            }
            update();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void update() {
        // The adapter refresh and the visibility update run through executeOnMainThread.
        if (mAdapter != null && isAttached) {
            synchronized (mLock) {
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    mAdapter.notifyDataSetChanged();
                    invalidateItems();
                });
            }
        }
    }

    @Override
    public void onRemoved(int id, String key, String pkg) {
        if (mAdapter != null && isAttached) {
            // The list is changed on the main thread, where the list view reads it, together with
            // the adapter refresh.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                synchronized (mLock) {
                    // Arguments are passed in the adapter's order: id, package, key.
                    mAdapter.remove(id, pkg, key);
                }
                mAdapter.notifyDataSetChanged();
                invalidateItems();
            });
        }
    }

    @Override
    public void onItemsAdded(List<NTBean> list) {
        if (mAdapter != null && isAttached && list != null) {
            // The list is changed on the main thread, where the list view reads it; an item that
            // fails to add is skipped and the rest are still added and shown.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                synchronized (mLock) {
                    // Checked again because unregister may have run between queuing and running
                    // this task.
                    if (mAdapter == null || !isAttached)
                        return;
                    for (NTBean bean : list) {
                        try {
                            mAdapter.add(bean);
                        } catch (Exception ignore) {
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                invalidateItems();
            });
        }
    }

    /**
     * Shows the container only when it has rows, and the clear-all button only when at least one
     * item is cancelable; INVISIBLE, unlike GONE, keeps their layout space.
     */
    private void invalidateItems() {
        if (!isAttached || mAdapter == null || container == null)
            return;
        if (mAdapter.getCount() > 0) {
            container.setVisibility(View.VISIBLE);
            if (clearNotification != null) {
                clearNotification.setVisibility(mAdapter.isAnyCancelable() ? View.VISIBLE : View.INVISIBLE);
            }
        } else
            container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void unregister() {
        // Does nothing if initList never built an adapter; otherwise later updates stop and the
        // list view releases the adapter.
        if (mAdapter == null)
            return;
        isAttached = false;
        if (listView != null)
            listView.setAdapter(null);
    }

    private static class InfoListAdapter extends BaseAdapter {
        private final Context nContext;
        private final List<NTBean> nInfoList;
        private final LayoutInflater nInflater;
        /**
         * Pixel height that bindRemote uses to clamp tall custom views.
         */
        private final int maxHeight;

        public InfoListAdapter(Context c) {
            nContext = c;
            nInfoList = new ArrayList<>();
            nInflater = LayoutInflater.from(c);
            maxHeight = c.getResources().getDimensionPixelSize(R.dimen.max_notification_height);
        }

        /**
         * Replaces any held item from the same package whose id or key matches. If a held match
         * has a large view and the new item does not, the new item is dropped and the list stays
         * unchanged; for example, held [X(id 5, hasLarge)] plus new Y(id 5, no large) from the
         * same package leaves [X].
         */
        public void add(NTBean info) {
            List<Integer> remove = new ArrayList<>();
            int i = 0;
            for (NTBean in : nInfoList) {
                if ((info.mId == in.mId || Objects.equals(info.mKey, in.mKey)) && info.packageName.equals(in.packageName)) {
                    if (in.hasLarge && !info.hasLarge) {
                        return;
                    }
                    remove.add(i);
                }
                i++;
            }
            // Removed from the highest index down, so no removal shifts an index still to come.
            for (int z = remove.size() - 1; z >= 0; z--) {
                nInfoList.remove((int) remove.get(z));
            }
            // The new item goes first; with items A, B already held as [B, A], adding C gives
            // [C, B, A].
            nInfoList.add(0, info);
        }

        public boolean isAnyCancelable() {
            for (NTBean in : nInfoList) {
                if (in.cancelable)
                    return true;
            }
            return false;
        }

        /**
         * Refreshes at once, unlike add, remove and clearAll, which leave notifying to the caller.
         */
        public void removeAt(int index) {
            nInfoList.remove(index);
            notifyDataSetChanged();
        }

        /**
         * Removes only the first item with the same package and an equal id or key; key must not
         * be null.
         */
        public void remove(int id, String pkg, String key) {
            for (NTBean in : nInfoList) {
                if ((id == in.mId || key.equals(in.mKey)) && in.packageName.equals(pkg)) {
                    nInfoList.remove(in);
                    // Breaking right after the removal keeps the for-each from going on over a
                    // changed list.
                    break;
                }
            }
        }

        public void clearAll() {
            nInfoList.clear();
        }

        @Override
        public int getCount() {
            // At most 50 rows are shown; with 60 items held, only the newest 50, indices 0 to 49,
            // reach the list view.
            return Math.min(nInfoList.size(), 50);
        }

        @Override
        public NTBean getItem(int i) {
            // An out-of-range index returns null instead of throwing.
            try {
                return nInfoList.get(i);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            NTBean bean = getItem(i);
            if (bean == null)
                return i;
            // Uses the notification id when it is positive, otherwise the key's hash; an id of 0
            // with key k gives k.hashCode().
            return bean.mId > 0 ? bean.mId : bean.mKey.hashCode();
        }

        @NonNull
        @Override
        public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = nInflater.inflate(R.layout.layout_notification_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // If the index is past the list, the row is returned without rebinding; an error while
            // binding also leaves the row as it was last bound.
            if (i < nInfoList.size()) {
                try {
                    NTBean bean = nInfoList.get(i);
                    // Custom notifications that have a small remote view are inflated as they are;
                    // all others fill the standard title, text and icon fields.
                    if (bean.viewSmall != null && bean.isCustom) {
                        holder.bindRemote(nContext, maxHeight, bean);
                    } else {
                        holder.bind(bean);
                    }
                } catch (Throwable ignored) {
                }
            }

            return view;
        }
    }

    /**
     * Holds a row's views and colors them once from the controller's static colors: title and app
     * name at alpha 220, text at 200, time at 180.
     */
    public static class ViewHolder {
        private final ViewGroup content, contentView;
        private final TextView titleTextView, contentTextView, timeView, textAppName;
        private final ImageView largeIcon, appIcon;

        ViewHolder(View view) {
            contentView = view.findViewById(R.id.noti_content_view);
            content = view.findViewById(R.id.noti_content);
            titleTextView = view.findViewById(R.id.noti_title);
            contentTextView = view.findViewById(R.id.noti_subtitle);
            timeView = view.findViewById(R.id.noti_time);
            textAppName = view.findViewById(R.id.noti_appname);
            largeIcon = view.findViewById(R.id.noti_large_icon);
            appIcon = view.findViewById(R.id.noti_icon);
            view.setBackgroundColor(NotificationViewController.backgroundColor);
            titleTextView.setTextColor(setAlpha(NotificationViewController.textColor, 220));
            contentTextView.setTextColor(setAlpha(NotificationViewController.textColor, 200));
            timeView.setTextColor(setAlpha(NotificationViewController.textColor, 180));
            textAppName.setTextColor(setAlpha(NotificationViewController.textColor, 220));
        }

        /**
         * Scales each RGB channel by factor, capped at 255, and returns an opaque color; factor
         * 1.5 turns 200 into 255 and 100 into 150.
         */
        public static int adjustColor(int color, float factor) {
            int r = Math.min(255, (int) (Color.red(color) * factor));
            int g = Math.min(255, (int) (Color.green(color) * factor));
            int b = Math.min(255, (int) (Color.blue(color) * factor));
            return Color.rgb(r, g, b);
        }

        /**
         * Keeps the RGB channels and replaces alpha with level, from 0 to 255.
         */
        public static int setAlpha(int color, int level) {
            return Color.argb(level, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * Switches the row from the standard fields to the notification's remote view.
         */
        void bindRemote(Context context, int maxHeight, NTBean bean) {
            ViewGroup.LayoutParams layoutParamsMax = contentView.getLayoutParams();
            // A reused row may keep an earlier clamp, so the height starts from wrap_content.
            layoutParamsMax.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(layoutParamsMax);
            contentView.removeAllViews();
            contentView.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            View notiView = bean.viewSmall.apply(context, contentView);
            contentView.addView(notiView);
            // After layout, a view taller than twice maxHeight is clamped to maxHeight; with
            // maxHeight 100px, a 250px view becomes 100px, while a 180px view stays.
            notiView.post(() -> {
                if (contentView.getHeight() > maxHeight * 2) {
                    layoutParamsMax.height = maxHeight;
                    contentView.setLayoutParams(layoutParamsMax);
                }
            });
            // A view that isSystemView flags, or one with no solid background color (getBgColor
            // gives 0), is passed to traceView.
            int bgColor = getBgColor(notiView);
            if (isSystemView(notiView) || bgColor == 0) {
                traceView(notiView, bean);
            }
        }

        /**
         * Hides any remote view left from reuse and fills the standard fields.
         */
        void bind(NTBean infoBean) {
            contentView.removeAllViews();
            contentView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            textAppName.setText(infoBean.appName);
            titleTextView.setText(infoBean.title);
            contentTextView.setText(infoBean.content);
            // Zero or negative times leave the time blank.
            if (infoBean.time > 0) {
                CharSequence time = DateUtils.getRelativeTimeSpanString(infoBean.time);
                timeView.setText(time);
            } else
                timeView.setText("");
            // The large icon is hidden when absent, so a reused row does not show the previous
            // item's icon.
            if (infoBean.largeIcon != null) {
                largeIcon.setVisibility(View.VISIBLE);
                largeIcon.setImageDrawable(infoBean.largeIcon);
            } else
                largeIcon.setVisibility(View.GONE);
            appIcon.setImageDrawable(infoBean.appIcon);
        }
    }

    /**
     * Returns the color of a ColorDrawable background, else 0, which bindRemote treats as no
     * background color.
     */
    public static int getBgColor(View view) {
        Drawable drawable = view.getBackground();
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        return 0;
    }

    // Perceived luminance at or below 186 counts as dark
    static boolean isDark(int color) {
        // White (255,255,255) scores 255 and is not dark; mid gray (128,128,128) scores 128 and is
        // dark.
        return ((Color.red(color) * 0.299) + (Color.green(color) * 0.587) + (Color.blue(color) * 0.114)) <= 186;
    }

    /**
     * Searches depth-first and returns true at the first match: a TextView with dark text or with
     * the platform text1 or title id, or an ImageView with the platform icon id.
     */
    static boolean isSystemView(View contentView) {
        if (contentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) contentView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (isSystemView(viewGroup.getChildAt(i)))
                    return true;
            }
        } else if (contentView instanceof TextView) {
            if (isDark(((TextView) contentView).getCurrentTextColor()))
                return true;
            if (contentView.getId() == android.R.id.text1)
                return true;
            return contentView.getId() == android.R.id.title;
        } else if (contentView instanceof ImageView && contentView.getId() == android.R.id.icon) {
            return true;
        }
        return false;
    }
}
