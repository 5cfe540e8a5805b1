/*
 * Prepares assets for old game versions and serves them over a local HTTP server. isLegacyVersion
 * decides whether a version needs this handling. ensureIconFiles and prepareResources copy icons
 * and indexed asset objects into the directory layouts such versions read. startProxy parses the
 * same asset index, builds an S3-style bucket listing once, and then answers each request from the
 * instance resources, then the virtual directory, then the hashed object store. The running server
 * lives in activeServer, so startProxy and stopProxy are synchronized, and each start first stops
 * the previous server.
 */
package com.pririno.service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

object LegacyResourceService {
    /**
     * The index JSON is parsed leniently, and keys that AssetIndex does not declare are skipped
     * rather than causing an error.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Holds at most one running proxy. It is written only inside the synchronized startProxy and
     * stopProxy, so they never leave two servers running.
     */
    private var activeServer: HttpServer? = null

    /**
     * An asset index id of "pre-1.6" or "legacy" is enough on its own. Otherwise the version
     * string is checked, first by its prefix and then by its leading number.
     */
    fun isLegacyVersion(gameVersion: String, assetIndexId: String?): Boolean {
        if (assetIndexId == "pre-1.6" || assetIndexId == "legacy") return true
        val lower = gameVersion.lowercase()
        if (lower.startsWith("rd-") || lower.startsWith("c") || lower.startsWith("inf-") || lower.startsWith("in-") || lower.startsWith("a") || lower.startsWith("b")) {
            return true
        }
        // Only the first two dotted numbers count. For example, "1.5.2" gives major 1 and minor 5,
        // which is legacy, while "1.12.2" gives minor 12, which is not.
        val match = """^(\d+)\.(\d+)""".toRegex().find(gameVersion)
        if (match != null) {
            // These defaults only apply if a captured digit run overflows Int. A version string
            // that doesn't match the regex at all falls through to false.
            val major = match.groupValues[1].toIntOrNull() ?: 1
            val minor = match.groupValues[2].toIntOrNull() ?: 0
            if (major == 1 && minor < 6) return true
            if (major < 1) return true
        }
        return false
    }

    /**
     * Every target directory is created, and each one gets both icon sizes. An icon is rewritten
     * only when it is missing or smaller than 50 bytes, so existing real icons are left alone.
     */
    fun ensureIconFiles(assetsDir: File, effectiveAssetsDir: File, instanceDir: File) {
        val targets = listOf(
            File(assetsDir, "icons"),
            File(assetsDir, "virtual/pre-1.6/icons"),
            File(assetsDir, "virtual/legacy/icons"),
            File(effectiveAssetsDir, "icons"),
            File(instanceDir, "resources/icons"),
            File(instanceDir, "icons"),
            File(instanceDir, "assets/icons")
        )

        for (dir in targets) {
            dir.mkdirs()
            val icon16 = File(dir, "icon_16x16.png")
            val icon32 = File(dir, "icon_32x32.png")
            
            if (!icon16.exists() || icon16.length() < 50L) {
                writeFallbackIcon(icon16, 16)
            }
            if (!icon32.exists() || icon32.length() < 50L) {
                writeFallbackIcon(icon32, 32)
            }
        }
    }

    /**
     * Never throws. Any failure during deletion, reading or writing is swallowed, which can leave
     * the target missing.
     */
    private fun writeFallbackIcon(target: File, size: Int) {
        try {
            target.parentFile?.mkdirs()
            try {
                // The existing file or symbolic link is deleted first, so that ImageIO.write
                // creates a new file at this path rather than going through a link.
                if (target.exists() || java.nio.file.Files.isSymbolicLink(target.toPath())) {
                    target.delete()
                }
            } catch (_: Exception) {}

            // The bundled icon is scaled to size x size in ARGB. If the bundled icon can't be
            // opened or decoded, the code falls through to the plain square below.
            val resStream = ResourceService.getInputStream("icons/icon.png")
            if (resStream != null) {
                resStream.use { s ->
                    val orig = javax.imageio.ImageIO.read(s)
                    if (orig != null) {
                        val scaled = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                        val g = scaled.createGraphics()
                        g.drawImage(orig, 0, 0, size, size, null)
                        g.dispose()
                        javax.imageio.ImageIO.write(scaled, "png", target)
                        // Returning here skips the fallback square after a successful scaled
                        // write.
                        return
                    }
                }
            }
            // Plain green square when the bundled icon is unavailable
            val fallback = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = fallback.createGraphics()
            g.color = java.awt.Color(0x55, 0xAA, 0x00)
            g.fillRect(0, 0, size, size)
            g.dispose()
            javax.imageio.ImageIO.write(fallback, "png", target)
        } catch (_: Exception) {}
    }

    /**
     * Does nothing if the index file is missing. Each indexed object that exists in the object
     * store is copied into three places: virtual/<index>, virtual/legacy and the instance's
     * resources directory.
     */
    fun prepareResources(instanceDir: File, assetsDir: File, assetIndexId: String) {
        // A blank index id is treated as "pre-1.6". startProxy applies the same default, so both
        // methods read the same index file.
        val actualIdx = if (assetIndexId.isBlank()) "pre-1.6" else assetIndexId
        val indexFile = File(MinecraftDownloadService.indexesDir, "$actualIdx.json")
        if (!indexFile.exists()) return

        try {
            val indexData = json.decodeFromString<AssetIndex>(indexFile.readText())
            val objectsDir = MinecraftDownloadService.objectsDir
            val resourcesDir = File(instanceDir, "resources").apply { mkdirs() }
            
            val vDir1 = File(assetsDir, "virtual/$actualIdx").apply { mkdirs() }
            val vDir2 = File(assetsDir, "virtual/legacy").apply { mkdirs() }

            for ((relPath, obj) in indexData.objects) {
                // Objects are stored under the first two characters of their hash. For example, a
                // hash starting "3f" is read from objects/3f/<full hash>.
                val sub = obj.hash.take(2)
                val src = File(objectsDir, "$sub/${obj.hash}")
                if (src.exists()) {
                    // resolveInside returns null for paths that resolve outside the base
                    // directory, and those entries are skipped. A copy is only made when the
                    // destination is absent or its length differs from the indexed size, so
                    // unchanged files are not copied again.
                    val destV1 = resolveInside(vDir1, relPath)
                    if (destV1 != null && (!destV1.exists() || destV1.length() != obj.size)) {
                        destV1.parentFile?.mkdirs()
                        try { Files.copy(src.toPath(), destV1.toPath(), StandardCopyOption.REPLACE_EXISTING) } catch (_: Exception) {}
                    }
                    val destV2 = resolveInside(vDir2, relPath)
                    if (destV2 != null && (!destV2.exists() || destV2.length() != obj.size)) {
                        destV2.parentFile?.mkdirs()
                        try { Files.copy(src.toPath(), destV2.toPath(), StandardCopyOption.REPLACE_EXISTING) } catch (_: Exception) {}
                    }
                    val destRes = resolveInside(resourcesDir, relPath)
                    if (destRes != null && (!destRes.exists() || destRes.length() != obj.size)) {
                        destRes.parentFile?.mkdirs()
                        try { Files.copy(src.toPath(), destRes.toPath(), StandardCopyOption.REPLACE_EXISTING) } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Returns the port that the server is listening on. Because binding can fail, this method is
     * declared to throw IOException.
     */
    @Synchronized
    @Throws(IOException::class)
    fun startProxy(assetsDir: File, instanceDir: File, assetIndexId: String): Int {
        // Any earlier server is shut down first, so only the newest proxy stays in activeServer.
        stopProxy()
        val actualIdx = if (assetIndexId.isBlank()) "pre-1.6" else assetIndexId
        val indexFile = File(MinecraftDownloadService.indexesDir, "$actualIdx.json")
        val indexData = if (indexFile.exists()) {
            try { json.decodeFromString<AssetIndex>(indexFile.readText()) } catch (_: Exception) { null }
        } else null

        // A missing or unparsable index gives a null indexData. The listing is then empty and only
        // resources or virtual files can be served.
        val xmlResponse = buildS3Xml(indexData)
        val objectsDir = MinecraftDownloadService.objectsDir
        val resourcesDir = File(instanceDir, "resources")
        val vDir = File(assetsDir, "virtual/$actualIdx")

        // Binding to port 0 on the loopback address lets the OS choose a free port. That port is
        // what this method returns.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/", HttpHandler { exchange: HttpExchange ->
            try {
                val rawUri = exchange.requestURI.toString()
                val path = exchange.requestURI.path ?: "/"

                // Bucket listing requests get the S3-style XML index
                if (path == "/" || path == "/MinecraftResources" || path == "/MinecraftResources/" ||
                    rawUri.endsWith("/MinecraftResources") || rawUri.endsWith("/MinecraftResources/")) {
                    val bytes = xmlResponse.toByteArray(Charsets.UTF_8)
                    exchange.responseHeaders["Content-Type"] = "application/xml; charset=utf-8"
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                    return@HttpHandler
                }

                // "/MinecraftResources/sound/step1.ogg" becomes "sound/step1.ogg". If the path
                // itself carries a full URL, only the part after "MinecraftResources/" is kept.
                var relPath = path.removePrefix("/MinecraftResources").removePrefix("/")
                if (relPath.startsWith("http://") || relPath.startsWith("https://")) {
                    relPath = relPath.substringAfter("MinecraftResources/").removePrefix("/")
                }

                // Refuse paths that would escape the served directories
                if (relPath.split('/', '\\').contains("..")) {
                    exchange.sendResponseHeaders(404, -1L)
                    return@HttpHandler
                }

                val fileInRes = File(resourcesDir, relPath)
                val fileInV = File(vDir, relPath)

                // Lookup order matters: a non-empty file in the instance resources wins, then the
                // virtual directory, then the hashed object named by the index entry.
                val targetFile = if (fileInRes.exists() && fileInRes.length() > 0L) {
                    fileInRes
                } else if (fileInV.exists() && fileInV.length() > 0L) {
                    fileInV
                } else {
                    val obj = indexData?.objects?.get(relPath)
                    if (obj != null) {
                        val sub = obj.hash.take(2)
                        File(objectsDir, "$sub/${obj.hash}")
                    } else null
                }

                // The object-store file from the index may not exist, so all three candidates are
                // checked again for existence and non-zero length before serving.
                if (targetFile != null && targetFile.exists() && targetFile.length() > 0L) {
                    val contentType = when {
                        relPath.endsWith(".ogg") -> "audio/ogg"
                        relPath.endsWith(".mus") -> "application/octet-stream"
                        relPath.endsWith(".wav") -> "audio/wav"
                        relPath.endsWith(".png") -> "image/png"
                        else -> "application/octet-stream"
                    }
                    exchange.responseHeaders["Content-Type"] = contentType
                    // The exact file length is sent as the content length before the body is
                    // streamed.
                    exchange.sendResponseHeaders(200, targetFile.length())
                    exchange.responseBody.use { out -> targetFile.inputStream().use { it.copyTo(out) } }
                } else {
                    exchange.sendResponseHeaders(404, -1L)
                }
            } catch (_: Exception) {
                // If the headers were already sent, this call fails as well and is ignored, so the
                // client may just see a truncated response.
                try { exchange.sendResponseHeaders(500, -1L) } catch (_: Exception) {}
            }
        })
        // With a null executor, requests are handled on the server's default thread.
        server.executor = null
        server.start()
        activeServer = server
        return server.address.port
    }

    /**
     * Compares canonical paths, so "..", symbolic links and similar tricks are resolved before the
     * containment check. If canonicalisation fails, null is returned.
     */
    private fun resolveInside(base: File, relPath: String): File? {
        val target = File(base, relPath)
        return try {
            if (target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())) target else null
        } catch (_: IOException) {
            null
        }
    }

    @Synchronized
    fun stopProxy() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        try { activeServer?.stop(0) } catch (_: Exception) {}
        activeServer = null
    }

    /**
     * The listing imitates an S3 ListBucketResult with IsTruncated set to false, so every matching
     * key appears in a single response.
     */
    private fun buildS3Xml(indexData: AssetIndex?): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">\n")
        sb.append("  <Name>MinecraftResources</Name>\n")
        sb.append("  <Prefix></Prefix>\n")
        sb.append("  <Marker></Marker>\n")
        sb.append("  <MaxKeys>1000</MaxKeys>\n")
        sb.append("  <IsTruncated>false</IsTruncated>\n")

        // Only sound and music entries are listed: those with an .ogg, .mus or .wav suffix, or
        // under the sound, newsound, music, newmusic or streaming prefixes.
        indexData?.objects?.forEach { (key, obj) ->
            if (key.endsWith(".ogg") || key.endsWith(".mus") || key.endsWith(".wav") ||
                key.startsWith("sound/") || key.startsWith("newsound/") ||
                key.startsWith("music/") || key.startsWith("newmusic/") ||
                key.startsWith("streaming/")) {
                sb.append("  <Contents>\n")
                sb.append("    <Key>$key</Key>\n")
                sb.append("    <Size>${obj.size}</Size>\n")
                sb.append("  </Contents>\n")
            }
        }
        sb.append("</ListBucketResult>")
        return sb.toString()
    }
}
