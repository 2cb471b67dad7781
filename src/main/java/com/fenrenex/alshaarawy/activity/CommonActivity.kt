/*
 * Base activity: each screen gets its own TrackService and SettingsService, can show an
 * interstitial, and registers itself for the static title setter.
 */
package com.fenrenex.alshaarawy.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import ads.InterstitialAd
import com.fenrenex.alshaarawy.utils.SettingsService
import com.fenrenex.alshaarawy.utils.TrackService

open class CommonActivity : AppCompatActivity() {

    val trackService = TrackService()
    val settingsService = SettingsService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each creation replaces the reference, so setToolbarTitle reaches the last screen
        // created, not necessarily the visible one.
        activity = this
    }

    fun showInterstitial() {
        InterstitialAd.show()
    }

    companion object {
        // The activity created last, whose action bar setToolbarTitle sets
        private var activity: CommonActivity? = null

        fun setToolbarTitle(title: String?) {
            activity?.title = title
        }
    }
}
