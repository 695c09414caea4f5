/*
 * Records microphone audio as MPEG-4 with HE-AAC through one MediaRecorder, which initialize must
 * build before start. Any failure during setup, start or stop is logged and reported through
 * errorAction.
 */
package com.fenrolix.taxista.Utils

import android.media.MediaRecorder
import android.util.Log

// Primero se debe inicializar
class AudioRecorder(private val errorAction: () -> Unit) {

    private var recorder: MediaRecorder? = null

    fun initialize(){
        try {
            recorder = MediaRecorder()
            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)

            recorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)

            recorder?.setOnErrorListener { _, _, _ -> errorAction() }
        } catch (t: Throwable) {
            Log.e("AudioRecorder", t.message.toString())
            errorAction()
        }
    }

    /**
     * If initialize has not run, or stop has already cleared recorder, nothing is recorded and no
     * error is reported.
     */
    fun start(filePath: String){
        try {
            recorder?.apply {
                setOutputFile(filePath)

                prepare()
                start()
            }

        } catch (t: Throwable) {
            Log.e("AudioRecorder", t.message.toString())
            errorAction()
        }
    }

    fun stop(successFile: () -> Unit){
        try {
            recorder?.apply {
                stop()
                release()
            }

            // Cleared so that the next recording needs a fresh initialize, because a released
            // recorder can't be reused.
            recorder = null

            successFile()
        } catch (t: Throwable) {
            Log.e("AudioRecorder", t.message.toString())
            // On a failed stop the recorder is still released so the microphone is freed.
            recorder?.release()
            recorder = null
            errorAction()
        }
    }

}
