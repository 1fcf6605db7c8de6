/*
 * Feeds lock screen notification rows to a RecyclerView from a list it owns, ordered newest first
 * by postTime after each updateList. updateList merges incoming beans into the list by key and
 * dispatches a DiffUtil result; add, remove and removeItem edit the list one key or position at a
 * time. Each row shows either the notification's own remote view, height-capped and recoloured, or
 * a standard layout filled from the bean's text and icons. Row colours come from
 * INotificationController's shared colours at the moment a holder is created.
 */
package com.welrovan.smart.android.screenlock.locker

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.diy.Tool
import kotlin.math.min

/**
 * maxHeight caps tall remote views, and itemCallback receives the bean of a tapped row.
 */
class LockNotificationAdapter(private val maxHeight:Int,private val itemCallback:(INotificationController.Companion.NTBean)->Unit) :
    RecyclerView.Adapter<LockNotificationAdapter.NotificationViewHolder>() {

    private val list : MutableList<INotificationController.Companion.NTBean> = mutableListOf()

    fun hasCancelableNotifications():Boolean{
        return list.any{ it.cancelable }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val itemView =
           LayoutInflater.from(parent.context).inflate(R.layout.layout_notification_item, parent, false)
        return NotificationViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        try {
            val bean = list[position]
            // The remote view is used only when one exists and the bean is marked custom. Any
            // failure while binding is printed instead of thrown.
            if (bean.viewSmall != null && bean.isCustom) {
                holder.bindRemote(maxHeight,bean)
            } else {
                holder.bind(bean)
            }
            holder.itemView.setOnClickListener {
                itemCallback.invoke(bean)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * A negative position, such as the -1 that indexOfFirst returns on no match, is ignored.
     */
    fun removeItem(position: Int) {
        if (position >= 0) {
           list.removeAt(position)
            notifyItemRemoved(position)
        }
    }


    /**
     * Matches on key only: an existing bean with the same key is dropped and the new one goes to
     * index 0, so a repost moves to the top.
     */
    fun add(bean: INotificationController.Companion.NTBean) {
        val oldItemPosition = list.indexOfFirst { it.mKey == bean.mKey }
        if (oldItemPosition >= 0) {
            list.removeAt(oldItemPosition)
            notifyItemRemoved(oldItemPosition)
            list.add(0,bean)
        } else {
            list.add(0,bean)
        }
    }

    /**
     * Only the key decides which row is removed; id and packageName play no part.
     */
    fun remove(id: Int, packageName: String?, key: String) {
        val oldItemPosition = list.indexOfFirst { it.mKey == key }
        if (oldItemPosition >= 0) {
            list.removeAt(oldItemPosition)
            notifyItemRemoved(oldItemPosition)
        }
    }

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

       private val contentView:ViewGroup = itemView.findViewById(R.id.noti_content_view)
       private val content:ViewGroup = itemView.findViewById(R.id.noti_content)
        private val titleTextView: TextView = itemView.findViewById(R.id.noti_title)
        private val contentTextView: TextView = itemView.findViewById(R.id.noti_subtitle)
        private val timeView: TextView = itemView.findViewById(R.id.noti_time)
        private val textAppName: TextView = itemView.findViewById(R.id.noti_appname)
        private val largeIcon: ImageView = itemView.findViewById(R.id.noti_large_icon)
        private val appIcon: ImageView = itemView.findViewById(R.id.noti_icon)

        /**
         * Colours are read once here, so a holder created before backgroundColor or textColor
         * changes keeps the old colours when it is recycled.
         */
        init {
            val background = GradientDrawable()
            background.setColor(INotificationController.backgroundColor)
            background.alpha = 200
            background.cornerRadius = Tool.dp2px(8,itemView.context).toFloat()
            titleTextView.setTextColor(setAlpha(INotificationController.textColor,220))
            contentTextView.setTextColor(setAlpha(INotificationController.textColor,200))
            timeView.setTextColor(setAlpha(INotificationController.textColor,180))
            textAppName.setTextColor(setAlpha(INotificationController.textColor,220))
            itemView.background = background
        }

        var notificationItem: INotificationController.Companion.NTBean? = null

        fun bindRemote(maxHeight:Int,bean: INotificationController.Companion.NTBean) {
            notificationItem = bean
            contentView.removeAllViews()
            contentView.visibility=View.VISIBLE
            content.visibility=View.GONE
            // Inflates the bean's RemoteViews into contentView while the standard layout stays
            // hidden.
            val childView = bean.viewSmall?.apply(itemView.context, contentView)
            if (childView != null) {
                contentView.addView(childView)
            }
            val layoutParams = contentView.layoutParams
            // A recycled holder may keep an earlier cap, so the height starts from wrap_content.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView.layoutParams = layoutParams
            // The cap is checked after layout. With maxHeight 300, a view measured at 650 (over
            // 600) is cut to 300, while one at 500 keeps its full height.
            childView?.post {
                if (contentView.height > maxHeight * 2) {
                    layoutParams.height = maxHeight
                    contentView.layoutParams = layoutParams
                }
            }
            if(childView != null){
                // Recolours only when isSystemView says so or getBgColor returns 0, so views with
                // their own background colour keep it.
                val bgColor= NotificationViewController.getBgColor(childView)
                if(NotificationViewController.isSystemView(childView) ||(bgColor==0)) INotificationController.traceView(childView,bean)
            }
        }

        fun bind(bean: INotificationController.Companion.NTBean) {
            notificationItem = bean

            contentView.removeAllViews()
            contentView.visibility=View.GONE
            content.visibility=View.VISIBLE
            textAppName.text = bean.appName
            titleTextView.text = bean.title
            contentTextView.text = bean.content
            // A time of 0 or less means unknown, and the time is then left blank.
            if(bean.time>0){
                val time= DateUtils.getRelativeTimeSpanString(bean.time)
                timeView.text=time
            } else timeView.text = ""

            if (bean.largeIcon != null) {
                largeIcon.visibility=View.VISIBLE
                largeIcon.setImageDrawable(bean.largeIcon)
            } else{
                largeIcon.visibility=View.GONE
            }

            appIcon.setImageDrawable(bean.appIcon)
        }

        /**
         * Returns false until the holder has been bound.
         */
        fun canDismiss():Boolean{
            return notificationItem?.cancelable?:false
        }
    }

    fun clearAll(){
        list.clear()
        notifyDataSetChanged()
    }


    /**
     * Starts from a copy of the current list so DiffUtil can compare old and new. Incoming beans
     * replace existing ones with the same key, and the merged list is sorted by postTime, newest
     * first. A bean with a null key throws.
     */
    fun updateList(mNotificationList:  List<INotificationController.Companion.NTBean>) {
        val newList=list.toMutableList()

        val uniqueItemsMap = LinkedHashMap<String, INotificationController.Companion.NTBean>()
        newList.forEach {
            uniqueItemsMap.put(it.mKey!!, it)
        }
        mNotificationList.forEach {
            uniqueItemsMap[it.mKey!!] = it
        }
        val updatedUniqueItems = uniqueItemsMap.values.sortedByDescending { it.postTime }

        val diffResult: DiffUtil.DiffResult =
            DiffUtil.calculateDiff(LockNotificationDiffUtil(newList,updatedUniqueItems))
        list.clear()
        list.addAll(updatedUniqueItems)
        diffResult.dispatchUpdatesTo(this@LockNotificationAdapter)
    }

    companion object{
        @JvmStatic
        var background: GradientDrawable? =null

        /**
         * Scales each channel by factor, clamps it at 255 and returns an opaque colour; for
         * example, (200,100,50) at 1.5 gives (255,150,75).
         */
        fun adjustColor(color: Int, factor: Float): Int {
            val red = (Color.red(color) * factor).toInt()
            val green = (Color.green(color) * factor).toInt()
            val blue = (Color.blue(color) * factor).toInt()
            return Color.rgb(min(255,red),min(255,green),min(255,blue))
        }

        /**
         * Keeps the RGB of color and replaces its alpha, which ranges from 0 to 255.
         */
        fun setAlpha(color: Int, alpha: Int): Int {
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            return Color.argb(alpha, r, g, b)
        }
    }

    inner class LockNotificationDiffUtil(private val oldList: List<INotificationController.Companion.NTBean>,
                                         private val newList: List<INotificationController.Companion.NTBean>): DiffUtil.Callback(){

        override fun getOldListSize(): Int =oldList.size

        override fun getNewListSize(): Int =newList.size

        /**
         * Rows count as the same item when their keys match, the same rule updateList uses to
         * merge.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].mKey == newList[newItemPosition].mKey
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // NTBean.equals compares only id, key and package, so a repost with new text is a new
            // bean that must be bound again.
            return oldList[oldItemPosition] === newList[newItemPosition]
        }
    }
}
