/*
 * Checks that paths, durations and a new track, written through TrackService or Track.save, are
 * read back by a fresh TrackService.
 */
package com.fenrenex.alshaarawy

import com.fenrenex.alshaarawy.model.Track
import com.fenrenex.alshaarawy.utils.TrackService

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackServiceTest {

    @Test
    fun savedPathsDurationsAndNewTracksAreReadBack() {
        val tracks = TrackService().tracks
        tracks[0].path = "/lectures/1.mp3"
        tracks[0].duration = 5000
        TrackService().updateTrack(tracks[0])
        tracks[1].duration = 7000
        tracks[1].save()
        // Having no id, this track is inserted and comes last in id order.
        Track("Lecture 5", "https://example.org/lectures/5.mp3").save()

        val stored = TrackService().tracks
        assertEquals("/lectures/1.mp3", stored[0].path)
        assertEquals(5000, stored[0].duration)
        assertEquals(7000, stored[1].duration)
        // One row more shows that the two updates changed rows rather than adding any.
        assertEquals(tracks.size + 1, stored.size)
        assertEquals("Lecture 5", stored.last().title)
    }
}
