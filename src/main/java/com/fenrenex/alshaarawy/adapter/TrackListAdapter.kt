/*
 * Renders each Track of the supplied list as a row, in one of two modes chosen by
 * isDownloadAction. In download mode the row shows one of two floating buttons that reflect
 * track.download. Tapping a button flips that flag on the caller's own Track object and asks the
 * list to redraw, so the selection persists across redraws. In normal mode the row shows the
 * number image and a marker for tracks that UtilFunctions reports as downloaded before.
 */
package com.fenrenex.alshaarawy.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.customView.CustomTextView
import com.fenrenex.alshaarawy.model.Track
import com.fenrenex.alshaarawy.utils.UtilFunctions

class TrackListAdapter(context: Context, private val resource: Int, private val trackList: List<Track>) : ArrayAdapter<Track>(context, resource, trackList) {


    private val inflater: LayoutInflater
    private var trackNameTV: CustomTextView? = null
    /**
     * Read on every getView call, so a change shows only after the adapter is told to redraw.
     */
    var isDownloadAction: Boolean = false


    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = inflater.inflate(resource, parent, false)
        val track: Track = trackList[position]

        trackNameTV = view.findViewById(R.id.fragment_track_list_text_view)
        val numberImageView: CircularImageView = view.findViewById(R.id.track_number_text_view)
        val downloadedFab:FloatingActionButton=view.findViewById(R.id.fragment_track_list_downloaded_fab)
        val notDownloadedFab:FloatingActionButton=view.findViewById(R.id.fragment_track_list_not_downloaded_fab)

        trackNameTV!!.text = track.title

        if (isDownloadAction){
            if (track.download){
                downloadedFab.visibility=View.VISIBLE
                notDownloadedFab.visibility=View.GONE
                numberImageView.visibility=View.GONE
                // Rows are inflated fresh on each call, so unselected rows keep the layout's own
                // background and only selected ones get this colour.
                view.setBackgroundColor(context.resources.getColor(R.color.selected_to_download))
            }else{
                notDownloadedFab.visibility=View.VISIBLE
                downloadedFab.visibility=View.GONE
                numberImageView.visibility=View.GONE
            }
        }else{
            notDownloadedFab.visibility=View.GONE
            downloadedFab.visibility=View.GONE
            numberImageView.visibility=View.VISIBLE


            // Downloaded markers appear only in normal mode; in download mode the marker is left
            // as the layout defines it.
            if (UtilFunctions.isTrackDownloadedBefore(track)) {
                view.findViewById<View>(R.id.downloaded_image_view).visibility = View.VISIBLE
            } else
                view.findViewById<View>(R.id.downloaded_image_view).visibility = View.GONE
        }


        // Listeners are attached in both modes but the buttons are hidden outside download mode;
        // each tap flips the flag, and notifyDataSetChanged rebuilds the rows so the opposite
        // button appears.
        notDownloadedFab.setOnClickListener {
            track.download=true
            notifyDataSetChanged()
        }
        downloadedFab.setOnClickListener {
            track.download=false
            notifyDataSetChanged()
        }

        return view
    }

}
