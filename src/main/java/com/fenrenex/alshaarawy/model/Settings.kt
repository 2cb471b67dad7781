/*
 * Shuffle and repeat choices, with repeat held as a RepeatMode value; save persists them through
 * SettingsService.
 */
package com.fenrenex.alshaarawy.model

import com.fenrenex.alshaarawy.utils.SettingsService

class Settings(var isPlayingShuffle: Boolean, var playingRepeatMode: Int) {

    enum class RepeatMode(val value: Int) {
        REPEAT_NONE(0), REPEAT_ALL(1), REPEAT_ONE(2)
    }

    fun save() {
        SettingsService().save(this)
    }
}
