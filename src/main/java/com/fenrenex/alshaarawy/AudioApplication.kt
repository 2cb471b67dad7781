/*
 * Stores the application context statically at start, for services that are built without one.
 */
package com.fenrenex.alshaarawy

import android.app.Application
import android.content.Context

class AudioApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        var appContext: Context? = null
    }
}
