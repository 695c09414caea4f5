/*
 * Shows a dialog to choose a notification sound and returns the choice to the caller. The "type"
 * extra picks the list: "alert" uses the new-service sounds, any other value uses the cancel
 * sounds, and a non-null list in AgrupationApp replaces the built-in default. Choosing a radio
 * button plays that sound in a loop on the alarm stream as a preview. OK returns its
 * android.resource URI under "key_sound" with RESULT_OK, No returns RESULT_CANCELED, and
 * cancelling just finishes. Each way out stops a playing preview, and onDestroy releases whatever
 * player is left.
 */
package com.fenrolix.taxista.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.AgrupationApp;
import com.fenrolix.taxista.Utils.Log;

import java.io.IOException;

public class SoundSelection extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private Context context_;
    private MediaPlayer mPlayer;

    private RadioGroup radiogroup;
    /**
     * Each row is {label string id, raw audio id}, and the row index equals the id of its radio
     * button.
     */
    private int[][] sounds;
    private Uri soundUri;

    /**
     * Built-in list of eleven new-service sounds, used when AgrupationApp provides none.
     */
    private int[][] new_service_sounds = new int[][]{{R.string.default_sound, R.raw.nuevo_servicio},
            {R.string.alert_locution, R.raw.alert_locution},
            {R.string.alert_bip_locution, R.raw.alert_bip_locution},
            {R.string.beautiful_music, R.raw.beautiful_music},

            {R.string.relax, R.raw.relax},
            {R.string.valentine, R.raw.valentine_tone},
            {R.string.love, R.raw.love_tone_2015},
            {R.string.crazy_frog, R.raw.crazy_frog},
            {R.string.cat_dog, R.raw.cat_dog_song},

            {R.string.gummy_bear, R.raw.gummy_bear},
            {R.string.piano_sms, R.raw.piano_sms}};

    private int[][] cancel_service_sound = new int[][]{{R.string.cancel_locution, R.raw.cancel_locution},
            {R.string.cancel_bip_locution, R.raw.cancel_bip_locution}};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context_ = this;

        View view = LayoutInflater.from(this).inflate(R.layout.sound_selector, null);
        radiogroup = view.findViewById(R.id.radioGroup1);


        // The intent must carry extras with a "type" string; otherwise this line throws.
        if (getIntent().getExtras().getString("type").equals("alert")) {
            if (AgrupationApp.new_service_sounds != null) {
                sounds = AgrupationApp.new_service_sounds;
            } else {
                sounds = new_service_sounds;
            }

        } else {
            if (AgrupationApp.cancel_service_sounds != null) {
                sounds = AgrupationApp.cancel_service_sounds;
            } else {
                sounds = cancel_service_sound;
            }
        }

        for (int i = 0; i < sounds.length; i++) {
            RadioButton btn = new RadioButton(context_);
            // Using the index as the view id lets onCheckedChanged index sounds directly: tapping
            // the third button gives checkedId 2 and plays sounds[2][1].
            btn.setId(i);
            btn.setText(getString(sounds[i][0]));
            btn.setTextColor(ContextCompat.getColor(this, R.color.negro));
            radiogroup.addView(btn);
        }

        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An earlier player is stopped if playing and released, so the new selection
                // starts on a fresh player.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                    mPlayer = null;
                }
                if (mPlayer == null) {
                    createMPlayer();
                }

                soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + sounds[checkedId][1]);

                if (mPlayer != null) {
                    if (!mPlayer.isPlaying()) {
                        if (soundUri != null) {
                            try {
                                mPlayer.setDataSource(context_, soundUri);
                                // The stream type is set before prepare so it takes effect;
                                // looping keeps the preview playing until another choice or the
                                // dialog closes.
                                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                                mPlayer.setLooping(true);
                                mPlayer.prepare();
                                mPlayer.start();
                            } catch (IllegalStateException e) {
                                Log.e("Error al reproducir el ringtone\n" + e.getMessage());
                            } catch (IOException e) {
                                Log.e("Error al reproducir el ringtone\n" + e.getMessage());
                            }
                        }
                    }
                }

            }
        });

        // The activity shows no layout of its own; this dialog is its whole interface.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, this);
        alertDialogBuilder.setNegativeButton(android.R.string.no, this);
        alertDialogBuilder.setOnCancelListener(this);
        alertDialogBuilder.create().show();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a playing player is stopped and released here; any other is left for onDestroy.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        Intent intent;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                intent = new Intent();
                // soundUri is still null if OK is pressed before any sound was chosen.
                intent.putExtra("key_sound", soundUri);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                setResult(RESULT_CANCELED);
                finish();

        }

    }


    @Override
    protected void onDestroy() {
        // Whatever player is left (one that failed to prepare, or a preview still looping when the
        // screen goes, e.g. on rotation) is released with the screen.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * The error listener stops and releases the failing player and clears the field, so the next
     * selection creates a fresh one.
     */
    private void createMPlayer() {
        mPlayer = new MediaPlayer();

        if (mPlayer != null) {
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("Error occurred while playing audio.");
                    mp.stop();
                    mp.release();
                    mPlayer = null;
                    return true;
                }
            });
        }
    }
}
