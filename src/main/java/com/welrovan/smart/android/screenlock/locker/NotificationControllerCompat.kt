/*
 * Builds the lock screen's notification list as a RecyclerView inside the controller's container
 * and keeps it in step with the notification service. The update, add, remove and unregister
 * callbacks are posted to the main thread. There the attached flag, set by initList and cleared by
 * unregister, decides whether the list still exists. A swipe or a clear-all removes rows from the
 * adapter and asks the service to cancel them. After each change, invalidateItems resets the
 * visibility of the container and the clear-all button.
 */
package com.welrovan.smart.android.screenlock.locker

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.api.AppExecutors
import kotlin.math.abs

/**
 * The lock's notification list from API 26 on: a RecyclerView over LockNotificationAdapter, a row
 * swiped sideways by a third of its width is dismissed when it can be.
 */
class NotificationControllerCompat : INotificationController() {
    private var adapter: LockNotificationAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Every posted callback checks this flag, so a list torn down with the lock is left untouched.
     */
    private var attached = false

    override fun initList(lock: ScreenLock, rootView: View, isSecured: Boolean) {
        // Without a container there is nothing to build, and attached stays false.
        val container = container ?: return
        container.removeAllViews()
        val layout = LayoutInflater.from(mContext).inflate(R.layout.layout_notification, container, false)
        container.addView(layout)
        // The layout's ListView is hidden, and the RecyclerView below is shown in its place.
        layout.findViewById<View>(R.id.list_noti).visibility = View.GONE
        clearNotification = layout.findViewById(R.id.im_clear_all_notification)
        val maxHeight = mContext.resources.getDimensionPixelSize(R.dimen.max_notification_height)
        // While the control panel is open, a tapped row does nothing. Otherwise the lock either
        // opens the secret check (when secured) or stops at once.
        val adapter = LockNotificationAdapter(maxHeight) { bean ->
            if (isExpandedController()) return@LockNotificationAdapter
            // Only a row with a content intent is stored for onStop to send, so tapping a row
            // without one still unlocks but opens nothing.
            if (bean.pIntent != null) lock.setNotificationBean(bean)
            if (isSecured) rootView.findViewById<View>(R.id.passcode_handler_open).performClick()
            else lock.onStop(true)
        }
        this.adapter = adapter
        val list = layout.findViewById<RecyclerView>(R.id.list_noti_recycler)
        list.visibility = View.VISIBLE
        list.layoutManager = LinearLayoutManager(mContext)
        list.adapter = adapter
        list.addOnItemTouchListener(SwipeToDismiss(lock))
        recyclerView = list
        clearNotification.setOnClickListener {
            lock.getService()?.onClearAll()
            // The local list is emptied immediately rather than waiting for a removal callback for
            // each notification.
            adapter.clearAll()
            invalidateItems()
        }
        attached = true
    }

    private inner class SwipeToDismiss(private val lock: ScreenLock) : RecyclerView.OnItemTouchListener {
        private val slop = ViewConfiguration.get(mContext).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var child: View? = null
        private var swiping = false

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x
                    downY = e.y
                    swiping = false
                    // A swipe can start only on a dismissable row under the finger, and only while
                    // the control panel is closed.
                    child = rv.findChildViewUnder(e.x, e.y)?.takeIf {
                        !isExpandedController() && (rv.getChildViewHolder(it) as LockNotificationAdapter.NotificationViewHolder).canDismiss()
                    }
                }
                // A swipe starts once horizontal travel passes the slop and also exceeds vertical
                // travel. With a slop of 8, dx 12 and dy 5 starts one, but dx 12 and dy 15 does
                // not.
                MotionEvent.ACTION_MOVE -> if (child != null && abs(e.x - downX) > slop && abs(e.x - downX) > abs(e.y - downY)) {
                    swiping = true
                    // Keeps the enclosing pager from taking the drag as a page change.
                    rv.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            // Returning true sends the rest of the gesture to onTouchEvent instead of the list's
            // own scrolling.
            return swiping
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            // No row was picked on down, so there is nothing to move.
            val view = child ?: return
            val dx = e.x - downX
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> view.translationX = dx
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.translationX = 0f
                    val holder = rv.getChildViewHolder(view) as LockNotificationAdapter.NotificationViewHolder
                    val bean = holder.notificationItem
                    // A row is dismissed only when the finger lifts more than a third of the row's
                    // width away; a 900-pixel row needs more than 300 pixels. A cancel always
                    // snaps the row back.
                    if (e.actionMasked == MotionEvent.ACTION_UP && abs(dx) > view.width / 3f && bean != null) {
                        // The row is removed from the adapter first, and then the service is asked
                        // to cancel the notification by its key.
                        adapter?.removeItem(holder.bindingAdapterPosition)
                        lock.getService()?.onClear(bean.mId, bean.mKey, bean.packageName)
                        invalidateItems()
                    }
                    child = null
                    swiping = false
                }
            }
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }

    private fun invalidateItems() {
        val adapter = adapter ?: return
        if (!attached) return
        // INVISIBLE, unlike GONE, keeps the layout space of an empty list.
        container?.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.INVISIBLE
        // The clear-all button shows only while at least one row can be cleared.
        clearNotification.visibility = if (adapter.hasCancelableNotifications()) View.VISIBLE else View.INVISIBLE
    }

    override fun update() {
        AppExecutors.executeOnMainThread {
            if (attached) {
                // Rebinds every row, because the callback doesn't say which rows changed.
                adapter?.notifyDataSetChanged()
                invalidateItems()
            }
        }
    }

    override fun onItemsAdded(mNotificationList: List<INotificationController.Companion.NTBean>) {
        AppExecutors.executeOnMainThread {
            if (attached) {
                // The adapter merges the incoming batch, and visibility is then recomputed.
                adapter?.updateList(mNotificationList)
                invalidateItems()
            }
        }
    }

    override fun unregister() {
        AppExecutors.executeOnMainThread {
            attached = false
            // Detaching the adapter releases the rows from the list of a lock that is going away.
            recyclerView?.adapter = null
        }
    }

    override fun onRemoved(id: Int, key: String?, packageName: String?) {
        AppExecutors.executeOnMainThread {
            // A null key can't identify a row, so that removal is ignored.
            if (attached && key != null) {
                adapter?.remove(id, packageName, key)
                invalidateItems()
            }
        }
    }
}
