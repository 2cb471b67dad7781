/*
 * Persists the shuffle and repeat settings in the private settings preferences file. load reads
 * them into one Settings on first use and caches it in the companion, so every SettingsService
 * returns the same object. save copies a Settings' fields back with apply.
 */
package com.fenrenex.alshaarawy.utils

import android.content.Context

import com.fenrenex.alshaarawy.AudioApplication
import com.fenrenex.alshaarawy.model.Settings

class SettingsService {

    /**
     * Requires AudioApplication.appContext to be set.
     */
    private val preferences = AudioApplication.appContext!!.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Every caller gets the same Settings, so a change saved on the player reaches Controls at once.
     */
    fun load(): Settings {
        if (settings == null)
            settings = Settings(preferences.getBoolean(SHUFFLE, false), preferences.getInt(REPEAT_MODE, Settings.RepeatMode.REPEAT_NONE.value))
        return settings!!
    }

    fun save(settings: Settings) {
        preferences.edit().putBoolean(SHUFFLE, settings.isPlayingShuffle).putInt(REPEAT_MODE, settings.playingRepeatMode).apply()
    }

    companion object {
        private const val SHUFFLE = "shuffle"
        private const val REPEAT_MODE = "repeat_mode"
        private var settings: Settings? = null
    }
}
