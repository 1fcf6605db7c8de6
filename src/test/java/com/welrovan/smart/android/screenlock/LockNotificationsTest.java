/*
 * Checks how notifications reach the lock screen and leave it again. The RecyclerView tests feed
 * StatusBarNotifications to the NotificationService, lay the window out at a fixed size, and read
 * the row titles. The legacy test drives a NotificationViewController by hand, passing it NTBean
 * items and reading the ListView adapter. Several tests dismiss rows with a synthesized horizontal
 * swipe and check the row count, the service's active list and the clear-all button. The last two
 * tests call the static helpers of INotificationController directly: one checks which listener
 * settings count as enabled, and one checks how remote views are recoloured.
 */
package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;
import com.welrovan.smart.android.screenlock.locker.NotificationViewController;
import com.welrovan.smart.android.screenlock.locker.ScreenLockImpl;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LockNotificationsTest extends LockTestCase {

    /**
     * Builds a notification on channel "lock" whose text is the title plus " text". FLAG_NO_CLEAR
     * marks it as not clearable. The platform builds the notification key from the package, user,
     * id and tag, which is null here, so two calls with the same id share one key. That is why a
     * repost of id 1 can replace the earlier row.
     */
    private static StatusBarNotification notification(Context context, int id, String title, long postTime, boolean clearable) {
        Notification notification = new Notification.Builder(context, "lock")
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(title + " text").build();
        if (!clearable) notification.flags |= Notification.FLAG_NO_CLEAR;
        return new StatusBarNotification(context.getPackageName(), context.getPackageName(), id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, postTime);
    }

    /**
     * Measures and lays out the window at exactly 1080 x 1920. Until that happens a RecyclerView
     * or ListView has no child rows to read or swipe.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Reads the title of each laid-out child in child order, which is top-to-bottom display order.
     */
    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.noti_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Sends down, two moves and up at the row's vertical centre, 10 ms apart, moving right from x
     * 100 to 900, then idles the main looper so the dismissal can finish.
     */
    private static void swipe(ViewGroup list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        float[] xs = {100, 140, 500, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void postedNotificationsShowNewestFirstAndAreDismissedAndCleared() {
        grant(true);
        LockSetting.get().setNotificationEnabled(true);
        // With a light background like this, the title text is expected to switch to a dark
        // colour, black at alpha 220.
        LockSetting.get().setNotificationBackgroundColor(0xFFF0E0A0); // a light wallpaper's colour
        NotificationService service = listener().get();
        send(Intent.ACTION_SCREEN_ON);
        View lock = lockWindow();
        StatusBarNotification[] posted = {notification(app, 1, "First", 1000, true),
                notification(app, 2, "Second", 2000, false), notification(app, 1, "First again", 3000, true)};
        RecyclerView list = lock.findViewById(R.id.list_noti_recycler);
        for (StatusBarNotification sbn : posted) {
            // The third post is a repost of id 1, so it is not added as its own active entry; the
            // shadow then holds only the two notifications that have rows.
            if (sbn != posted[2]) shadowOf(service).addActiveNotification(sbn);
            service.onNotificationPosted(sbn);
            ShadowLooper.idleMainLooper();
            layout(lock);
            // Checked right after the second post, while only ids 1 and 2 exist: newest first
            // means "Second" sits above "First".
            if (sbn.getPostTime() == 2000) assertEquals(List.of("Second", "First"), titles(list));
        }
        assertEquals(List.of("First again", "Second"), titles(list)); // the repost replaced its row
        View card = list.getChildAt(0);
        assertEquals(0xFFF0E0A0, ((GradientDrawable) card.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.argb(220, 0, 0, 0), ((TextView) card.findViewById(R.id.noti_title)).getCurrentTextColor());
        // Clear-all is visible while a clearable row exists. After the swipe only "Second" is
        // left, and it carries FLAG_NO_CLEAR, so the button turns INVISIBLE.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.im_clear_all_notification).getVisibility());

        swipe(list, list.getChildAt(0));
        layout(lock);
        assertEquals(List.of("Second"), titles(list));
        // Swiping the row away cancels it through the service as well, leaving one active
        // notification.
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.im_clear_all_notification).getVisibility());

        service.onNotificationRemoved(posted[1]);
        ShadowLooper.idleMainLooper();
        // Removing the last row hides the whole notification container.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.notifiation_container).getVisibility());

        service.onNotificationPosted(posted[0]);
        ShadowLooper.idleMainLooper();
        lock.findViewById(R.id.im_clear_all_notification).performClick();
        // Clear-all must empty both the service's active list and the adapter.
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aCappedCustomViewLeavesNoCapOnTheCardThatShowsTheNextOne() {
        grant(true);
        LockSetting.get().setNotificationEnabled(true);
        NotificationService service = listener().get();
        send(Intent.ACTION_SCREEN_ON);
        View lock = lockWindow();
        RecyclerView list = lock.findViewById(R.id.list_noti_recycler);
        StatusBarNotification[] posted = {notification(app, 1, "Tall", 1000, true), notification(app, 2, "Short", 2000, true)};
        // A 900 px top padding makes the first custom view taller than the height cap, while the
        // second has no extra padding.
        int[] padding = {900, 0};
        for (int i = 0; i < 2; i++) {
            RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.layout_notification_item);
            views.setViewPadding(R.id.noti_content, 0, padding[i], 0, 0);
            posted[i].getNotification().contentView = views;
        }
        service.onNotificationPosted(posted[0]);
        ShadowLooper.idleMainLooper();
        layout(lock);
        // Idles again after the layout pass so that any work the layout queued runs before the
        // card height is read.
        ShadowLooper.idleMainLooper();
        View card = list.getChildAt(0).findViewById(R.id.noti_content_view);
        // An oversized custom view is capped at max_notification_height.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.max_notification_height), card.getLayoutParams().height);

        service.onNotificationRemoved(posted[0]);
        // The removal runs an animation, and the recycled view holder only comes back once it
        // ends, hence the one-second idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the card's remove animation
        service.onNotificationPosted(posted[1]);
        ShadowLooper.idleMainLooper();
        layout(lock);
        // assertSame proves the same card view was reused, so its height must be reset to
        // WRAP_CONTENT rather than keep the earlier cap.
        assertSame(card, list.getChildAt(0).findViewById(R.id.noti_content_view));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.getLayoutParams().height);
    }

    /**
     * Every test bean is cancelable, so its row can be swiped away, and all use package "pkg".
     */
    private static NTBean bean(int id, String key, String title, boolean hasLarge) {
        NTBean bean = new NTBean();
        bean.mId = id;
        bean.mKey = key;
        bean.title = title;
        bean.packageName = "pkg";
        bean.hasLarge = hasLarge;
        bean.cancelable = true;
        return bean;
    }

    @Test
    public void theListViewControllerPutsNewItemsFirstAndReplacesEveryMatch() throws InterruptedException {
        grant(true);
        LockSetting.get().setNotificationEnabled(true);
        // The lock is built directly around anonymous service objects. The only one that matters
        // is onClear, which records each cleared key so the test can see what the swipe removed.
        NotificationViewController controller = new NotificationViewController();
        List<String> cleared = new ArrayList<>();
        ScreenLockImpl lock = new ScreenLockImpl(new ILockerService() {
            public void onUnlock() {
            }

            public Context getContext() {
                return app;
            }

            public INotificationController notificationController() {
                return controller;
            }
        }, new INotificationService() {
            public void onUpdateAll() {
            }

            public void onClearAll() {
            }

            public void onClear(int id, String key, String pkg) {
                cleared.add(key);
            }
        });
        lock.onStart();
        controller.onItemsAdded(List.of(bean(1, "a", "A", false), bean(2, "b", "B", false)));
        controller.onItemsAdded(List.of(bean(3, "c", "C", false)));
        View root = lockWindow();
        ListView list = root.findViewById(R.id.list_noti);
        ShadowLooper.idleMainLooper();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) order.add(((NTBean) list.getAdapter().getItem(i)).title);
        // Newer batches go first, and within one batch later items go first as well: A, B then C
        // gives C, B, A.
        assertEquals(List.of("C", "B", "A"), order);

        // Matches A by id and C by key: both go, the new one comes first.
        controller.onItemsAdded(List.of(bean(1, "c", "AC", false)));
        ShadowLooper.idleMainLooper();
        order.clear();
        for (int i = 0; i < list.getAdapter().getCount(); i++) order.add(((NTBean) list.getAdapter().getItem(i)).title);
        assertEquals(List.of("AC", "B"), order);

        layout(root);
        // Row 1 is "B" at this point, so swiping it must report key "b" to onClear.
        swipe(list, list.getChildAt(1));
        assertEquals(List.of("b"), cleared);

        // Posted from the listener's own thread, the item reaches the list on the main thread.
        Thread listener = new Thread(() -> controller.onItemsAdded(List.of(bean(4, "d", "D", false))));
        listener.start();
        listener.join();
        // Right after join the count is still 2, because an item added from another thread is
        // posted to the main looper and appears only once the looper idles.
        assertEquals(2, list.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getCount());

        root.findViewById(R.id.im_clear_all_notification).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.notifiation_container).getVisibility());
    }

    @Test
    public void onlyThisAppsListenerCountsAsEnabled() {
        // All four values must read as not enabled: null, empty, another app's listener, and a
        // string that is not a component name.
        String[] off = {null, "", "other.app/.Listener", "not a component"};
        for (String value : off) {
            android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", value);
            assertFalse(value, INotificationController.isEnabled(app));
        }
        // The setting is a colon-separated list. Any entry whose package is this app counts as
        // enabled, whatever its class name, while a null context never does.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "other.app/.Listener:" + app.getPackageName() + "/.AnyListener");
        assertTrue(INotificationController.isEnabled(app));
        assertFalse(INotificationController.isEnabled(null));
    }

    @Test
    public void remoteViewsAreRecolouredForTheLock() {
        LinearLayout view = new LinearLayout(app);
        TextView text = new TextView(app);
        ImageButton button = new ImageButton(app);
        ImageView image = new ImageView(app);
        ImageView icon = new ImageView(app);
        icon.setId(android.R.id.icon);
        for (View child : new View[]{text, button, image, icon}) view.addView(child);
        // After recolouring, text views take the trace colour and image buttons get a fully
        // transparent background. Plain image views get the lock background colour at alpha 170,
        // and the view with id android.R.id.icon is left with no background.
        INotificationController.traceView(view, bean(1, "a", "A", false));
        assertEquals(INotificationController.Companion.getTraceTextColor(), text.getCurrentTextColor());
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) button.getBackground()).getColor());
        int background = INotificationController.backgroundColor;
        assertEquals(Color.argb(170, Color.red(background), Color.green(background), Color.blue(background)),
                ((android.graphics.drawable.ColorDrawable) image.getBackground()).getColor());
        assertEquals(null, icon.getBackground());
        assertEquals(View.VISIBLE, text.getVisibility());
    }
}
