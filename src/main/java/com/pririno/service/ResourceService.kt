package com.pririno.service

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import com.pririno.ui.theme.LauncherThemes
import com.pririno.ui.theme.ThemeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ResourceService {
    /**
     * Two threads loading the same path may both decode it; the last put wins.
     */
    private val bitmapCache = ConcurrentHashMap<String, ImageBitmap>()

    /**
     * Универсальный поиск ресурса (в JAR или на диске)
     */
    fun getStream(path: String): InputStream? {
        // Backslashes become slashes so Windows-style paths match classpath names.
        val normPath = path.replace('\\', '/')
        
        // 1. Игнорируем любые старые префиксы для поиска в JAR
        val cleanPath = normPath
            .removePrefix("src/main/resources/")
            .removePrefix("src/main/resources")
            .removePrefix("/")

        // 2. Поиск в JAR
        val stream = this::class.java.getResourceAsStream("/$cleanPath")
        // Classpath resources take priority over the working-directory copies below.
        if (stream != null) {
            return stream
        }

        // 3. Поиск на диске (только для локальной разработки)
        val localDev = File("src/main/resources/$cleanPath")
        if (localDev.exists()) {
            return localDev.inputStream()
        }

        // 4. Если это путь от пользователя - пробуем напрямую
        val directFile = File(path)
        // Uses the original path, relative to the working directory when not absolute.
        if (directFile.exists()) {
            return directFile.inputStream()
        }

        return null
    }

    fun getInputStream(path: String): InputStream? = getStream(path)

    fun loadBitmap(path: String): ImageBitmap? {
        // The key is the raw path, so spellings with different slashes are cached separately;
        // failed loads are never cached and are retried.
        bitmapCache[path]?.let { return it }
        return try {
            getStream(path)?.use { stream ->
                loadImageBitmap(stream).also { bitmapCache[path] = it }
            }
        } catch (e: Exception) { null }
    }

    /**
     * Загружает иконки всех тем в кэш в фоне, чтобы смена темы не ждала диска.
     * Без scope работает в собственной фоновой корутине.
     */
    fun prewarmThemeIcons(scope: CoroutineScope?, includeCurrentTheme: Boolean) {
        val currentIcon = ThemeManager.current.iconPath
        val paths = LauncherThemes.all.values.map { it.iconPath }.distinct()
            .filter { includeCurrentTheme || it != currentIcon }
        (scope ?: CoroutineScope(Dispatchers.IO)).launch(Dispatchers.IO) {
            paths.forEach { loadBitmap(it) }
        }
    }

    /**
     * Возвращает File для внешних библиотек.
     * Если файла нет на диске — извлекает его из ресурсов в папку кэша ресурсов.
     */
    fun getFile(path: String): File {
        // 1. Пытаемся найти файл напрямую (если передан абсолютный путь)
        val directFile = File(path)
        if (directFile.isAbsolute && directFile.exists()) return directFile

        // 2. Убираем префиксы src/main/resources для ресурсов в JAR
        val cleanPath = path.replace('\\', '/')
            .removePrefix("src/main/resources/")
            .removePrefix("src/main/resources")
            .removePrefix("/")

        // 3. ЕСЛИ МЫ В РАЗРАБОТКЕ (файл реально лежит на диске)
        val localDev = File("src/main/resources/$cleanPath")
        if (localDev.exists()) return localDev

        // 4. ЕСЛИ МЫ В СОБРАННОЙ СБОРКЕ
        val target = File(ConfigService.dataDir, "resources_cache/$cleanPath")
        
        // Если уже распаковано и имеет размер, возвращаем
        if (target.exists() && target.length() > 0) return target
        
        // If the resource is absent or the copy throws, the original path is returned, which may
        // not exist; a partial copy is deleted, so it is re-extracted next time.
        try {
            val input = javaClass.getResourceAsStream("/$cleanPath")
            if (input != null) {
                target.parentFile?.mkdirs()
                input.use { FileOutputStream(target).use { output -> it.copyTo(output) } }
                return target
            }
        } catch (e: Exception) { target.delete() }
        
        return directFile
    }

    /**
     * Кастомный шрифт в стиле Minecraft, если файл есть, иначе стандартный
     */
    val minecraftFontFamily: FontFamily by lazy {
        try {
            val boldFile = getFile("fonts/minecraft-bold.ttf")
            val regFile = getFile("fonts/minecraft.ttf")
            
            // Files of 1000 bytes or less count as missing; the bold file serves both weights, so
            // regular text renders bold too.
            if (boldFile.exists() && boldFile.length() > 1000) {
                FontFamily(
                    Font(boldFile, FontWeight.Normal),
                    Font(boldFile, FontWeight.Bold)
                )
            } else if (regFile.exists() && regFile.length() > 1000) {
                FontFamily(Font(regFile))
            } else {
                FontFamily.Default
            }
        } catch (e: Exception) {
            FontFamily.Default
        }
    }
}
