/*
 * Turns Base64 or data-URL strings into bitmaps, and saves bitmaps as JPEG into the shared
 * Pictures folder. On Android 10 and later it saves through MediaStore; before that it writes a
 * file directly and sends a media-scan broadcast. Both methods catch every exception and log it,
 * returning null or an empty string instead.
 */
package com.ic.c8557.com_97a.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import java.io.File
import java.io.FileOutputStream

/**
 * 图片工具：Base64 解码、保存到相册
 */
object Utils {

    private const val TAG = "Utils"

    /**
     * Base64（data URL 或纯 Base64）转 Bitmap，失败返回 null
     */
    fun base64ToBitmap(data: String): Bitmap? {
        return try {
            // For "data:image/png;base64,AAAA" only "AAAA" is decoded; input without the "data:"
            // prefix is decoded whole.
            val base64 = if (data.startsWith("data:")) data.substringAfter(",") else data
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // Bytes that are not an image make this return null without throwing.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            LogUtils.e(TAG, "Base64 转图片失败", e)
            null
        }
    }

    /**
     * 保存图片到系统相册（Pictures 目录）
     * @return 保存后的 Uri 字符串，失败返回空串
     */
    fun saveImageToGallery(context: Context, bitmap: Bitmap, fileName: String): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    // The type is always JPEG, since compress below writes JPEG whatever fileName
                    // says.
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    // The pending flag hides the entry until its bytes are written; the update
                    // below clears it.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return ""
                // A missing stream counts as not written, so the half-made entry is deleted rather
                // than left pending.
                val written = resolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                } ?: false
                if (!written) {
                    resolver.delete(uri, null, null)
                    return ""
                }
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                uri.toString()
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // A folder that is missing and cannot be created gives "".
                if (!dir.exists() && !dir.mkdirs()) return ""
                val file = File(dir, fileName)
                val written = FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
                if (!written) return ""
                // The broadcast asks the media scanner to index the new file so that galleries
                // show it.
                @Suppress("DEPRECATION")
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                Uri.fromFile(file).toString()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存图片失败: $fileName", e)
            ""
        }
    }
}
