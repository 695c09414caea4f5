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
 * dismissed, only when the copy succeeded.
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

			context.contentResolver.openInputStream(sourceFile).use {
				BitmapFactory.decodeStream(it, null, options)
			}.let { bitmap ->
				// An undecodable source gives a null bitmap: destineFile is not touched and the
				// copy fails.
				if (bitmap == null) return false
				FileOutputStream(destineFile).use { stream ->
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)

					stream.flush()
					stream.close()

					bitmap.recycle()
				}
			}
		} catch (t: Throwable) {
			Log.e("CopyFile", t.message.toString())
			return false
		}

		return true
	}

	override fun onPostExecute(result: Boolean?) {
		super.onPostExecute(result)
		progress.dismiss()

		if (result == true) success() else {
			// A copy that wrote nothing leaves no empty image among the photos.
			if (destineFile.length() == 0L) destineFile.delete()
			longToast(context, R.string.failed_get_image)
		}
	}

}
