/*
 * Starts FileCheckService, which stores the list of game files that need fetching.
 */
package com.solrinia.launcher.model

import android.content.Context
import android.content.Intent
import com.solrinia.launcher.service.FileCheckService

object ObjectFileCheck {
    fun startService(context: Context) {
        context.startService(Intent(context, FileCheckService::class.java))
    }
}
