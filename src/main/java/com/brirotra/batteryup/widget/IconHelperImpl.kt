/*
 * Reshapes a drawable resource into the launcher's adaptive icon outline so widget images match
 * the app icon. On API 26+ the app icon's mask Path is read when the icon is an
 * AdaptiveIconDrawable. The mask is scaled to the bitmap's size and filled with a paint whose
 * shader is the source bitmap. Below API 26, or without an adaptive icon, shapeImage returns the
 * decoded resource unshaped.
 */
package com.brirotra.batteryup.widget

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Build
import androidx.annotation.RequiresApi

class IconHelperImpl(private val context: Context) {

    /**
     * Recomputed on every read, so each shapeImage call gets a fresh lookup; null below API 26.
     */
    private val path: Path?
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getPath26()
            } else {
                null
            }
        }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun getPath26(): Path? {
        val packageManager = context.packageManager
        // getApplicationInfo throws NameNotFoundException if the package cannot be found.
        val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val applicationIcon = packageManager.getApplicationIcon(applicationInfo)
        // Only an adaptive icon exposes a mask; any other drawable type yields null.
        if (applicationIcon is AdaptiveIconDrawable) {
            return applicationIcon.iconMask
        }
        return null
    }


    fun getAreaFromPath(sourcePath: Path): RectF {
        val surfaceSize = RectF()
        // With exact set to true, the bounds come from the path's real geometry rather than its
        // control points.
        sourcePath.computeBounds(surfaceSize, true)
        return surfaceSize
    }

    fun shapeImage(resId: Int): Bitmap {
        val resources = context.resources
        val source = BitmapFactory.decodeResource(resources, resId)

        // Without a mask, the unshaped decoded bitmap is returned.
        val path = path ?: return source

        val shapedBitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        // Starts fully transparent so pixels outside the mask stay clear.
        shapedBitmap.eraseColor(Color.TRANSPARENT)

        val area = getAreaFromPath(path)
        // For example, a 192-pixel-wide source and a mask 100 units wide give a multiplier of
        // 1.92, stretching the mask to the bitmap's width.
        val widthMultiplier = source.width.toFloat() / area.width()
        val heightMultiplier = source.height.toFloat() / area.height()

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(widthMultiplier, heightMultiplier)

        // The mask is scaled in place, about the origin, before it is drawn.
        path.transform(scaleMatrix)

        // The shader paints source pixels at their own coordinates, so the filled path shows the
        // image cut to the mask shape.
        val shader = BitmapShader(source, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.shader = shader

        val canvas = Canvas(shapedBitmap)
        canvas.drawPath(path, paint)

        return shapedBitmap
    }
}
