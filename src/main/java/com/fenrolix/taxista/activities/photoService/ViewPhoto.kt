package com.fenrolix.taxista.activities.photoService

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.fenrolix.taxista.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_view_photo.*
import java.io.File

/**
 * Shows one photo (extra "photo": its path) full screen. The image view is the shared element
 * "photo", so the transition waits until the image is loaded.
 */
class ViewPhoto : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)
        supportPostponeEnterTransition()

        Picasso.get().load(File(intent.getStringExtra("photo") ?: "")).into(image_view_photo, object : Callback {
            override fun onSuccess() {
                supportStartPostponedEnterTransition()
            }

            override fun onError(e: Exception?) {
                supportStartPostponedEnterTransition()
            }
        })
    }
}
