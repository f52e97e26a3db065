package com.tordaro.installer.parser

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.tordaro.installer.model.ApkFileInfo
import com.tordaro.installer.model.ObbFileInfo
import com.tordaro.installer.model.ParsedXapk
import com.tordaro.installer.model.XapkManifest
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Parses `.xapk` files.
 *
 * An XAPK is a renamed ZIP containing `manifest.json`, base APK(s)
 * (possibly split), optional OBB expansion files (`.obb`), an icon, etc.
 * This parser is tolerant of the many real-world variants of the spec.
 */
class XapkParser {

    /**
     * Both parse routes use this one instance, so the registered XapkManifest deserializer applies
     * to every manifest read here.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(XapkManifest::class.java, XapkManifestDeserializer())
        .create()

    /**
     * Parse an `.xapk` file located at [file].
     *
     * @throws IOException if the ZIP is malformed or unreadable.
     * @throws IllegalArgumentException if the file does not exist.
     */
    fun parse(file: File): ParsedXapk {
        // require throws IllegalArgumentException, so a missing path or a directory fails before
        // any ZIP work; a corrupt archive fails later, inside ZipFile, with an IOException.
        require(file.exists() && file.isFile) {
            "File does not exist or is not a valid file: ${file.absolutePath}"
        }

        // use closes the ZipFile on every exit, including the return inside the block and any
        // exception thrown while resolving entries.
        ZipFile(file).use { zip ->
            val manifestEntry = findManifestEntry(zip)
            val manifest = if (manifestEntry != null) {
                zip.getInputStream(manifestEntry).reader(Charsets.UTF_8).buffered().use { reader ->
                    gson.fromJson(reader, XapkManifest::class.java)
                }
            } else {
                // No manifest found — synthesize one from the ZIP contents.
                synthesizeManifestFromZip(zip, file.nameWithoutExtension)
            }

            // The icon, APK and OBB lookups all read the already-resolved manifest, so they work
            // the same whether it was parsed from JSON or synthesized.
            val iconBytes = extractIconBytes(zip, manifest.icon)
            val apkFiles = resolveApkFiles(zip, manifest)
            val obbFiles = resolveObbFiles(zip, manifest)

            val calculatedTotalSize = apkFiles.sumOf { it.size } + obbFiles.sumOf { it.size }
            // A declared size wins only when positive. For example, totalSize 0 with one 30 000
            // 000-byte APK and one 120 000 000-byte OBB gives 150 000 000.
            val totalSize = if ((manifest.totalSize ?: 0L) > 0L) manifest.totalSize!! else calculatedTotalSize

            // For example, an empty package with a first APK named "com.example.game.apk" gives
            // "com.example.game". With no APKs at all, the archive's file name without extension
            // is used.
            val effectivePackage = manifest.packageName.ifEmpty {
                apkFiles.firstOrNull()?.fileName?.removeSuffix(".apk") ?: file.nameWithoutExtension
            }

            val displayName = manifest.name.ifEmpty { effectivePackage }
            // Synthesized manifests set "1.0.0", so this "1.0" default applies only to a parsed
            // manifest with an empty versionName.
            val versionName = manifest.versionName.ifEmpty { "1.0" }
            val versionCode = manifest.numericVersionCode

            return ParsedXapk(
                manifest = manifest,
                packageName = effectivePackage,
                appName = displayName,
                versionName = versionName,
                versionCode = versionCode,
                iconBytes = iconBytes,
                apkFiles = apkFiles,
                obbFiles = obbFiles,
                totalSize = totalSize,
            )
        }
    }

    /**
     * Parse directly from an input stream without requiring local storage.
     * Only extracts metadata (manifest, file list, and icon).
     */
    @Throws(IOException::class)
    fun parse(inputStream: InputStream): ParsedXapk {
        // compressedSize is captured from the stream, but resolution below uses only the name and
        // the uncompressed size.
        data class DiscoveredEntry(
            val name: String,
            val size: Long,
            val compressedSize: Long
        )

        // A ZipInputStream reads local headers in stream order with no central directory, so each
        // entry is visited once and its bytes can be read only while it is current.
        val zipIn = ZipInputStream(BufferedInputStream(inputStream))
        var manifestJsonString: String? = null
        var iconBytes: ByteArray? = null
        var manifestIconName: String? = null
        val foundEntries = mutableListOf<DiscoveredEntry>()

        // This one 8 KB buffer is reused to copy both the manifest and the icon into memory.
        val buffer = ByteArray(8192)
        zipIn.use {
            var entry = zipIn.nextEntry
            while (entry != null) {
                // Backslashes become slashes so that separator checks such as "/manifest.json"
                // also match archives written with Windows paths.
                val name = entry.name.replace('\\', '/')

                if (isManifestFileName(name)) {
                    val baos = ByteArrayOutputStream()
                    var n: Int
                    while (zipIn.read(buffer).also { n = it } != -1) baos.write(buffer, 0, n)
                    manifestJsonString = baos.toString(Charsets.UTF_8.name())
                    // The manifest is parsed here only to learn its icon name. Any failure leaves
                    // manifestIconName null, so only "icon.png" names match, and the full parse
                    // below is retried independently.
                    try { manifestIconName = gson.fromJson(manifestJsonString, XapkManifest::class.java).icon } catch (e: Exception) {}
                } else if (isIconFileName(name, manifestIconName)) {
                    val baos = ByteArrayOutputStream()
                    var n: Int
                    while (zipIn.read(buffer).also { n = it } != -1) baos.write(buffer, 0, n)
                    iconBytes = baos.toByteArray()
                }
                zipIn.closeEntry()
                // Read after closeEntry, when a trailing data descriptor has given the sizes.
                foundEntries.add(DiscoveredEntry(name, if (entry.size >= 0) entry.size else 0L, entry.compressedSize))
                entry = zipIn.nextEntry
            }
        }
        
        val manifest = if (manifestJsonString != null) {
            // Malformed JSON is not fatal here: it yields a default XapkManifest, so the package
            // and version fall back to the defaults below.
            try { gson.fromJson(manifestJsonString, XapkManifest::class.java) } catch (e: Exception) { XapkManifest() }
        } else {
            XapkManifest()
        }
        
        val apkFiles = resolveApkFilesFromEntries(foundEntries.map { it.name to it.size }, manifest)
        val obbFiles = resolveObbFilesFromEntries(foundEntries.map { it.name to it.size }, manifest)
        
        val effectivePackage = manifest.packageName.ifEmpty {
            // A stream carries no file name, so a fixed placeholder package is used instead of the
            // archive name that parse(File) would fall back to.
            apkFiles.firstOrNull()?.fileName?.removeSuffix(".apk") ?: "com.unknown.app"
        }
        
        return ParsedXapk(
            manifest = manifest,
            packageName = effectivePackage,
            appName = manifest.name.ifEmpty { effectivePackage },
            versionName = manifest.versionName.ifEmpty { "1.0" },
            versionCode = manifest.numericVersionCode,
            iconBytes = iconBytes,
            apkFiles = apkFiles,
            obbFiles = obbFiles,
            totalSize = manifest.totalSize?.takeIf { it > 0 } ?: (apkFiles.sumOf { it.size } + obbFiles.sumOf { it.size })
        )
    }

    /**
     * Parse from a content URI.
     */
    fun parse(context: Context, uri: Uri): ParsedXapk {
        // Try to resolve real file first for performance if it's a file://
        if (uri.scheme == "file" && uri.path != null) {
            val f = File(uri.path!!)
            if (f.exists()) return parse(f)
        }

        // Otherwise use the streaming parser directly for ContentResolver URIs
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open input stream for URI: $uri")
        // use closes the ContentResolver stream after the streaming parse returns or throws.
        return stream.use { parse(it) }
    }

    // ─── Internals ──────────────────────────────────────────────────────────

    private fun findManifestEntry(zip: ZipFile): ZipEntry? {
        // Exact case first
        zip.getEntry("manifest.json")?.let { return it }

        // Sometimes the manifest is nested inside a folder like "folder/manifest.json"
        var manifestCandidate: ZipEntry? = null
        // This scan runs only when the exact root lookup fails. It also catches a root
        // "Manifest.JSON", because isManifestFileName lowercases, and it returns the first match
        // in the archive's entry order.
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val name = entry.name.replace('\\', '/')
            if (isManifestFileName(name)) {
                manifestCandidate = entry
                break
            }
        }
        return manifestCandidate
    }

    /**
     * For example, "Data/MANIFEST.json" matches, while "mymanifest.json" does not, because a
     * non-root match needs the slash before the name.
     */
    private fun isManifestFileName(name: String): Boolean {
        val cleanName = name.lowercase()
        return cleanName == "manifest.json" || cleanName.endsWith("/manifest.json")
    }

    /**
     * The declared icon is matched as a lowercase suffix of the entry name, so declaring
     * "icon.png" also matches "assets/icon.png". A null or empty declaration falls back to the
     * fixed "icon.png" names.
     */
    private fun isIconFileName(name: String, manifestIcon: String?): Boolean {
        val cleanName = name.lowercase()
        if (!manifestIcon.isNullOrEmpty() && cleanName.endsWith(manifestIcon.lowercase())) return true
        return cleanName == "icon.png" || cleanName.endsWith("/icon.png")
    }

    @Throws(IOException::class)
    private fun extractIconBytes(zip: ZipFile, iconName: String?): ByteArray? {
        // Try the explicit icon path first
        if (!iconName.isNullOrEmpty()) {
            val cleanIconName = iconName.replace('\\', '/')
            // The slash-normalized path is tried first, then the name exactly as written, since
            // the archive may store either form.
            val entry = zip.getEntry(cleanIconName) ?: zip.getEntry(iconName)
            if (entry != null) {
                return zip.getInputStream(entry).use { it.readBytes() }
            }
        }

        // Exhaustive search for icon
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val fullName = entry.name.replace('\\', '/')
            // The first entry in entry order that passes isIconFileName is read fully into memory.
            // Null means the archive has no recognizable icon.
            if (isIconFileName(fullName, iconName)) {
                return zip.getInputStream(entry).use { it.readBytes() }
            }
        }
        return null
    }

    private fun resolveApkFiles(zip: ZipFile, manifest: XapkManifest): List<ApkFileInfo> {
        val result = mutableListOf<ApkFileInfo>()

        if (manifest.splitApks.isNotEmpty()) {
            for (split in manifest.splitApks) {
                val cleanPath = split.file.replace('\\', '/')
                val fileName = File(cleanPath).name
                // The lookup order is normalized path, then raw path, then a case-insensitive scan
                // by full path or by bare file name, so a split stored under another folder is
                // still found.
                val zipEntry = zip.getEntry(cleanPath) ?: zip.getEntry(split.file) ?: run {
                    // Fallback search by file name inside a sub-folder
                    val entries = zip.entries()
                    var found: ZipEntry? = null
                    while (entries.hasMoreElements()) {
                        val e = entries.nextElement()
                        val eName = e.name.replace('\\', '/')
                        if (eName.equals(cleanPath, ignoreCase = true) || File(eName).name.equals(fileName, ignoreCase = true)) {
                            found = e
                            break
                        }
                    }
                    found
                }
                
                // ZipEntry.size is -1 when unknown, and a split that was not found gives 0. Both
                // end up as 0 below.
                val size = zipEntry?.size ?: 0L
                // A null id counts as base. For example, id "config.arm64_v8a" with file
                // "config.arm64_v8a.apk" is not base and keeps splitName "config.arm64_v8a".
                val isBase = split.id == "base" || split.id == null ||
                        fileName.contains("base", ignoreCase = true) ||
                        fileName == "${manifest.packageName}.apk"
                val splitName = if (isBase) null else (split.id ?: fileName.removeSuffix(".apk"))
                
                // When no entry matched, entryPath falls back to the declared normalized path, so
                // the record still names the file the manifest expects.
                result += ApkFileInfo(
                    fileName = fileName,
                    entryPath = zipEntry?.name ?: cleanPath,
                    size = if (size >= 0) size else 0L,
                    isBase = isBase,
                    splitName = splitName
                )
            }
        } else {
            // Fallback exhaustive search of all APKs in the ZIP
            val entries = zip.entries().asSequence()
                .filter { 
                    // Directory entries are excluded, so a folder whose name ends in ".apk" is not
                    // taken for a file.
                    val name = it.name.replace('\\', '/')
                    !it.isDirectory && name.endsWith(".apk", ignoreCase = true) 
                }
                .toList()
            
            for (entry in entries) {
                val fileName = File(entry.name).name
                val isBase = fileName.contains("base", ignoreCase = true) ||
                        fileName == "${manifest.packageName}.apk" ||
                        entries.size == 1
                val splitName = if (isBase) null else fileName.removeSuffix(".apk")
                result += ApkFileInfo(
                    fileName = fileName,
                    entryPath = entry.name,
                    size = if (entry.size >= 0) entry.size else 0L,
                    isBase = isBase,
                    splitName = splitName
                )
            }
        }

        // Guarantee at least one base if any exist
        if (result.isNotEmpty() && result.none { it.isBase }) {
            // Any name containing "base" was already marked base above, so reaching this point
            // means the search finds none and the first APK, at index 0, is promoted to base.
            val idx = result.indexOfFirst { it.fileName.contains("base", ignoreCase = true) }.takeIf { it >= 0 } ?: 0
            val current = result[idx]
            result[idx] = current.copy(isBase = true, splitName = null)
        }
        return result
    }

    /**
     * Mirrors resolveApkFiles over the (name, size) pairs from the stream. Matching is a single
     * case-insensitive pass by full path or bare file name, with no exact lookup first.
     */
    private fun resolveApkFilesFromEntries(entries: List<Pair<String, Long>>, manifest: XapkManifest): List<ApkFileInfo> {
        val result = mutableListOf<ApkFileInfo>()

        if (manifest.splitApks.isNotEmpty()) {
            for (split in manifest.splitApks) {
                val cleanPath = split.file.replace('\\', '/')
                val fileName = File(cleanPath).name
                // find returns the first matching pair in stream order.
                val found = entries.find { (name, _) -> 
                    name.equals(cleanPath, ignoreCase = true) || File(name).name.equals(fileName, ignoreCase = true) 
                }
                
                val size = found?.second ?: 0L
                val isBase = split.id == "base" || split.id == null ||
                        fileName.contains("base", ignoreCase = true) ||
                        fileName == "${manifest.packageName}.apk"
                val splitName = if (isBase) null else (split.id ?: fileName.removeSuffix(".apk"))
                
                result += ApkFileInfo(
                    fileName = fileName,
                    entryPath = found?.first ?: cleanPath,
                    size = size,
                    isBase = isBase,
                    splitName = splitName
                )
            }
        } else {
            // No directory filter is needed here: directory entries end with "/" and so never end
            // with ".apk".
            val apks = entries.filter { it.first.endsWith(".apk", ignoreCase = true) }
            for ((name, size) in apks) {
                val fileName = File(name).name
                val isBase = fileName.contains("base", ignoreCase = true) ||
                        fileName == "${manifest.packageName}.apk" ||
                        apks.size == 1
                result += ApkFileInfo(
                    fileName = fileName,
                    entryPath = name,
                    size = size,
                    isBase = isBase,
                    splitName = if (isBase) null else fileName.removeSuffix(".apk")
                )
            }
        }

        // Guarantee at least one base if any exist
        if (result.isNotEmpty() && result.none { it.isBase }) {
            // As in resolveApkFiles, no remaining name contains "base" here, so index 0 is the one
            // promoted.
            val idx = result.indexOfFirst { it.fileName.contains("base", ignoreCase = true) }.takeIf { it >= 0 } ?: 0
            val current = result[idx]
            result[idx] = current.copy(isBase = true, splitName = null)
        }
        return result
    }

    private fun resolveObbFilesFromEntries(entries: List<Pair<String, Long>>, manifest: XapkManifest): List<ObbFileInfo> {
        // Keying by lowercased file name merges a declared expansion with the scanned entry of the
        // same name, so neither is listed twice.
        val result = mutableMapOf<String, ObbFileInfo>()
        // An empty package becomes a placeholder, so OBB target paths always have a directory
        // segment.
        val pkg = manifest.packageName.ifEmpty { "com.unknown.app" }

        for (exp in manifest.expansions) {
            val cleanPath = exp.file.replace('\\', '/')
            val fileName = File(cleanPath).name
            val installPath = exp.installPath?.replace('\\', '/')
            
            // A declared expansion matches an entry by its file path, by its installPath, or by
            // bare file name, all case-insensitively.
            val found = entries.find { (name, _) ->
                name.equals(cleanPath, ignoreCase = true) || 
                (installPath != null && name.equals(installPath, ignoreCase = true)) ||
                File(name).name.equals(fileName, ignoreCase = true)
            }
            val targetPath = obbTargetPath(installPath, pkg, fileName)
            
            result[fileName.lowercase()] = ObbFileInfo(
                fileName = fileName,
                zipEntryName = found?.first ?: (installPath ?: cleanPath),
                targetPath = targetPath,
                size = found?.second ?: 0L,
                packageName = pkg
            )
        }

        for ((name, size) in entries) {
            if (name.endsWith(".obb", ignoreCase = true)) {
                val fileName = File(name).name
                val key = fileName.lowercase()
                if (!result.containsKey(key)) {
                    // An undeclared OBB keeps its own path as the target only when it already sits
                    // under "Android/obb/"; otherwise it goes under the package folder.
                    val targetPath = obbTargetPath(name.takeIf { it.startsWith("Android/obb/", ignoreCase = true) }, pkg, fileName)
                    result[key] = ObbFileInfo(
                        fileName = fileName,
                        zipEntryName = name,
                        targetPath = targetPath,
                        size = size,
                        packageName = pkg
                    )
                } else if ((result[key]?.size ?: 0L) <= 0L && size > 0) {
                    // This fills in a declared expansion that got size 0, replacing the entry name
                    // and size but keeping its target path. For example, a declared
                    // "Android/obb/com.x/main.1.com.x.obb" not found earlier is matched to
                    // "obb/main.1.com.x.obb" with 5000 bytes.
                    result[key] = result[key]!!.copy(zipEntryName = name, size = size)
                }
            }
        }
        return result.values.toList()
    }

    private fun resolveObbFiles(zip: ZipFile, manifest: XapkManifest): List<ObbFileInfo> {
        val result = mutableMapOf<String, ObbFileInfo>()
        val pkg = manifest.packageName.ifEmpty { "com.unknown.app" }

        // 1. Process declared expansions first
        for (exp in manifest.expansions) {
            val cleanPath = exp.file.replace('\\', '/')
            val fileName = File(cleanPath).name
            val installPath = exp.installPath?.replace('\\', '/')
            
            // The scan also accepts entries ending in "/" plus the declared path, so a declared
            // "main.obb" matches "payload/main.obb" under a wrapping folder.
            val zipEntry = zip.getEntry(cleanPath) ?: (installPath?.let { zip.getEntry(it) }) ?: run {
                val entries = zip.entries()
                var found: ZipEntry? = null
                while (entries.hasMoreElements()) {
                    val e = entries.nextElement()
                    val eName = e.name.replace('\\', '/')
                    if (eName.equals(cleanPath, ignoreCase = true) || 
                        eName.endsWith("/$cleanPath", ignoreCase = true) || 
                        File(eName).name.equals(fileName, ignoreCase = true)) {
                        found = e
                        break
                    }
                }
                found
            }

            val targetPath = obbTargetPath(installPath, pkg, fileName)
            // An unknown size of -1 and an unfound entry both end up as 0, so the scan below may
            // later fill them in.
            val size = zipEntry?.size ?: 0L
            result[fileName.lowercase()] = ObbFileInfo(
                fileName = fileName,
                zipEntryName = zipEntry?.name ?: (installPath ?: cleanPath),
                targetPath = targetPath,
                size = if (size >= 0) size else 0L,
                packageName = pkg
            )
        }

        // 2. Exhaustive scan for any other .obb files in the ZIP
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val name = entry.name.replace('\\', '/')
            // Directory entries are skipped so that a folder whose name ends in ".obb" is not
            // listed.
            if (!entry.isDirectory && name.endsWith(".obb", ignoreCase = true)) {
                val fileName = File(name).name
                val key = fileName.lowercase()
                if (!result.containsKey(key)) {
                    val targetPath = obbTargetPath(name.takeIf { it.startsWith("Android/obb/", ignoreCase = true) }, pkg, fileName)
                    result[key] = ObbFileInfo(
                        fileName = fileName,
                        zipEntryName = entry.name,
                        targetPath = targetPath,
                        size = if (entry.size >= 0) entry.size else 0L,
                        packageName = pkg
                    )
                } else if ((result[key]?.size ?: 0L) <= 0L && entry.size > 0) {
                    // Update with actual size if it was 0
                    result[key] = result[key]!!.copy(zipEntryName = entry.name, size = entry.size)
                }
            }
        }
        return result.values.toList()
    }

    /**
     * For example, with no usable candidate, pkg "com.x" and file "main.1.com.x.obb" give
     * "Android/obb/com.x/main.1.com.x.obb".
     */
    private fun obbTargetPath(candidate: String?, pkg: String, fileName: String): String {
        if (candidate != null && isRelativeWithoutParentSegments(candidate)) return candidate
        // Only the last path component of pkg is used. "a/b" becomes "b", and an empty name, ".",
        // or ".." falls back to the placeholder.
        val pkgDir = File(pkg).name.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "com.unknown.app"
        return "Android/obb/$pkgDir/$fileName"
    }

    /**
     * For example, "Android/obb/com.x/main.obb" is accepted, while "../x.obb" and "/sdcard/x.obb"
     * are rejected. Both separator styles are normalized before the check.
     */
    private fun isRelativeWithoutParentSegments(path: String): Boolean {
        val normalized = path.replace('\\', '/')
        if (normalized.startsWith("/") || File(normalized).isAbsolute) return false
        return normalized.split('/').none { it == ".." }
    }

    /**
     * If an XAPK is shipped without a manifest.json,
     * synthesize a minimal one by scanning the zip contents.
     */
    private fun synthesizeManifestFromZip(zip: ZipFile, fallbackName: String): XapkManifest {
        var inferredPackage = ""
        val apks = mutableListOf<String>()
        
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val name = entry.name.replace('\\', '/')
            if (name.endsWith(".apk", ignoreCase = true)) {
                apks.add(name)
                val base = File(name).nameWithoutExtension
                // Only dotted names that do not look like config or split APKs are taken as
                // package names, and later matches overwrite earlier ones. For example,
                // "com.foo.bar.apk" next to "config.en.apk" gives "com.foo.bar".
                if (base.contains('.') && !base.startsWith("config.") && !base.startsWith("split_")) {
                    inferredPackage = base
                }
            }
        }
        // With no such APK, the archive's file name without extension serves as both the package
        // and the display name.
        val finalPackage = inferredPackage.ifEmpty { fallbackName }
        // The synthesized manifest declares no splits or expansions, so APK and OBB resolution
        // fall through to their archive-wide scans.
        return XapkManifest(
            xapkVersion = 1,
            packageName = finalPackage,
            name = finalPackage,
            versionCode = "1",
            versionName = "1.0.0",
        )
    }
}
