/*
 * Shows an About dialog with the app's version and two links. onCreateView inflates the layout,
 * removes the dialog title, and wires both link views to this fragment's onClick. It also appends
 * the installed version name to the version label's text. A click opens the matching URL string
 * resource through an app chooser.
 */
package com.fenrenex.alshaarawy.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.fenrenex.alshaarawy.R

class AboutFragment : DialogFragment() , View.OnClickListener{

    private var facebookTV: TextView?=null
    private var websiteTV:TextView?=null
    private var versionTV: TextView?=null


    /**
     * Looks up this package's own versionName and returns the empty default on
     * NameNotFoundException.
     */
    private fun getAppVersionName(): String {
        var versionName = ""
        try {
            val packageInfo = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return versionName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        // Window features have to be requested before the dialog's content view is set.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)


        facebookTV=view.findViewById(R.id.fenrenexFacebook)
        websiteTV=view.findViewById(R.id.fenrenexWebsite)
        versionTV=view.findViewById(R.id.aboutVersion)

        facebookTV!!.setOnClickListener(this)
        websiteTV!!.setOnClickListener(this)

        // Appends to the label's layout text, separated by a space.
        versionTV!!.text= "${versionTV!!.text} ${getAppVersionName()}"

        return view
    }

    override fun onClick(v: View) {
        // Clicks from views other than the two links are ignored.
        when (v.id){
            R.id.fenrenexFacebook->goToUrl(resources.getString(R.string.face_url))
            R.id.fenrenexWebsite->goToUrl(resources.getString(R.string.web_url))
        }
    }

    private fun goToUrl(url: String) {
        val uriUrl = Uri.parse(url)
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
        // The chooser asks which app should handle the ACTION_VIEW link.
        startActivity(Intent.createChooser(launchBrowser, getString(R.string.chooser_title)))
    }
}
