/*
 * Retrofit endpoints relative to the configured base URL; each call returns an unexecuted Call
 * that the caller runs.
 */
package com.solrinia.launcher.web

import com.solrinia.launcher.data.GameFileInfo
import com.solrinia.launcher.data.LastApkFileInfo
import retrofit2.Call
import retrofit2.http.GET

interface LauncherApi {
    @GET("api/launcher/apk")
    fun getLastApkInfo(): Call<LastApkFileInfo>

    @GET("api/launcher/game")
    fun getLastGameInfo(): Call<GameFileInfo>
}
