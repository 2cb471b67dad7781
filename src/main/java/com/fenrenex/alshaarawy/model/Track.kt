package com.fenrenex.alshaarawy.model

import com.fenrenex.alshaarawy.utils.TrackService

class Track(var title: String?, var url: String?, var path: String? = null, var duration: Int? = 0, var id: Long? = null) {

    // Selected in the list's download mode; not stored
    var download: Boolean = false

    fun save() {
        TrackService().updateTrack(this)
    }
}
