/*
 * Helpers for the theme code: a connectivity check, a JSON string array read as upper-case
 * strings, and a JSON theme record turned into a DyThemeEntity tied to its source.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import android.net.ConnectivityManager
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import org.json.JSONArray
import org.json.JSONObject

fun Context.isNetworkAvailable(): Boolean {
    // A missing connectivity service or no active network both read as offline.
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return manager?.activeNetworkInfo?.isConnected == true
}

/**
 * Each entry is upper-cased as it is read, so ["ab", "Cd"] becomes ["AB", "CD"].
 */
fun JSONArray.toListUpper(): List<String> = (0 until length()).map { getString(it).uppercase() }

/**
 * "package" and "name" are required because getString throws when they are absent, while a missing
 * "image" falls back to optString's default.
 */
fun JSONObject.toPlayTheme(
    source: SourceEntity,
    tagIds: List<Int> = listOf(),
    categoryIds: List<Int> = listOf(),
    colorIds: List<Int> = listOf(),
) = DyThemeEntity(
    packageName = getString("package"),
    name = getString("name"),
    image = optString("image"),
    sourceId = source.id,
    tagIds = tagIds,
    categoryIds = categoryIds,
    colorIds = colorIds,
)
