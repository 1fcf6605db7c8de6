/*
 * Tests the theme catalogue sync and screens against a local HTTP server whose path-to-response
 * map each test fills. result_main.json lists sources, each with an update time and a deleted
 * flag; each source JSON lists themes; and theme zips are served by path.
 * ThemesRepository.loadThemes runs with a recording listener to check which themes are added for a
 * given source time, deletion or failure, and what the offline path reads from the database. One
 * test goes through the themes list, the detail screen and apply.
 */
package com.welrovan.smart.android.dytheme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.welrovan.smart.android.AppTestCase
import com.welrovan.smart.android.R
import com.welrovan.smart.android.WallpaperShadow
import com.welrovan.smart.android.diy.themepack.CustomIconUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.ThemesRepository
import com.welrovan.smart.android.settings.ui.ThemeDetailActivity
import com.welrovan.smart.android.settings.ui.ThemesActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ThemeCatalogueTest : AppTestCase() {
    /**
     * Path to (status, body); unknown paths answer 404 with no body.
     */
    private val pages = mutableMapOf<String, Pair<Int, ByteArray>>()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = pages[exchange.requestURI.path] ?: (404 to ByteArray(0))
            // -1 tells HttpExchange there is no body, while 0 would mean a chunked one of any
            // length.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        // Set before each test and cleared after it, so the repository fetches from this server's
        // port.
        System.setProperty("themes.server", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        System.clearProperty("themes.server")
        server.stop(0)
    }

    private fun page(path: String, json: String) {
        pages[path] = 200 to json.toByteArray()
    }

    private fun sources(vararg sources: String) =
        page("/result_main.json", """{"sources":[${sources.joinToString(",")}]}""")

    /**
     * Source urls carry another host, but the theme lists are found at /name.json on the local
     * server, so only the url's path is requested there.
     */
    private fun source(name: String, time: Long, deleted: Boolean = false) =
        """{"url":"https://themes.example/$name.json","lastUpdateTime":$time,"deleted":$deleted}"""

    /**
     * Each display name is the package with leading underscores trimmed, e.g. _SnowOwlTheme
     * becomes SnowOwlTheme, which the detail title check expects.
     */
    private fun themes(name: String, vararg themes: String) = page(
        "/$name.json",
        """{"themes":[${themes.joinToString(",") { """{"package":"$it","name":"${it.trimStart('_')}","image":"","tags":["Dark"]}""" }}]}"""
    )

    /**
     * Records listener calls; with fail set, onAdded throws after recording, so the repository's
     * error handling can be observed.
     */
    private class Sync : ThemesRepository.IThemeSyncListener {
        val added = mutableListOf<String>()
        var error: String? = null
        var success = false
        var calls = 0
        var fail = false
        override suspend fun onAdded(themes: List<DyThemeEntity>) {
            calls++
            added += themes.map { it.packageName }
            if (fail) throw IllegalStateException("listener failed")
        }

        override suspend fun onError(message: String) {
            error = message
        }

        override suspend fun onSuccess() {
            success = true
        }
    }

    /**
     * runBlocking waits for the whole suspend sync, so the record is complete on return.
     */
    private fun sync(): Sync {
        val sync = Sync()
        runBlocking { ThemesRepository.loadThemes(app, DyThemesDatabase.getInstance(app), sync) }
        return sync
    }

    /**
     * Polls up to 400 times, 25 ms apart (about 10 seconds), idling the main looper between checks
     * so posted UI updates land; throws AssertionError on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(25)
            ShadowLooper.idleMainLooper()
        }
        throw AssertionError("timed out")
    }

    @Test
    fun theCatalogueIsListedOpenedAndApplied() {
        // Source b is deleted, so only source a's two themes are listed.
        sources(source("a", 1), source("b", 1, deleted = true))
        themes("a", "_SnowOwlTheme", "com.welrovan.smart.theme.sky")
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("theme.xml"))
            out.write("""<theme><color name="clock_date" value="#FF0000FF"/></theme>""".toByteArray())
            out.putNextEntry(ZipEntry("images/wallpaper.jpg"))
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
        // The zip is served at the path the catalogue fetches for _SnowOwlTheme.
        pages["/uploads/themes/zip/2024/05/04/1714811025806-_SnowOwlTheme.zip"] = 200 to zip.toByteArray()

        val themesScreen = Robolectric.buildActivity(ThemesActivity::class.java).setup().get()
        val list = themesScreen.findViewById<ListView>(R.id.themes_list)
        waitFor { list.adapter.count == 2 }
        // Row 0 is _SnowOwlTheme, the first theme of source a.
        shadowOf(list).performItemClick(0)
        val open = shadowOf(themesScreen).nextStartedActivity
        assertEquals(ThemeDetailActivity::class.java.name, open.component!!.className)

        val detail = Robolectric.buildActivity(ThemeDetailActivity::class.java, open).setup().get()
        assertEquals("SnowOwlTheme", detail.findViewById<TextView>(R.id.theme_title).text.toString())
        detail.findViewById<TextView>(R.id.theme_apply).performClick()
        // Apply downloads the zip and sets its blue wallpaper in the background, so the test polls
        // WallpaperShadow.
        waitFor { WallpaperShadow.wallpaper != null }
        assertEquals("_SnowOwlTheme", CustomIconUtils.getCurrentPack(app))
        val pixel = WallpaperShadow.wallpaper!!.getPixel(5, 5)
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16)
    }

    @Test
    fun aSourceIsFetchedAgainOnlyWhenItsTimeIsNewer() {
        sources(source("a", 5))
        themes("a", "com.welrovan.smart.theme.one")
        assertEquals(listOf("com.welrovan.smart.theme.one"), sync().added)
        themes("a", "com.welrovan.smart.theme.two")
        assertEquals(listOf("com.welrovan.smart.theme.one"), sync().added) // same time: the database
        sources(source("a", 4))
        assertEquals(listOf("com.welrovan.smart.theme.one"), sync().added) // older time: the database
        sources(source("a", 6))
        // Time 6 beats the stored 5, so the source is read again and only theme two is reported.
        assertEquals(listOf("com.welrovan.smart.theme.two"), sync().added)
    }

    @Test
    fun aDeletedSourceDisablesItsThemesAndAFailingOneDoesNotStopTheOthers() {
        sources(source("a", 1), source("b", 1))
        themes("a", "com.welrovan.smart.theme.one")
        themes("b", "com.welrovan.smart.theme.two")
        assertEquals(2, sync().added.size)
        // The missing source gets a 404, the deleted flag on a disables theme one, and b still
        // syncs; success stays true despite the 404.
        sources(source("missing", 1), source("a", 1, deleted = true), source("b", 1))
        val sync = sync()
        assertTrue(sync.success)
        assertEquals(listOf("com.welrovan.smart.theme.two"), sync.added)
        val db = DyThemesDatabase.getInstance(app)
        // Theme one drops out of the play list, while source a's row stays with deleted set.
        assertEquals(listOf("com.welrovan.smart.theme.two"), db.dyThemesDao().getAllPlayThemes().map { it.packageName })
        assertTrue(db.sourceDao().getSourceByUrl("https://themes.example/a.json")!!.deleted)
    }

    @Test
    fun aFailingListenerIsCalledOnceAndTheErrorReported() {
        sources(source("a", 1), source("b", 1))
        themes("a", "com.welrovan.smart.theme.one")
        themes("b", "com.welrovan.smart.theme.two")
        val sync = Sync().apply { fail = true }
        runBlocking { ThemesRepository.loadThemes(app, DyThemesDatabase.getInstance(app), sync) }
        // onAdded runs once, for source a, and its exception ends the sync: b is never reported,
        // and onError gets the prefixed message instead of onSuccess being called.
        assertEquals(1, sync.calls)
        assertEquals("Error handling response: listener failed", sync.error)
        assertFalse(sync.success)
    }

    @Test
    fun offlineTheDatabaseIsReadAndAnEmptyBodyIsAnError() {
        // An empty result_main.json counts as an error, not as a list with no sources.
        page("/result_main.json", "")
        val empty = sync()
        assertEquals("Empty response from server", empty.error)

        sources(source("a", 1))
        themes("a", "com.welrovan.smart.theme.one")
        sync()
        // With the server stopped and no active network, sync reads the database instead, still
        // reports success and lists theme one again.
        server.stop(0)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = sync()
        assertTrue(offline.success)
        assertEquals(listOf("com.welrovan.smart.theme.one"), offline.added)
    }
}
