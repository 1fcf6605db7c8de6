package com.welrovan.smart.android.dytheme.db.entity

import org.json.JSONObject

/** One catalogue source: the url of its themes' JSON and the time it last changed. */
data class SourceEntity(
    val id: Int = 0,
    val url: String,
    val lastUpdateTime: Long,
    var deleted: Boolean = false,
    var count: Int = 0,
) {
    companion object {
        /**
         * id and count start at 0. A missing lastUpdateTime gives 0, a missing deleted gives
         * false, and a missing url throws JSONException.
         */
        fun fromJson(json: JSONObject) = SourceEntity(
            url = json.getString("url"),
            lastUpdateTime = json.optLong("lastUpdateTime"),
            deleted = json.optBoolean("deleted"),
        )
    }
}
