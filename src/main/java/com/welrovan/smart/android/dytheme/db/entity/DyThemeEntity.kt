package com.welrovan.smart.android.dytheme.db.entity

import org.json.JSONArray
import org.json.JSONObject

/**
 * A catalogue theme. A package name starting with "_" is a downloadable theme, anything else a
 * theme app in the store.
 */
data class DyThemeEntity(
    val id: Int = 0,
    val packageName: String,
    val name: String,
    val image: String = "",
    val sourceId: Int = 0,
    val tagIds: List<Int> = listOf(),
    val categoryIds: List<Int> = listOf(),
    val colorIds: List<Int> = listOf(),
    val enabled: Boolean = true,
) {
    /**
     * The keys "package", "name" and "image" match DyThemeDetailActivity's extra names. Tags are
     * given as names, since the entity holds only ids.
     */
    fun toJSon(tags: List<String>): JSONObject = JSONObject()
        .put("package", packageName)
        .put("name", name)
        .put("image", image)
        .put("tags", JSONArray(tags))
}

/** A named tag, colour or category with the server's id for it. */
data class DyTagEntity(val name: String, val remoteId: Int)
