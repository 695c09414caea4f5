/*
 * Shows a chat conversation in a RecyclerView, choosing a row layout and view holder from each
 * message's sender and type. Text rows fill their text views when bound. Location rows wait until
 * they are attached to the window to start a MapView. Their MapView is destroyed again when the
 * row is detached. Audio rows start downloads and uploads through their holders and toggle
 * playback on tap. One adapter field remembers which holder last set up its player, so starting
 * another clip stops the one still playing.
 */
package com.fenrolix.taxista.chat

import android.content.Context
import android.content.res.ColorStateList
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.Utility
import com.fenrolix.taxista.items.MessageReceived
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.util.ArrayList

/**
 * Rows are read from messageChatList by position, so the list and the notify calls must change
 * together. The listener is called with a location message when its map area is tapped, and
 * modelView is handed to every AudioViewHolder.
 */
class ChatAdapter(private val modelView: ChatModelView, private var messageChatList: ArrayList<MessageReceived>, val listener: (MessageReceived) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * View-type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder. EMPTY
     * (0) is given to messages from an unknown sender; it inflates the else layout below, and
     * onBindViewHolder has no branch for it, so such rows stay unbound.
     */
    var EMPTY = 0
        private set
    val SENDED_TEXT = 1
    val RECEIVED_TEXT = 2
    val SENDED_LOCATION = 3
    val RECEIVED_LOCATION = 4
    val INFO = 5
    val SENDED_AUDIO = 6
    val RECEIVED_AUDIO = 7

    /**
     * The holder whose player was last initialized in checkFileAudio; stopOldAudioRecord stops it
     * before another clip starts.
     */
    private var holderAudio: AudioViewHolder? = null


    /**
     * Both audio types share AudioViewHolder and both location types share LocationViewHolder;
     * only the inflated layout differs. EMPTY and any other code fall to the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == SENDED_AUDIO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_audio_sended, parent, false)
                AudioViewHolder(view, modelView)
            }

            viewType == RECEIVED_AUDIO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_audio_received, parent, false)
                AudioViewHolder(view,modelView)
            }

            viewType == SENDED_TEXT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_client, parent, false)
                SendViewHolder(view)

            }
            viewType == RECEIVED_TEXT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_taxi, parent, false)
                ReceivedViewHolder(view)

            }

            viewType == SENDED_LOCATION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_location_client, parent, false)
                LocationViewHolder(view, listener)
            }
            viewType == RECEIVED_LOCATION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_location_taxi, parent, false)
                LocationViewHolder(view, listener)

            }

            viewType == INFO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_info, parent, false)
                InfoViewHolder(view)
            }

            else ->  {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_taxi, parent, false)
                SendViewHolder(view)

            }
        }

    }
    /**
     * Sender picks the sent or received family, then type picks the row. Example: from "customer"
     * with type "audio" gives RECEIVED_AUDIO (7); from "driver" with any type other than "text" or
     * "audio" gives SENDED_LOCATION (3); from "info" gives INFO whatever the type.
     */
    override fun getItemViewType(position: Int): Int {


        return when (messageChatList[position].from) {
            "driver" ->{
                when(messageChatList[position].type){
                    "text" -> {
                        SENDED_TEXT
                    }
                    "audio" -> {
                        SENDED_AUDIO
                    }
                    else -> {
                        SENDED_LOCATION
                    }
                }
            }
            "customer" ->{
                when(messageChatList[position].type){
                    "text" -> {
                        RECEIVED_TEXT
                    }
                    "audio" -> {
                        RECEIVED_AUDIO
                    }
                    else -> {
                        RECEIVED_LOCATION
                    }
                }
            }
            "info" -> {
                INFO
            }
            else -> {
                EMPTY
            }
        }

    }



    override fun getItemCount(): Int {

        return messageChatList.size

    }


    /**
     * Switches on holder.itemViewType rather than recomputing it, so each cast matches the holder
     * built in onCreateViewHolder for that code.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder.itemViewType) {
            SENDED_TEXT -> {
                (holder as SendViewHolder).bindMessage(messageChatList[position])
            }
            RECEIVED_TEXT -> {
                (holder as ReceivedViewHolder).bindMessage(messageChatList[position])

            }
            SENDED_AUDIO -> {
                val msg = messageChatList[position]
                (holder as AudioViewHolder).bindAudio(msg)
                holder.setOnPlay()
                // Runs on every bind; downLoadFile does nothing while a download is running or
                // once the file exists.
                downLoadFile(holder, msg.body?.url)
                // Only sent audio still flagged for upload restarts its upload on bind;
                // updateUploadSuccess clears the flag so the rebind it triggers skips this.
                if(msg.upload){
                    uploadFile(holder)
                }

                // The listener captures this bind's msg and is replaced on each rebind, so a
                // recycled holder acts on its current message.
                holder.play?.setOnClickListener {
                    checkFileAudio(msg.upload, holder, msg.body?.url!!)

                }

            }


            RECEIVED_AUDIO -> {
                val msg = messageChatList[position]
                (holder as AudioViewHolder).bindAudio(msg)
                holder.setOnPlay()
                downLoadFile(holder, msg.body?.url)

                holder.play?.setOnClickListener {

                    // Received audio always passes false, so tapping it only downloads, plays or
                    // pauses and never uploads.
                    checkFileAudio(false, holder, msg.body?.url!!)


                }

            }
            SENDED_LOCATION,
            RECEIVED_LOCATION -> {
                (holder as LocationViewHolder).message = messageChatList[position]
                holder.bindLocation(messageChatList[position])

            }

            INFO -> {
                (holder as InfoViewHolder).bindMessage(messageChatList[position])


            }
        }

    }
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)

        /**
         * Location items set up their static map, with a marker
         * at the shared position, once attached.
         */
        if (holder.itemViewType == SENDED_LOCATION || holder.itemViewType == RECEIVED_LOCATION) {
            val locationViewHolder = holder as LocationViewHolder
            // The MapView is created each time the row attaches and destroyed on detach, so the
            // map is set up again whenever a row scrolls back into view.
            locationViewHolder.getMapFragmentCallback {

                MapsInitializer.initialize(locationViewHolder.view.context)
                it.uiSettings.isZoomControlsEnabled = false
                it.uiSettings.isScrollGesturesEnabled = false
                it.uiSettings.isCompassEnabled=false
                it.uiSettings.isScrollGesturesEnabledDuringRotateOrZoom = false
                it.uiSettings.isZoomGesturesEnabled = false

                val lat = locationViewHolder.message.body?.lat
                val lon = locationViewHolder.message.body?.lon
                // Without both coordinates the map is left with no marker and an unmoved camera.
                if (lat != null && lon != null) {
                    val marker = it.addMarker(MarkerOptions().position(LatLng(lat.toDouble(), lon.toDouble())))
                    marker?.setIcon(BitmapDescriptorFactory.defaultMarker())
                    // The camera is centred on the marker at a fixed zoom of 17.
                    it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat.toDouble(), lon.toDouble()), 17f))

                }


            }
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Pairs with onViewAttachedToWindow: destroying here and recreating there keeps at most
        // one live MapView per attached location row.
        if (holder.itemViewType == SENDED_LOCATION || holder.itemViewType == RECEIVED_LOCATION) {
            (holder as LocationViewHolder).removeMapFragment()
        }
    }


    /**
     * A tap decides by local file state. When the file is missing, it starts a download. When the
     * file is present and upload is true, it starts the upload instead of playing. Otherwise it
     * toggles pause and play.
     */
    private fun checkFileAudio(upload: Boolean, holder: AudioViewHolder, url: String) {
        if (holder.file != null && holder.file!!.exists()) {
            if (upload) {
                uploadFile(holder)
            } else {

                if (holder.playing) {
                    holder.onPauseAudio()
                } else {

                    // When the holder's player must be set up fresh, the previously tracked holder
                    // is stopped and this one becomes holderAudio, so only one clip plays at a
                    // time.
                    if (holder.stopPlayer) {
                        stopOldAudioRecord()
                        holderAudio = holder
                        holder.initializeMediaPlayer()
                    }
                    holder.onPlayAudio()


                }


            }
        } else {
            downLoadFile(holder, url)

        }
    }

    /**
     * The downloader flag is set before the download starts so repeated binds or taps do not start
     * a second one; nothing in this adapter clears it.
     */
    private fun downLoadFile(holder: AudioViewHolder, url: String?) {
        if (!holder.downloader) {
            if (holder.file != null && !holder.file!!.exists()) {
                holder.downloader = true
                holder.downLoadFile(url!!)
            }
        }
    }

    /**
     * The uploader flag guards against starting the same upload twice, the same way downloader
     * does for downloads; it needs an existing local file.
     */
    private fun uploadFile(holder: AudioViewHolder ) {

        if (!holder.uploader) {
            if (holder.file != null && holder.file!!.exists()) {
                holder.uploader = true
                val message = holder.message
                holder.uploadFile {
                    // The row is looked up when the upload finishes, not when it starts, so rows
                    // inserted meanwhile are accounted for; by then the holder may show another
                    // row, or none.
                    updateUploadSuccess(messageChatList.indexOf(message))

                }
            }
        }
    }

    /**
     * Stops the tracked clip only when it is playing; holderAudio itself is kept.
     */
    fun stopOldAudioRecord() {
        if (holderAudio != null) {
            if (holderAudio!!.playing)
                holderAudio?.onStopAudio()
        }

    }

    /**
     * Info rows show only what their layout contains; binding sets nothing.
     */
    class InfoViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bindMessage(message: MessageReceived) {
        }

    }

    /**
     * Sent text rows show body text, a formatted time and the delivery-status icon. Linkify runs
     * after the text is set because it scans the view's current text for web links.
     */
    class SendViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bindMessage(message: MessageReceived) {
            view.findViewById<TextView>(R.id.textMessageC).text = message.body?.text
            view.findViewById<TextView>(R.id.textTimeC).text = Utility.getTimeStamChat(message.timestamp)
            Linkify.addLinks(view.findViewById<TextView>(R.id.textMessageC), Linkify.WEB_URLS)

            setStatusCheck(message.status, view.findViewById<ImageView>(R.id.checkSend))
        }

    }

    /**
     * Received text rows mirror sent ones but have no status icon.
     */
    class ReceivedViewHolder(val view: View) : RecyclerView.ViewHolder(view) {


        fun bindMessage(message: MessageReceived) {
            view.findViewById<TextView>(R.id.textMessageT).text = message.body?.text
            Linkify.addLinks(view.findViewById<TextView>(R.id.textMessageT), Linkify.WEB_URLS)

            view.findViewById<TextView>(R.id.textTimeT).text = Utility.getTimeStamChat(message.timestamp)

        }
    }

    /**
     * The listener comes from the adapter and gets the bound message when the map_open area is
     * tapped.
     */
    class LocationViewHolder(val view: View, val listener: (MessageReceived) -> Unit) : RecyclerView.ViewHolder(view) {


        lateinit var message: MessageReceived

        fun bindLocation(message: MessageReceived) {
            view.findViewById<RelativeLayout>(R.id.map_open).setOnClickListener {
                listener(message)
            }
            // The status icon is set only when the inflated layout contains checkSendLocation.
            if(view.findViewById<ImageView>(R.id.checkSendLocation)!= null)
                setStatusCheck(message.status, view.findViewById<ImageView>(R.id.checkSendLocation))

        }
        /**
         * onCreate(null) must come before getMapAsync; the callback receives the GoogleMap once it
         * is ready.
         */
        fun getMapFragmentCallback(callback: OnMapReadyCallback) {
            view.findViewById<MapView>(R.id.map_chat).onCreate(null)
            view.findViewById<MapView>(R.id.map_chat)
                    .getMapAsync(callback)
        }

        fun removeMapFragment() {
            view.findViewById<MapView>(R.id.map_chat).onDestroy()
        }
    }

    /**
     * Clears the upload flag on the message at that position and rebinds the row so the view shows
     * the new state.
     */
    private fun updateUploadSuccess(adapterPosition: Int) {
        messageChatList[adapterPosition].upload = false
        notifyItemChanged(adapterPosition)
    }
    companion object {
        /**
         * Applies a single colour resource as the ImageView's tint list, whatever drawable it
         * shows.
         */
        fun tintImageViewCompact(
                baseContext: Context, color: Int,
                view: ImageView
        ) {

            ImageViewCompat.setImageTintList(
                    view,
                    ColorStateList.valueOf(
                            ContextCompat.getColor(
                                    baseContext,
                                    color
                            )
                    )
            )
        }
        /**
         * Maps a delivery status to an icon. "received" gives a grey single check, "delivered"
         * gives a grey double tick, and "read" gives a blue double tick. Null and any other value
         * give a grey clock.
         */
        fun setStatusCheck(status: String?, view: ImageView) {

            when (status) {
                "received" -> {
                    tintImageViewCompact(view.context, R.color.grisoscuro, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_check_black_24dp))
                }
                "delivered" -> {
                    tintImageViewCompact(view.context, R.color.grisoscuro, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_double_tick))

                }
                "read" -> {
                    tintImageViewCompact(view.context, R.color.azul, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_double_tick))

                }
                else -> {
                    tintImageViewCompact(view.context, R.color.grisoscuro, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_time_black_24dp))

                }
            }
        }
    }
}
