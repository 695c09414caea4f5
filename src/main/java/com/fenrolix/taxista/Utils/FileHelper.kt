package com.fenrolix.taxista.Utils

import android.content.Context
import android.content.CursorLoader
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import com.fenrolix.taxista.R
import java.io.File
import java.io.FileOutputStream

object FileHelper {
    // Obtiene la ruta del cache de la aplicaicion
    @JvmStatic
    fun Context.getFilePath(): String = externalCacheDir?.absolutePath ?: cacheDir.absolutePath

    // Milisegundos actuales para el nombre de la imagen
    @JvmStatic
    fun getTimestamp(): String = System.currentTimeMillis().toString()

    // Retorna un archivo de imagen nuevo
    @JvmStatic
    fun getFilePhoto(context: Context, id: String): File {
        val path = getAddressPhoto(context, id)

        // Si no existe el directorio crearlo
        if (!path.exists()) path.mkdirs()

        // The name is based on the current milliseconds, so two calls in the same millisecond give
        // the same name. The file itself is not created here.
        return File(path, "IMG_${getTimestamp()}.jpeg")
    }

    // Retorna el archivo de audio
    @JvmStatic
    fun Context.getFileAudio(id: String, name: String = getTimestamp()): File {
        val path = getAddressAudio(this, id)

        // Si no existe el directorio, crearlo
        if (!path.exists()) path.mkdirs()

        return File(path, "AUDIO_${name}.m4a")
    }

    // Guarda la imagen de la firma dibujada en la vista
    @JvmStatic
    fun loadFileSignature(context: Context, view: View, id: String): Boolean {
        // The view must already have a positive width and height. createBitmap throws for zero,
        // and this is outside the try.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.TRANSPARENT)
        }

        // Paleta de colores donde va a estar ubicada la imagen
        val canvas = Canvas(bitmap)

        // draw returns Unit, so white fills the canvas only when there is no background. JPEG
        // keeps no alpha.
        view.background?.draw(canvas) ?: canvas.drawColor(Color.WHITE)

        view.layout(view.left, view.top, view.right, view.bottom)

        view.draw(canvas)

        val path = getAddressPhoto(context, id)

        if (!path.exists()) path.mkdirs()

        val imgFile = File(path, "FIRM_${getTimestamp()}.jpeg")

        try {
            FileOutputStream(imgFile).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)

                it.flush()
                it.close()

                bitmap.recycle()
            }

            return true
        } catch (t: Throwable) {
            Log.e("LoadFirm", t.message.toString())
        }

        return false
    }

    // Copia una imagen de la galeria del movil a la carpeta del servicio
    @JvmStatic
    fun copyFilePhoto(context: Context, sourceFile: Uri, id: String, success: () -> Unit) {
        try {
            val folder = getAddressPhoto(context, id)

            // Si no existe el directorio crearlo
            if (!folder.exists()) folder.mkdirs()

            val destineFile = File(folder, "IMG_${getTimestamp()}.jpeg")

            // The empty file exists at once. Its content is written later by the task, which
            // removes it again if the copy fails.
            if (!destineFile.exists()) destineFile.createNewFile()

            AsyncTaskCopyFile(context, sourceFile, destineFile) { success() }.execute()
        } catch (t: Throwable) {
            longToast(context, R.string.failed_get_image)
        }
    }

    // Copia una imagen de la galeria y la sobreescribe por la imagen que se puso en la edicion
    @JvmStatic
    fun copyAndReplacePhoto(context: Context, newImage: Uri, oldImage: File, success: () -> Unit) {
        // Overwrites oldImage in place. If the new image can't be decoded, oldImage is kept.
        AsyncTaskCopyFile(context, newImage, oldImage) { success() }.execute()
    }

    // Rota la imagen 90 grados y la comprime en JPEG
    @JvmStatic
    fun compressImage(file: File, success: () -> Unit) {
        // Rotates 90 degrees clockwise and overwrites the same file. success runs only after the
        // write; write errors are dropped, and a file that can't be decoded is left as it is.
        BitmapFactory.decodeFile(file.absolutePath)?.let {
            Matrix().apply {
                postRotate(90f)
            }.let { matrix ->
                Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
            }.let {
                try {
                    FileOutputStream(file).use { output ->
                        it.compress(Bitmap.CompressFormat.JPEG, 80, output)

                        output.flush()
                        output.close()

                        it.recycle()
                    }

                    success()
                } catch (t: Throwable) {

                }
            }
        }
    }

    /**
     * Negative when file1 is older, so it works as an oldest-first comparator.
     */
    fun compareDate(file1: File, file2: File): Int = file1.lastModified().compareTo(file2.lastModified())

    @JvmStatic
    fun deleteAllFiles(context: Context, files: List<File>): Boolean {
        // Always returns true. Each file's errors are logged by deleteFile.
        files.forEach { context.deleteFile(it) }

        return true
    }

    @JvmStatic
    fun Context.deleteFile(file: File) {
        try {
            if (file.exists()) {
                if (file.isDirectory) {
                    // Children are removed first because File.delete fails on a non-empty
                    // directory.
                    file.listFiles().forEach {
                        deleteFile(it)
                    }
                } else {
                    // Only regular files are rescanned. The scan is asynchronous and is requested
                    // before the delete.
                    refreshGallery(applicationContext, file)
                }

                file.delete()
            }

        } catch (t: Throwable) {
            Log.e("DeleteFile", t.message.toString())
        }
    }

    @JvmStatic
    fun Context.getFilesPhoto(id: String): List<File> {
        // A missing or unreadable folder gives an empty list instead of calling listFiles.
        return if (!getAddressPhoto(this, id).canRead()) {
            listOf()
        } else getAddressPhoto(this, id).listFiles { file ->
            file.exists() && file.isFile && getMimeImage(file)
        }.toList()
    }

    private fun getMimeImage(file: File): Boolean = getMime(file)?.startsWith("image") ?: false

    private fun getMime(file: File): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.name))

    /**
     * Text after the last dot, e.g. "IMG_1.jpeg" gives "jpeg". No dot gives "".
     */
    private fun getExtension(file: String): String = if (file.contains(".")) file.substring(file.lastIndexOf(".") + 1) else ""

    private fun refreshGallery(context: Context, file: File) {
        MediaScannerConnection.scanFile(context.applicationContext, arrayOf(file.absolutePath), null) { filePath, uri ->
            Log.i("refreshGallery", "$filePath & $uri")
        }
    }

    private fun getAddressPhoto(context: Context, id: String): File {
        // The leading slash is joined under the parent, giving <cache>/fenrolix/<id>.
        return File(context.getFilePath(), "/fenrolix/${id}")
    }

    private fun getAddressAudio(context: Context, id: String): File {
        // Audio sits inside the photo folder. getFilesPhoto skips it as a directory, but deleting
        // the photo folder removes it.
        return File(context.getFilePath(), "/fenrolix/${id}/audio")
    }

    /*
        Funciones de ayudas para poder obtener getPath de versiones mas reciente de Android
     */
    @JvmStatic
    fun getPathUri(context: Context, uri: Uri): File {
        // Below KitKat the content uri is queried directly. From KitKat on, the document id is
        // resolved through MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return File(getRealPathFromURIAPI11to18(context, uri))
        } else {
            return File(getRealPathFromURIAPI19(context, uri))
        }
    }

    private fun getRealPathFromURIAPI19(context: Context, uri: Uri): String {
        var filePath = ""

        try {
            // Throws IllegalArgumentException for a uri that is not a document uri, which leaves
            // filePath empty.
            val wholeId = DocumentsContract.getDocumentId(uri)

            // SplitId: [image, 3434]; an id without a type leaves filePath empty.
            val id = wholeId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().getOrNull(1) ?: return filePath

            // Fija donde va ubicada la imagen
            val column = arrayOf(MediaStore.Images.Media.DATA)

            val sel = MediaStore.Images.Media._ID + "=?"

            val cursor = context.applicationContext.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column,
                    sel,
                    arrayOf(id),
                    null)!!

            val columnIndex = cursor.getColumnIndex(column[0])

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex)
            }

            // Cerrar cursor
            cursor.close()
        } catch (e: IllegalArgumentException) {
            // Do nothing
        }

        // Empty when nothing matched, so getPathUri then returns File("").
        return filePath
    }

    private fun getRealPathFromURIAPI11to18(context: Context, contentUri: Uri): String? {
        var result: String? = null
        val proj = arrayOf(MediaStore.Images.Media.DATA)

        val cursorLoader = CursorLoader(
                context,
                contentUri,
                proj,
                null,
                null,
                null)

        cursorLoader.loadInBackground().use {
            if (it != null) {
                val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                it.moveToFirst()

                result = it.getString(columnIndex)
            }
        }

        return result
    }
}
