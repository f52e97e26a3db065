package com.tordaro.installer.ui.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.pm.PackageInfoCompat
import com.tordaro.installer.model.ApkFileInfo
import com.tordaro.installer.model.ParsedXapk
import com.tordaro.installer.model.XapkManifest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * File helpers for picked documents: their name and size, a local copy, reading a plain APK, and
 * sizes for display.
 */
object FileUtils {

    /** The document's display name, else the uri's last path segment (e.g. for a file:// uri). */
    fun queryFileName(context: Context, uri: Uri): String =
        queryColumn(context, uri, OpenableColumns.DISPLAY_NAME) { cursor -> cursor.getString(0) }
            ?: uri.lastPathSegment ?: uri.toString()

    /** The document's size in bytes, or -1 when the provider does not give it. */
    fun queryFileSize(context: Context, uri: Uri): Long =
        queryColumn(context, uri, OpenableColumns.SIZE) { cursor -> cursor.getLong(0) } ?: -1L

    private fun <T> queryColumn(context: Context, uri: Uri, column: String, read: (android.database.Cursor) -> T): T? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) read(cursor) else null
        }

    /** Copies the uri's content to the cache folder under the last path part of [fileName]. */
    fun copyUriToTempFile(context: Context, uri: Uri, fileName: String): File {
        val target = File(context.cacheDir, File(fileName).name)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open input stream for URI: $uri")
        input.use { source ->
            FileOutputStream(target).use { source.copyTo(it) }
        }
        return target
    }

    /**
     * Reads a plain APK through the package manager, or gives null when it cannot read it as one.
     */
    fun parseStandaloneApk(context: Context, file: File): ParsedXapk? {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(file.absolutePath, 0) ?: return null
        val appInfo = info.applicationInfo ?: return null
        // The resources are read from the archive itself, so the label and icon can be loaded.
        appInfo.sourceDir = file.absolutePath
        appInfo.publicSourceDir = file.absolutePath
        val label = appInfo.loadLabel(pm).toString()
        val versionName = info.versionName ?: ""
        val versionCode = PackageInfoCompat.getLongVersionCode(info)
        val iconBytes = if (appInfo.icon != 0) {
            val drawable = appInfo.loadIcon(pm)
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        } else {
            null
        }
        return ParsedXapk(
            manifest = XapkManifest(
                packageName = info.packageName,
                name = label,
                versionCode = versionCode.toString(),
                versionName = versionName
            ),
            packageName = info.packageName,
            appName = label,
            versionName = versionName,
            versionCode = versionCode,
            iconBytes = iconBytes,
            apkFiles = listOf(ApkFileInfo(fileName = file.name, entryPath = file.name, size = file.length(), isBase = true)),
            totalSize = file.length()
        )
    }

    /** A readable size: "512 B", "1.5 KB", "23.4 MB", "1.2 GB". */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
