/*
 * Blocking HTTP GET helpers that return catalogue JSON as text, passing each url through serverUrl
 * first. A non-200 response or a network failure surfaces as an IOException. On Android they must
 * run off the main thread.
 */
@file:JvmName("ThemesApi")

package com.welrovan.smart.android.dytheme.repository

import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val SERVER = "https://themes.example"

/**
 * The system property "themes.server" (for example http://127.0.0.1:8080) replaces the catalogue
 * server's address in a url; without it the url is used as it is.
 */
fun serverUrl(url: String): String {
    val server = System.getProperty("themes.server") ?: return url
    // Only a leading server part is swapped, and a trailing slash on the property value is dropped
    // so that the path is not doubled.
    return if (url.startsWith(SERVER)) server.trimEnd('/') + url.substring(SERVER.length) else url
}

fun fetchThemesResponse(): String = httpGet(ThemesRepository.URL)

fun fetchPlayThemesResponse(): String = httpGet(ThemesRepository.URL)

fun fetchSourceThemes(source: SourceEntity): String = httpGet(source.url)

private fun httpGet(url: String): String {
    val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        // Reading responseCode sends the request, with 15-second connect and read timeouts.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP ${connection.responseCode} for $url")
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
