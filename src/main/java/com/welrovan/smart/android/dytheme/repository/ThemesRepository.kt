/*
 * Syncs theme data from a server into the local database. loadThemes and loadPlayThemesInBg check
 * the network and fetch a response on the IO dispatcher. handleResponse then parses its "sources"
 * array, and loopNext walks the sources one at a time, each step awaiting the previous one through
 * a suspend callback. Each source is either disabled as deleted, served from the database when its
 * stored timestamp is not older, or refetched and written by insertOrUpdateThemes, which also
 * caches a JSON file. The tag, color and category lookup maps belong to this object, so every sync
 * running through it shares them.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.toListUpper
import com.welrovan.smart.android.dytheme.utils.toPlayTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ThemesRepository {
    /**
     * Maps an uppercase tag name to its remoteId. insertOrUpdateThemes fills it from the database
     * when it is empty, and loopNext clears it when a sync ends.
     */
    private val allTags = mutableMapOf<String, Int>()
    private val allColors = mutableMapOf<String, Int>()
    private val allCategories = mutableMapOf<String, Int>()

    const val URL = "https://themes.example/result_main.json"

    internal fun logMessage(message: String) {
    }

    /**
     * Returns true only if the sync reaches onSuccess. Being offline, any thrown exception, or an
     * onError call all leave it false. For example, an empty server response makes handleResponse
     * call onError, so the result is false.
     */
    suspend fun loadPlayThemesInBg(
        context: Context,
        db: DyThemesDatabase,
    ): Boolean {
        if (!context.isNetworkAvailable()) {
            return false
        }

        // The chain below is awaited in full before handleResponse returns, so onSuccess has
        // already run, if it runs at all, by the time this is read.
        var result = false

        try {
            val serverResponse = withContext(Dispatchers.IO) { fetchPlayThemesResponse() }
            handleResponse(context, db, serverResponse, object : IThemeSyncListener {
                override suspend fun onAdded(themes: List<DyThemeEntity>) {
                }

                override suspend fun onError(message: String) {
                }

                override suspend fun onSuccess() {
                    result = true
                }
            })
        } catch (e: Exception) {
            return false
        }

        return result
    }

    /**
     * Offline, the listener gets every stored play theme in one onAdded call, then onSuccess.
     * Online, it gets one onAdded per non-deleted source. Any exception that escapes, including
     * one thrown by the listener itself, is reported through onError.
     */
    suspend fun loadThemes(
        context: Context,
        db: DyThemesDatabase,
        callback: IThemeSyncListener,
    ) {
        try {
            if (!context.isNetworkAvailable()) {
                callback.onAdded(
                    db.dyThemesDao().getAllPlayThemes()
                )
                callback.onSuccess()
                return
            }

            val serverResponse = withContext(Dispatchers.IO) { fetchThemesResponse() }

            handleResponse(context, db, serverResponse, callback)
        } catch (e: Exception) {
            callback.onError("Error loading data: ${e.message}")
        }
    }

    /**
     * A null or empty response fails at once. A JSON parse failure is caught here, and so is any
     * failure later in the loop, because loadThemesNext invokes its callback outside its own try.
     */
    private suspend fun handleResponse(
        context: Context,
        db: DyThemesDatabase,
        serverResponse: String?,
        callback: IThemeSyncListener,
    ) {
        if (serverResponse.isNullOrEmpty()) {
            callback.onError("Empty response from server")

            return
        }

        try {
            val result = JSONObject(serverResponse)

            val allSources = mutableListOf<SourceEntity>()

            result.optJSONArray("sources")?.also { sources ->
                for (i in 0 until sources.length()) {
                    val source = sources.getJSONObject(i) ?: continue

                    allSources += SourceEntity.fromJson(source)
                }
            }

            // Processing starts at the first source and moves forward by recursion rather than by
            // a loop.
            loopNext(context, db, allSources, 0, callback)

        } catch (e: Exception) {
            callback.onError("Error handling response: ${e.message}")
        }
    }

    /**
     * Per-source failures, such as a network or JSON error, are only logged. The callback then
     * gets an empty list and false, so the remaining sources are still processed.
     */
    private suspend fun loadThemesNext(
        context: Context,
        db: DyThemesDatabase,
        sourceItem: SourceEntity,
        callback: suspend (List<DyThemeEntity>, Boolean?) -> Unit
    ) {
        var result: Pair<List<DyThemeEntity>, Boolean> = listOf<DyThemeEntity>() to false
        try {

            // Get link from db
            val sourceInDb = db.sourceDao().getSourceByUrl(sourceItem.url)

            val dbTime = sourceInDb?.lastUpdateTime
            val webTime = sourceItem.lastUpdateTime
            logMessage("Time=> db:$dbTime ,web:$webTime")

            // Equal timestamps count as up to date. With db 100 and web 100 the stored themes are
            // used, while web 120 triggers a refetch.
            if (sourceInDb != null && sourceInDb.lastUpdateTime >= sourceItem.lastUpdateTime) {
                // load themes from db and return
                result = db.dyThemesDao().getAllPlayThemesBySource(sourceInDb.id) to false
            } else {
                val allThemesResponse = withContext(Dispatchers.IO) {
                    fetchSourceThemes(sourceItem)
                }

                val sourceThemes = JSONObject(allThemesResponse)

                // Keeping the stored row id makes the later save update that row. An unseen source
                // gets 0, which insertOrUpdateThemes treats as needing an insert first.
                val sourceFromServer = sourceItem.copy(id = sourceInDb?.id ?: 0)

                val newInsertions =
                    insertOrUpdateThemes(context, db, sourceThemes, sourceFromServer)

                result = newInsertions to true
            }

        } catch (e: Exception) {
            logMessage("Error while loading themes from ${sourceItem.url} \n ${e.message} ")
        }
        // Called once, outside the try, so a failure further down the chain is not caught here.
        callback(result.first, result.second)
    }

    /**
     * Each source adds one level of nested suspend calls. Deleted sources produce no onAdded call
     * before the loop moves on.
     */
    internal suspend fun loopNext(
        context: Context,
        db: DyThemesDatabase,
        allSources: MutableList<SourceEntity>,
        current: Int,
        callback: IThemeSyncListener
    ) {
        if (current >= allSources.size) {
            logMessage("All links loaded Time to end loop ")
            // Clearing forces the next sync to reload the lookups from the database, so tags added
            // in between are seen.
            allColors.clear()
            allTags.clear()
            allCategories.clear()
            callback.onSuccess()

            return
        }
        val sourceItem = allSources[current]

        if (sourceItem.deleted) {
            deleteSource(db, sourceItem)
            return loopNext(context, db, allSources, current + 1, callback)
        }

        // The fetched-from-server flag is ignored, so stored and fresh themes are reported the
        // same way.
        loadThemesNext(context, db, sourceItem) { themes, _ ->
            callback.onAdded(themes)
            loopNext(context, db, allSources, current + 1, callback)
        }
    }

    /**
     * An unknown url is ignored. The source is marked deleted with count 0 only when at least one
     * theme row was actually disabled.
     */
    private suspend fun deleteSource(db: DyThemesDatabase, sourceItem: SourceEntity) {
        val sourceInDb = db.sourceDao().getSourceByUrl(sourceItem.url)
        if (sourceInDb == null) {
            // ignore
        } else {
            val affectedRows = db.dyThemesDao().disableBySource(sourceInDb.id)
            logMessage("disabled themes of source: ${sourceInDb.url} affected rows: $affectedRows")
            if (affectedRows > 0) {
                sourceInDb.count = 0
                sourceInDb.deleted = true
                db.sourceDao().updateSource(sourceInDb)

                logMessage("Mark source to deleted in db: ${sourceInDb.id}")
            }
        }
    }

    /**
     * Returns the entities stored for this source. Any error escaping the inner steps is
     * swallowed: the items collected so far are returned and the source count is not saved.
     */
    private suspend fun insertOrUpdateThemes(
        context: Context,
        db: DyThemesDatabase,
        sourceThemes: JSONObject,
        source: SourceEntity
    ): MutableList<DyThemeEntity> {
        val newItems = mutableListOf<DyThemeEntity>()

        try {

            // Loaded lazily once per sync and keyed by uppercase name, so the uppercased tags from
            // toListUpper match them directly.
            if (allColors.isEmpty()) {
                val dbColors = db.dyColorsDao().getColors(TagType.Theme)
                allColors.putAll(dbColors.associateBy { it.name.uppercase() }
                    .mapValues { it.value.remoteId }.toSortedMap())
            }

            if (allTags.isEmpty()) {
                val dbTags = db.dyTagsDao().getTags(TagType.Theme)
                allTags.putAll(dbTags.associateBy { it.name.uppercase() }
                    .mapValues { it.value.remoteId }.toSortedMap())
            }

            if (allCategories.isEmpty()) {
                val dbCategories = db.dyCategoriesDao().getCategories(TagType.Theme)
                allCategories.putAll(dbCategories.associateBy { it.name.uppercase() }
                    .mapValues { it.value.remoteId }.toSortedMap())
            }

            val themesDao = db.dyThemesDao()

            // An id of 0 means the source is new. It is inserted and read back by url to get its
            // generated id, falling back to 0 if that lookup finds nothing.
            val sourceId = source.id.takeIf { it != 0 } ?: run {
                db.sourceDao().insertOrUpdate(source)
                db.sourceDao().getSourceByUrl(source.url)?.id ?: 0
            }

            val sourceInDb = source.copy(id = sourceId)

            val themesJson = JSONObject()
            val allThemes = JSONArray()
            sourceThemes.optJSONArray("themes")?.also { themes ->
                for (i in 0 until themes.length()) {
                    val theme = themes.getJSONObject(i) ?: continue
                    val tagsArray = theme.optJSONArray("tags")
                    val tags =
                        tagsArray?.toListUpper() ?: listOf()

                    // An entry missing a required field is skipped, so the rest of the source is
                    // still stored and counted.
                    val item = try {
                        if (tags.isNotEmpty()) {
                            // Each tag is looked up in all three maps, and a tag found in none is
                            // dropped. For example, tags [RED, DARK] with only RED in the colors
                            // map give cli with one id, and ti and cti are empty.
                            val ti = tags.mapNotNull { allTags[it] }
                            val cti = tags.mapNotNull { allCategories[it] }
                            val cli = tags.mapNotNull { allColors[it] }

                            logMessage("Tags of ${theme.getString("name")}, ${tags.size}, TI:${ti.size}, CTI: ${cti.size}, CLI: ${cli.size}")

                            theme.toPlayTheme(
                                sourceInDb,
                                ti,
                                cti,
                                cli
                            )

                        } else {
                            theme.toPlayTheme(sourceInDb)
                        }
                    } catch (e: Exception) {
                        logMessage("Skipped theme $i: ${e.message}")
                        continue
                    }

                    // The cache record is built from the same tags and entity that are stored
                    // next.
                    allThemes.put(item.toJSon(tags))

                    val inserted = themesDao.insertOrUpdate(item)
                    newItems.add(inserted)
                }
            }

            // The file is named after the last path segment of the source url, so
            // ".../x/themes.json" becomes "themes.json".
            val fileName = sourceInDb.url.split("/").last()

            // Cache the source's themes as a JSON file
            try {
                logMessage("FileName = ${fileName}")
                // A failure writing the cache is only printed, so the source count below is still
                // saved.
                val themeDir = File(context.cacheDir, "/.cmm_launcher")
                if (!themeDir.exists()) {
                    themeDir.mkdirs()
                }
                val themeFile = File(themeDir, fileName)
                themesJson.put("themes", allThemes)
                ThemeUtils.get().writeToFile(themeFile, themesJson.toString(2))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Saving the source here also stores its server timestamp, so the next sync with the
            // same timestamp reads these themes from the database.
            sourceInDb.count = newItems.size
            db.sourceDao().insertOrUpdate(sourceInDb)

            return newItems

        } catch (e: Exception) {
        }

        return newItems
    }

    /**
     * onAdded may be called several times, once per processed source, followed by a single
     * onSuccess. A failure after some onAdded calls still ends with onError.
     */
    interface IThemeSyncListener {
        suspend fun onAdded(themes: List<DyThemeEntity>)
        suspend fun onError(message: String)
        suspend fun onSuccess()
    }
}
