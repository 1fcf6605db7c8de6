/*
 * Lists theme entries as ThemesRepository's sync delivers them, each row showing a name and an
 * image loaded by Glide. A tap opens a detail screen with the theme's package, name and image. A
 * status line shows loading, then an error message or the empty notice. The loading coroutine runs
 * in a main-dispatcher scope that is cancelled in onDestroy. The companion keeps process-wide
 * flags that say whether AdMob banners and interstitials should be shown.
 */
package com.welrovan.smart.android.settings.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The theme catalogue: themes are listed as the sync adds them, and a tap opens the theme.
 */
class ThemesActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; cancelling the scope in
     * onDestroy stops the sync from touching a destroyed activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var adapter: ArrayAdapter<DyThemeEntity>
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(if (ThemeUtils.isDark) R.style.LauncherSettings_Dark else R.style.LauncherSettings_Light)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_themes)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        status = findViewById(R.id.themes_status)
        adapter = object : ArrayAdapter<DyThemeEntity>(this, R.layout.item_theme, R.id.theme_name) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // super binds the entity's toString into theme_name, and the next lines replace it
                // with the name.
                val view = super.getView(position, convertView, parent)
                val theme = getItem(position)!!
                view.findViewById<TextView>(R.id.theme_name).text = theme.name
                // Glide.with the activity ties the image request to the activity's lifecycle.
                Glide.with(this@ThemesActivity).load(theme.image).into(view.findViewById<ImageView>(R.id.theme_image))
                return view
            }
        }
        val list = findViewById<ListView>(R.id.themes_list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val theme = adapter.getItem(position)!!
            startActivity(
                Intent(this, ThemeDetailActivity::class.java)
                    .putExtra(DyThemeDetailActivity.EXTRA_PACKAGE, theme.packageName)
                    .putExtra(DyThemeDetailActivity.EXTRA_NAME, theme.name)
                    .putExtra(DyThemeDetailActivity.EXTRA_IMAGE, theme.image)
            )
        }
        status.setText(R.string.loading)
        scope.launch {
            ThemesRepository.loadThemes(this@ThemesActivity, DyThemesDatabase.getInstance(this@ThemesActivity),
                object : ThemesRepository.IThemeSyncListener {
                    override suspend fun onAdded(themes: List<DyThemeEntity>) {
                        // Themes whose package is already listed are skipped, so repeated
                        // deliveries add no duplicate rows; each incoming theme is checked against
                        // every current item.
                        adapter.addAll(themes.filter { theme -> (0 until adapter.count).none { adapter.getItem(it)!!.packageName == theme.packageName } })
                    }

                    override suspend fun onError(message: String) {
                        status.visibility = View.VISIBLE
                        // The status line is shown with the message, and rows already added stay
                        // listed.
                        status.text = message
                    }

                    override suspend fun onSuccess() {
                        // The empty notice is visible only when no theme arrived; otherwise the
                        // status line is hidden.
                        status.visibility = if (adapter.isEmpty) View.VISIBLE else View.GONE
                        status.setText(R.string.themes_empty)
                    }
                })
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * These live in the companion, so they last as long as the process and are shared by every
         * caller; nothing stores them.
         */
        private var adMobBannerError = false
        private var adMobInterstitialError = false

        /** AdMob banners stop for the rest of the run after one fails to load. */
        @JvmStatic
        fun shouldShowAdMobBanner() = !adMobBannerError

        @JvmStatic
        fun setAdMobBannerLoaded() {
            // A later successful load clears the flag, so banners are shown again after an earlier
            // failure.
            adMobBannerError = false
        }

        @JvmStatic
        fun setAdMobBannerError() {
            adMobBannerError = true
        }

        @JvmStatic
        fun shouldShowAdMobInterstitial() = !adMobInterstitialError

        @JvmStatic
        fun setAdMobInterstitialLoaded() {
            // The interstitial flag works the same way: it is set on a failure and cleared on a
            // load.
            adMobInterstitialError = false
        }

        @JvmStatic
        fun setAdMobInterstitialError() {
            adMobInterstitialError = true
        }
    }
}
