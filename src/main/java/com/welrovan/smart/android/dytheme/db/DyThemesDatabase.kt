/*
 * One SQLiteOpenHelper per process, reached through getInstance, with DAO inner classes that share
 * its readable and writable databases. Themes keep their tag, category and colour ids as
 * comma-joined text, which the query path splits back into lists. Sources are upserted by url and
 * themes by package name. A single tags table holds colours, tags and categories, told apart by a
 * kind column fixed per DAO and a type column taken from TagType.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrovan.smart.android.dytheme.db.entity.DyTagEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

/**
 * The theme catalogue's SQLite store: sources, their themes, and the named tags, colours and
 * categories that themes refer to by remote id.
 */
class DyThemesDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "dy_themes.db", null, 1) {

    /**
     * Because url and package_name are UNIQUE, a second insert of the same key throws from
     * insertOrThrow instead of adding a duplicate row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sources (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, " +
                "last_update_time INTEGER NOT NULL, deleted INTEGER NOT NULL, count INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE themes (id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL UNIQUE, " +
                "name TEXT NOT NULL, image TEXT NOT NULL, source_id INTEGER NOT NULL, tag_ids TEXT NOT NULL, " +
                "category_ids TEXT NOT NULL, color_ids TEXT NOT NULL, enabled INTEGER NOT NULL)"
        )
        // This table has no primary key or unique column, so rows are told apart only by their
        // values.
        db.execSQL("CREATE TABLE tags (kind TEXT NOT NULL, type TEXT NOT NULL, name TEXT NOT NULL, remote_id INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Each call returns a new DAO object. The DAOs keep no state except TagsDao's kind.
     */
    fun dyThemesDao() = ThemesDao()
    fun sourceDao() = SourceDao()
    fun dyColorsDao() = TagsDao("color")
    fun dyTagsDao() = TagsDao("tag")
    fun dyCategoriesDao() = TagsDao("category")

    inner class ThemesDao {
        // Returns only enabled rows, ordered by id.
        fun getAllPlayThemes(): List<DyThemeEntity> = query("enabled = 1", arrayOf())

        fun getAllPlayThemesBySource(sourceId: Int): List<DyThemeEntity> =
            query("enabled = 1 AND source_id = ?", arrayOf(sourceId.toString()))

        /** Disables the source's enabled themes; returns how many changed. */
        fun disableBySource(sourceId: Int): Int = writableDatabase.update(
            "themes", ContentValues().apply { put("enabled", 0) },
            "source_id = ? AND enabled = 1", arrayOf(sourceId.toString())
        )

        /** Stores the theme under its package name, keeping the row's id; returns the stored row. */
        fun insertOrUpdate(theme: DyThemeEntity): DyThemeEntity {
            val values = ContentValues().apply {
                put("package_name", theme.packageName)
                put("name", theme.name)
                put("image", theme.image)
                put("source_id", theme.sourceId)
                put("tag_ids", theme.tagIds.joinToString(","))
                put("category_ids", theme.categoryIds.joinToString(","))
                put("color_ids", theme.colorIds.joinToString(","))
                put("enabled", if (theme.enabled) 1 else 0)
            }
            val db = writableDatabase
            // The count of rows that update changed decides the path: 0 means no row has this
            // package name yet, so one is inserted. insertOrThrow raises SQLException if that
            // insert fails.
            if (db.update("themes", values, "package_name = ?", arrayOf(theme.packageName)) == 0) {
                db.insertOrThrow("themes", null, values)
            }
            // The row is read back so that the returned entity carries the database id. first()
            // throws if no row matches.
            return query("package_name = ?", arrayOf(theme.packageName)).first()
        }

        // generateSequence stops at the first null, which is when moveToNext returns false. It
        // yields the same cursor each time, so each row is mapped before the next move. toList
        // runs inside use, so every row is read before the cursor is closed.
        private fun query(where: String, args: Array<String>): List<DyThemeEntity> =
            readableDatabase.query("themes", null, where, args, null, null, "id").use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map {
                    DyThemeEntity(
                        id = it.int("id"),
                        packageName = it.string("package_name"),
                        name = it.string("name"),
                        image = it.string("image"),
                        sourceId = it.int("source_id"),
                        tagIds = it.ids("tag_ids"),
                        categoryIds = it.ids("category_ids"),
                        colorIds = it.ids("color_ids"),
                        enabled = it.int("enabled") == 1,
                    )
                }.toList()
            }
    }

    inner class SourceDao {
        /**
         * url is UNIQUE, so at most one row matches; when none does, the result is null.
         */
        fun getSourceByUrl(url: String): SourceEntity? =
            readableDatabase.query("sources", null, "url = ?", arrayOf(url), null, null, null).use { c ->
                if (!c.moveToFirst()) null else SourceEntity(
                    id = c.int("id"),
                    url = c.string("url"),
                    lastUpdateTime = c.getLong(c.getColumnIndexOrThrow("last_update_time")),
                    deleted = c.int("deleted") == 1,
                    count = c.int("count"),
                )
            }

        /**
         * Rows are matched by id. An entity still holding the default id 0 matches nothing,
         * because AUTOINCREMENT ids start at 1, and 0 is returned.
         */
        fun updateSource(source: SourceEntity): Int =
            writableDatabase.update("sources", values(source), "id = ?", arrayOf(source.id.toString()))

        /** Stores the source under its url. */
        fun insertOrUpdate(source: SourceEntity) {
            val db = writableDatabase
            // Matching by url rather than id lets a source parsed from JSON with id 0 still find
            // its row. If no row changes, a new row is inserted.
            if (db.update("sources", values(source), "url = ?", arrayOf(source.url)) == 0) {
                db.insertOrThrow("sources", null, values(source))
            }
        }

        /**
         * id is never written, so SQLite assigns it on insert and an update leaves it unchanged.
         */
        private fun values(source: SourceEntity) = ContentValues().apply {
            put("url", source.url)
            put("last_update_time", source.lastUpdateTime)
            put("deleted", if (source.deleted) 1 else 0)
            put("count", source.count)
        }
    }

    inner class TagsDao(private val kind: String) {
        /**
         * Filters by this DAO's kind ("color", "tag" or "category") and the TagType's name; kind
         * "tag" with TagType.Theme matches type "Theme".
         */
        private fun all(type: TagType): List<DyTagEntity> = readableDatabase.query(
            "tags", arrayOf("name", "remote_id"), "kind = ? AND type = ?", arrayOf(kind, type.name),
            null, null, null
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .map { DyTagEntity(it.string("name"), it.int("remote_id")) }.toList()
        }

        /**
         * All three getters run the same query, so the rows returned depend only on the DAO's
         * kind, not on which getter is called.
         */
        fun getColors(type: TagType) = all(type)
        fun getTags(type: TagType) = all(type)
        fun getCategories(type: TagType) = all(type)
    }

    companion object {
        @Volatile
        private var instance: DyThemesDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): DyThemesDatabase = instance ?: synchronized(this) {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from building two helpers.
            // The application context is stored so that no activity is held.
            instance ?: DyThemesDatabase(context.applicationContext).also { instance = it }
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException for a column that is not in the
         * cursor, so every projection must include the columns read from it.
         */
        private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
        private fun Cursor.string(column: String) = getString(getColumnIndexOrThrow(column))
        /**
         * "3,7" gives [3, 7]. An empty string splits to one empty piece, which toIntOrNull drops,
         * giving an empty list.
         */
        private fun Cursor.ids(column: String) = string(column).split(",").mapNotNull { it.toIntOrNull() }
    }
}
