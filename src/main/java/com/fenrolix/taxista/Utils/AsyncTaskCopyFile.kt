package com.fenrolix.taxista.Utils

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import com.fenrolix.taxista.R
import java.io.File
import java.io.FileOutputStream

/**
 * Re-encodes the image at sourceFile as JPEG, quality 80, into destineFile. The dialog shows on
 * the main thread, the copy runs in the background, and success runs after the dialog is
 * dismissed.
 */
class AsyncTaskCopyFile(
		val context: Context,
		private val sourceFile: Uri,
		private val destineFile: File,
        private val success: () -> Unit): AsyncTask<String, String, Boolean>() {

	private lateinit var progress: ProgressDialog

	override fun onPreExecute() {
		super.onPreExecute()

		progress = ProgressDialog(context).apply {
			isIndeterminate = true
			setMessage(context.getString(R.string.loading_file))
			show()
		}
	}

	override fun doInBackground(vararg params: String): Boolean {
		try {
			val options = BitmapFactory.Options().apply {
				inJustDecodeBounds = false
			}

			context.contentResolver.openInputStream(sourceFile).let {
				BitmapFactory.decodeStream(it, null, options)
			}.let { bitmap ->
				FileOutputStream(destineFile).use { stream ->
					if (bitmap != null)
						// An undecodable source gives a null bitmap, so destineFile is left
						// truncated to zero bytes.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)

					stream.flush()
					stream.close()

					bitmap?.recycle()
				}
			}
		} catch (t: Throwable) {
			Log.e("CopyFile", t.message.toString())
		}

		// Always true: errors are only logged, and success still runs.
		return true
	}

	override fun onPostExecute(result: Boolean?) {
		super.onPostExecute(result)
		progress.dismiss()

		success()
	}

}
