package com.fenrenex.alshaarawy

import android.app.Activity
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: launches the launcher activity that the manifest declares, with the
 * app's own Application, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get() as AppCompatActivity
        println("== " + activity.supportActionBar!!.title)
        val list = activity.findViewById<ListView>(R.id.track_list_view)
        for (i in 0 until list.childCount)
            println(list.getChildAt(i).findViewById<TextView>(R.id.fragment_track_list_text_view).text)
    }
}
