package br.com.lorratia.mnt.business.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import java.io.IOException
import kotlin.math.sqrt

object BitmapUtils {

    @Throws(IOException::class)
    fun loadFromFile(path: String): Bitmap =
        BitmapFactory.decodeFile(path) ?: throw IOException("Cannot decode image $path")

    /**
     * Scales the bitmap down, keeping its proportions, until it has at most maxSizeInBytes pixels
     * (a byte a pixel, as the callers' limit of 1228800 reads: 1600px x 768px). A bitmap that
     * already fits is returned as it is.
     */
    fun resize(bitmap: Bitmap, maxSizeInBytes: Int): Bitmap {
        val pixels = bitmap.width.toDouble() * bitmap.height
        if (pixels <= maxSizeInBytes) return bitmap
        val scale = sqrt(maxSizeInBytes / pixels)
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Draws the bitmap over a white background, so transparent pixels do not turn black in a
     * JPEG.
     */
    fun drawBitmap(bitmap: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(result).apply {
            drawColor(Color.WHITE)
            drawBitmap(bitmap, 0f, 0f, null)
        }
        return result
    }
}
