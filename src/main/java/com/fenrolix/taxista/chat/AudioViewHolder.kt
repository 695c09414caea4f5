/*
 * Plays one chat voice note inside a list row and handles moving its file to or from the server.
 * bindAudio must run first: it picks the file and finds the views. initializeMediaPlayer must then
 * run before onPlayAudio, because the play, pause and stop methods do nothing while mediaPlayer is
 * null. Playback shares the flags playing, stopPlayer and currentProgress with a polling thread
 * that copies the player position into the seekbar and the duration label. onStopAudio releases
 * the player, so each new play needs a fresh initializeMediaPlayer. Upload and download go through
 * modelView, and the uploader and downloader setters switch the spinner and the button icon.
 */
package com.fenrolix.taxista.chat

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.FileHelper
import com.fenrolix.taxista.Utils.Utility
import com.fenrolix.taxista.items.MessageReceived

import java.io.File

class AudioViewHolder(val view: View, val modelView: ChatModelView) : RecyclerView.ViewHolder(view) {

    /**
     * True at start and after onStopAudio; play and pause both set it false, so it is true only
     * while there is no live playback session.
     */
    var stopPlayer = true
    /**
     * Null until initializeMediaPlayer and again after onStopAudio releases it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val audioManager: AudioManager
    var play: ImageButton? = null
    var progress: ProgressBar? = null
    private var seekbar: SeekBar? = null
    private var duration: TextView? = null
    private var date: TextView? = null
    /**
     * Gate checked on every poll tick; onStopAudio clears it before interrupting, so a tick that
     * still runs skips the update.
     */
    private var currentProgress = false
    private var progressThread: Thread? = null
    var file: File? = null
    var playing: Boolean = false
    var message: MessageReceived? = null

    init {
        this.audioManager = itemView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Shows the note's stored length and its timestamp but creates no player; the views are looked
     * up again on every bind.
     */
    fun bindAudio(message: MessageReceived) {
        // A recorded note plays from its own file; any other is cached under its message id. The !!
        // throws if modelView.service or its id is null.
        file = message.file ?: with(FileHelper) { itemView.context.getFileAudio(modelView.service?.id!!, message.serverMessageId ?: message.clientMessageId) }
        this.message = message
        play = itemView.findViewById(R.id.play_audio)
        progress = itemView.findViewById(R.id.progress)
        seekbar = itemView.findViewById(R.id.seekbar)
        duration = itemView.findViewById(R.id.duration)
        date = itemView.findViewById(R.id.date)
        message.body?.duration_ms?.let {
            duration?.text = Utility.convertCurrentDuration(it.toLong())
        }
        date?.text = Utility.getTimeStamChat(message.timestamp)
    }

    fun initializeMediaPlayer() {
        try {
            // MediaPlayer.create returns null when the file cannot be prepared, which leaves
            // playback disabled; a thrown exception is swallowed and keeps the previous player.
            this.mediaPlayer = MediaPlayer.create(itemView.context, Uri.fromFile(file))
            // Reaching the end runs the same teardown as a manual stop, so the player is released.
            mediaPlayer?.setOnCompletionListener {
                onStopAudio()
            }
        } catch (ex: Throwable) {}
    }

    fun onPlayAudio() {
        // Only warns; playback still starts at zero volume.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            Utility.longToast(itemView.context,R.string.up_volume)
        }
        if(mediaPlayer != null) {
            mediaPlayer?.let {
                play?.let { setImage(it, R.drawable.ic_baseline_pause_24) }
                // Sets the seekbar range to the track length in ms so that it shares units with
                // currentPosition: a 12000 ms note gives max 12000, and position 6000 fills half
                // the bar.
                setMaxProgress(it.duration)
                it.start()
            }
            playing = true
            stopPlayer = false
            // Set before polling starts; otherwise the first ticks would skip their update.
            currentProgress = true
            setCurrentProgress()
        }
    }

    fun onPauseAudio() {
        if(mediaPlayer != null) {
            mediaPlayer?.pause()
            // Stops the position polling; the next play starts it again.
            stopCurrentProgress()
            play?.let { setImage(it, R.drawable.ic_baseline_play_arrow_24) }
            playing = false
            stopPlayer = false
        }
    }

    /**
     * Polling stops before release so that no tick reads currentPosition from a released player;
     * the label then goes back to the stored length and the bar back to 0.
     */
    fun onStopAudio() {
        if(mediaPlayer != null) {
            currentProgress = false
            stopCurrentProgress()
            mediaPlayer?.apply {
                stop()
                release()
            }
            mediaPlayer = null
            // A paused note already shows the play icon, so the icon changes only when the note
            // was playing.
            if (playing) {
                play?.let { setImage(it, R.drawable.ic_baseline_play_arrow_24) }
            }
            message?.body?.duration_ms?.let {
                duration?.text = Utility.convertCurrentDuration(it.toLong())
            }
            seekbar?.progress = 0
            playing = false
            stopPlayer = true
        }
    }

    /**
     * Shows the download icon when the file is not yet on disk.
     */
    fun setOnPlay() {
        play?.let {
            if (file?.exists() == true) {
                setImage(it, R.drawable.ic_baseline_play_arrow_24)
            } else setImage(it, R.drawable.ic_download)
        }
    }

    private fun setImage(imageButton: ImageButton, image: Int) {
        imageButton.setBackgroundResource(image)
    }

    private fun setMaxProgress(value: Int) {
        seekbar?.apply {
            progress = 0
            max = value
            // Seeks only when the drag ends, not on each change; the listener is replaced on every
            // play.
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.let {
                        seek(it.progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            })
        }
    }

    /**
     * The value is the player position in ms, shown as elapsed time.
     */
    private fun setProgressValue(value: Int) {
        duration?.text = Utility.convertCurrentDuration(value.toLong())
        seekbar?.progress = value
    }

    private fun seek(position: Int) {
        mediaPlayer?.seekTo(position)
    }

    private fun setCurrentProgress() {
        // Refreshes the playback position every 100 ms while playing
        progressThread = Utility.runThread(100) {
            if (currentProgress) {
                mediaPlayer?.let {
                    setProgressValue(it.currentPosition)
                }
            }
        }
        progressThread?.start()
    }

    private fun stopCurrentProgress() {
        progressThread?.interrupt()
    }

    /**
     * The flag is cleared on the UI thread whether or not the download worked; through setOnPlay
     * this leaves the download icon if no file was written.
     */
    fun downLoadFile(url: String) {
        modelView.downloadFileAudio(url, file) { success, error ->
            Utility.runOnUiThread {
                downloader = false
            }
            if (!success) {
                Utility.runOnUiThread {
                    Utility.longToast(itemView.context, error)
                }
            }
        }
    }

    /**
     * The uploader setter first sets the play icon, so on failure the upload icon is put back
     * here.
     */
    fun uploadFile(success: () -> Unit) {
        modelView.getUrlAudioChat(this) { uploaded, error ->
            uploader = false
            if (uploaded) {
                success()
            } else {
                play?.let { setImage(it, R.drawable.ic_baseline_file_upload_24) }
                Utility.longToast(itemView.context, error)
            }
        }
    }

    /**
     * True shows the spinner and the upload icon; false hides the spinner and shows play.
     */
    internal var uploader = false
        set(value) {
            field = value
            if(value)  Utility.show(progress) else Utility.hide(progress)
            play?.let {
                setImage(it, if (value) R.drawable.ic_baseline_file_upload_24 else R.drawable.ic_baseline_play_arrow_24)
            }
        }

    /**
     * Unlike uploader, the icon here depends on whether the file now exists.
     */
    internal var downloader = false
        set(value) {
            field = value
            if(value)  Utility.show(progress) else Utility.hide(progress)
            setOnPlay()
        }
}
