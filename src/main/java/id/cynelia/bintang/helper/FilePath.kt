package id.cynelia.bintang.helper

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

import java.io.File

/**
 * Turns a Uri handed back by the image and file pickers into a path that File can read.
 */
class FilePath {
    companion object {

        /**
         * A file Uri gives its own path. A content Uri gives the provider's data column when that
         * file is readable; otherwise its content is copied into the cache directory under its
         * display name, which works for any provider. Null when nothing can be read.
         */
        fun getPath(context: Context, uri: Uri): String? {
            if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
            if (!"content".equals(uri.scheme, ignoreCase = true)) return null

            var dataUri = uri
            // A media document ("image:42") names its row in the media table.
            if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.providers.media.documents") {
                val split = DocumentsContract.getDocumentId(uri).split(":")
                val base = when (split[0]) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Files.getContentUri("external")
                }
                split.getOrNull(1)?.toLongOrNull()?.let { dataUri = ContentUris.withAppendedId(base, it) }
            }
            val dataPath = queryString(context, dataUri, MediaStore.MediaColumns.DATA)
            if (dataPath != null && File(dataPath).canRead()) return dataPath

            val name = queryString(context, uri, OpenableColumns.DISPLAY_NAME) ?: uri.lastPathSegment ?: "file"
            val file = File(context.cacheDir, File(name).name)
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { inp -> file.outputStream().use { inp.copyTo(it) } }
            return file.path
        }

        private fun queryString(context: Context, uri: Uri, column: String): String? {
            try {
                context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cur ->
                    val index = cur.getColumnIndex(column)
                    if (index >= 0 && cur.moveToFirst()) return cur.getString(index)
                }
            } catch (e: Exception) {
                // A provider without this column, or without query support, is not an error here.
            }
            return null
        }
    }
}
