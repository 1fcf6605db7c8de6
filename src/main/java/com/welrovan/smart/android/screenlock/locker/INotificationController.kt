/*
 * Decides whether the lock screen shows its notification area, derives the colours that area uses,
 * and holds the notification record and recolouring helpers that subclasses share. init must run
 * first: it stores the context and view controller, reads the saved card colour, and derives text
 * colours from that colour's brightness. Only when this app is a listed notification listener and
 * the setting is on does it show the container, call the subclass's initList and call onUpdateAll
 * on the lock's service. The colours live in the companion, so one set is shared by every instance
 * and read later by the adapter and traceView.
 */
package com.welrovan.smart.android.screenlock.locker

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.settings.LockSetting

abstract class INotificationController {

    @JvmField
    protected var container:ViewGroup?=null
    protected lateinit var clearNotification: View
    private var lsvController: LockScreenViewController? = null

    protected lateinit var mContext:Context

    /**
     * Reports false while init has not yet supplied a view controller.
     */
    protected fun isExpandedController():Boolean{
        return lsvController?.isExpanded ?:false
    }

    fun init(context: Context,rootView:View,lock: ScreenLock,isSecured:Boolean,lsvController: LockScreenViewController) {
        this.lsvController = lsvController
        mContext=context
        container=rootView.findViewById(R.id.notifiation_container)
        // The card colour that CustomIconUtils.setLockColor stored from the wallpaper, if any.
        backgroundColor = LockSetting.get().getNotificationBackgroundColor(backgroundColor)
        // Dark cards get white text with light grey secondary text, and light cards get black text
        // with dark grey secondary text.
        textColor= if(isColorDark(backgroundColor)) Color.WHITE else Color.BLACK
        traceTextColor= if(isColorDark(backgroundColor)) 0xFFABABAB.toInt() else 0xFF5C5C5C.toInt()
        // The container is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (isEnabled(mContext) && LockSetting.get().isNotificationEnabled){
            container?.visibility=View.VISIBLE
            initList(lock,rootView,isSecured)
            lock.getService()?.onUpdateAll()
        }else{
            container?.visibility=View.INVISIBLE
        }
    }

    protected abstract fun initList(lock: ScreenLock,rootView:View,isSecured:Boolean)

    companion object{
        private val ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners"
        @JvmField
        var backgroundColor: Int = 0xFF0A45A8.toInt()
        @JvmField
        var textColor = Color.WHITE
        var traceTextColor = Color.WHITE

        // A colour counts as dark when its weighted luminance is under 128. For example, the
        // default 0xFF0A45A8 gives 10*0.299 + 69*0.587 + 168*0.114 ≈ 62.6, so the text is white.
        fun isColorDark(color: Int): Boolean {
            val luminance =
                Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
            return luminance < 128.0
        }

        /**
         * Returns true if the NotificationListener is enabled.
         */
        @JvmStatic
        fun isEnabled(context: Context?): Boolean {
            // The secure setting holds colon-separated flattened component names, and any entry
            // whose package equals this app's package counts as enabled. A null context or any
            // thrown exception gives false.
            try {
                val packageName = context!!.packageName
                val flat = Settings.Secure.getString(
                    context.contentResolver,
                    ENABLED_NOTIFICATION_LISTENERS
                )
                if (!TextUtils.isEmpty(flat)) {
                    val names = flat.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    for (i in names.indices) {
                        val cn: ComponentName? = ComponentName.unflattenFromString(names[i])
                        if (cn != null) {
                            if (TextUtils.equals(packageName, cn.packageName)) {
                                return true
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                return false
            }
            return false
        }

        /**
         * Recolors a remote notification view so it fits the lock screen background.
         */
        @JvmStatic
        fun traceView(v: View, bean: NTBean) {
            // Walks the view tree depth first. The ImageButton check must come before the
            // ImageView branch because an ImageButton is also an ImageView, so buttons get a
            // transparent background instead of the tint.
            if (v is ViewGroup) {
                for (i in 0..<v.childCount) {
                    val child: View = v.getChildAt(i)
                    traceView(child, bean)
                }
            } else if (v is ImageButton) {
                v.setBackgroundColor(Color.TRANSPARENT)
            } else if (v is TextView) {
                // Only on API levels Q through S is a text equal to the app name hidden, and not
                // when the app name also equals the title.
                if(Build.VERSION.SDK_INT in Build.VERSION_CODES.Q .. Build.VERSION_CODES.S ){
                    if(isAppName(v.text.toString(),bean)) v.visibility=View.INVISIBLE
                }
                v.setTextColor(traceTextColor)
            } else if (v is ImageView) {
                // Other images get the card colour at alpha 170, except the view with
                // android.R.id.icon, which keeps its background.
                val bgColor = INotificationController.backgroundColor
                val alpha = 170
                val r = Color.red(bgColor)
                val g = Color.green(bgColor)
                val b = Color.blue(bgColor)
                val newColor = Color.argb(alpha, r, g, b)
                if(v.id != android.R.id.icon){
                    v.setBackgroundColor(newColor)
                }
            }
        }

        private fun isAppName(text: String, bean: NTBean): Boolean {
            if (text == bean.appName) {
                if(bean.appName!=bean.title) return true
            }
            return false
        }

        // Holds one posted notification as shown on the lock screen; postTime orders the adapter's
        // list and time is what the row displays.
        class NTBean {
            @JvmField
            var title: String = ""
            @JvmField
            var content: String = ""
            @JvmField
            var mId:Int = 0
            @JvmField
            var pIntent: PendingIntent?=null
            @JvmField
            var viewSmall: RemoteViews?=null
            @JvmField
            var packageName: String?=null
            @JvmField
            var appName: String?=null
            @JvmField
            var mKey : String?=null
            @JvmField
            var cancelable = false
            @JvmField
            var hasLarge = false
            @JvmField
            var largeIcon: Drawable?=null
            @JvmField
            var appIcon: Drawable?=null
            @JvmField
            var isCustom = false
            @JvmField
            var postTime = 0L
            @JvmField
            var time =0L

            override fun toString(): String {
                return "{mId=$mId,packageName=$packageName,mKey=$mKey,cancelable=$cancelable}"
            }

            /**
             * Matches when id and package are equal and the other key ends with this key. A null
             * key on either side throws, is caught, and falls back to identity comparison.
             */
            override fun equals(other: Any?): Boolean {
                try {
                    if(other is NTBean) {
                        return other.mId==mId && other.mKey!!.endsWith(mKey!!)  && other.packageName==packageName
                    }
                } catch (_: Exception) {
                }
                return super.equals(other)
            }

            override fun hashCode(): Int {
                var result = mId
                result = 31 * result + (packageName?.hashCode() ?: 0)
                result = 31 * result + (mKey?.hashCode() ?: 0)
                return result
            }
        }
    }

    abstract fun update()

    abstract fun onItemsAdded(mNotificationList: List<NTBean>)

    abstract fun unregister()

    abstract fun onRemoved(id: Int, key: String?, packageName: String?)
}
