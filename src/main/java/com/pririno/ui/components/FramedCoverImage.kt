package com.pririno.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import com.pririno.service.QuestService
import com.pririno.service.ResourceService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

// Кэш загруженных битмапов обложек, ключ: путь + время изменения.
private val coverBitmapCache = java.util.concurrent.ConcurrentHashMap<String, ImageBitmap>()

// Загружает обложку; большие файлы уменьшаются через AWT максимум до 640×368
private fun loadOptimizedCoverBitmap(coverFile: File): ImageBitmap? {
    return try {
        // Check for absolute custom paths
        if (coverFile.isAbsolute && coverFile.exists()) {
            // ImageIO.read returns null for formats it has no reader for; the raw file then goes
            // to the Compose loader unscaled.
            val original = javax.imageio.ImageIO.read(coverFile) ?: return java.io.FileInputStream(coverFile).use { androidx.compose.ui.res.loadImageBitmap(it) }
            val maxW = 640
            val maxH = 368
            // Images up to 1.25× the target (800×460) are loaded unscaled. Example: 1920×1080
            // gives scale = min(0.333, 0.341) = 0.333, so the result is 640×360 and the aspect
            // ratio is kept.
            if (original.width > maxW * 1.25 || original.height > maxH * 1.25) {
                val scale = kotlin.math.min(maxW.toDouble() / original.width.toDouble(), maxH.toDouble() / original.height.toDouble())
                val nw = (original.width * scale).roundToInt().coerceAtLeast(1)
                val nh = (original.height * scale).roundToInt().coerceAtLeast(1)
                val scaled = java.awt.image.BufferedImage(nw, nh, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                val g = scaled.createGraphics()
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g.drawImage(original, 0, 0, nw, nh, null)
                g.dispose()
                val baos = ByteArrayOutputStream()
                // The scaled image is re-encoded as PNG in memory because loadImageBitmap reads
                // from a stream; TYPE_INT_ARGB keeps alpha through that round trip.
                javax.imageio.ImageIO.write(scaled, "png", baos)
                androidx.compose.ui.res.loadImageBitmap(ByteArrayInputStream(baos.toByteArray()))
            } else {
                java.io.FileInputStream(coverFile).use { androidx.compose.ui.res.loadImageBitmap(it) }
            }
        } else {
            ResourceService.loadBitmap(coverFile.path)
        }
    } catch (e: Exception) {
        // Any read or decode failure yields null, and the caller then draws only the frame, with
        // no cover.
        null
    }
}

// Глобально кэшированный битмап рамки
private var cachedFrameBitmap: ImageBitmap? = null

@Composable
fun FramedCoverImage(
    coverPath: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    frameId: String? = QuestService.selectedFrameId
) {
    // Абсолютный существующий путь берётся напрямую, иначе разрешается через ResourceService;
    // без пути используется blank_painting
    val coverFile = remember(coverPath) {
        // A null, empty or whitespace-only path falls back to the blank painting. Existence is
        // checked once per path, so a file created later is only seen after the path changes.
        if (coverPath.isNullOrBlank()) {
            ResourceService.getFile("textures/blank_painting.png")
        } else {
            val customFile = java.io.File(coverPath)
            if (customFile.isAbsolute && customFile.exists()) customFile
            else ResourceService.getFile(coverPath)
        }
    }
    
    FramedCoverImage(
        coverFile = coverFile,
        contentDescription = contentDescription,
        modifier = modifier,
        frameId = frameId
    )
}

@Composable
fun FramedCoverImage(
    coverFile: File,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    frameId: String? = QuestService.selectedFrameId
) {
    // Загружаем рамку один раз и кэшируем глобально
    val frameBitmap = remember { 
        // Only a successful load is stored globally, so a missing frame texture is looked up again
        // by the next instance.
        cachedFrameBitmap ?: run {
            val loaded = ResourceService.loadBitmap("textures/painting_frame.png")
            if (loaded != null) cachedFrameBitmap = loaded
            loaded
        }
    }
    
    // Кэшируем битмап обложки по пути и времени изменения; кэш очищается, когда он слишком велик
    val coverBitmap = remember(coverFile.path, coverFile.lastModified()) { 
        // lastModified() is part of the key, so replacing the file on disk produces a new entry
        // instead of the stale bitmap.
        val key = "${coverFile.path}:${coverFile.lastModified()}"
        coverBitmapCache[key] ?: run {
            val loaded = loadOptimizedCoverBitmap(coverFile)
            if (loaded != null) {
                // The whole map is dropped rather than evicting single entries, so it never holds
                // more than 49 bitmaps. A failed load is not stored and is retried on the next
                // remember.
                if (coverBitmapCache.size > 48) coverBitmapCache.clear()
                coverBitmapCache[key] = loaded
            }
            loaded
        }
    }

    // Стандартный "Blank Painting" узнаём и по имени файла, и по пути.
    val isBlankPainting = coverFile.name == "blank_painting.png" || coverFile.path.contains("blank_painting")
    
    // Соотношение сторон Box 130:74; толщина рамки — постоянная доля ширины или высоты.
    val padXRatio = 0.046153847f
    val padYRatio = 0.08108108f
    Box(
        modifier = modifier
            .aspectRatio(1.7567568f, matchHeightConstraintsFirst = true)
            // Заставляем layout Box обрезать рисование за его жёсткими физическими границами
            // и отсекать, чтобы рамки никогда заметно не выдавливались за край.
            .clipToBounds(),
        contentAlignment = Alignment.Center
    ) {
        // Blank Painting с деревянной рамкой или без рамки: изображение растянуто на весь Box.
        if (isBlankPainting && (frameId == "wood" || frameId == "none")) {
            // The blank painting with wood or no frame fills the whole box stretched and without
            // an inset. With any other frame id it takes the inset branch below.
            if (coverBitmap != null) {
                androidx.compose.foundation.Image(
                    bitmap = coverBitmap, 
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                    filterQuality = FilterQuality.Medium
                )
            }
        } else {
            // Все прочие изображения: без рамки — без полей, иначе с отступом и рамкой поверх.
            if (frameId == "none") {
                // NO FRAME -> показываем изображение на 100% без полей (может заполнить весь Box)
                if (coverBitmap != null) {
                    androidx.compose.foundation.Image(
                        bitmap = coverBitmap, 
                        contentDescription = contentDescription,
                        // ContentScale.Crop заполняет Box и обрезает лишнее
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        filterQuality = FilterQuality.Medium
                    )
                }
            } else {
                if (coverBitmap != null) {
                    androidx.compose.foundation.Image(
                        bitmap = coverBitmap, 
                        contentDescription = contentDescription,
                        modifier = Modifier
                            .fillMaxSize()
                            .layout { measurable, constraints ->
                                val maxW = constraints.maxWidth
                                val maxH = constraints.maxHeight
                                // The inset uses roundToInt while both frame painters use ceil for
                                // the same ratio, so the painted band is always at least as thick
                                // as the inset and covers the cover's edge. Example: a 650×370 box
                                // gives px = 30 and py = 30, so the image is measured at exactly
                                // 590×310.
                                val px = (maxW * padXRatio).roundToInt()
                                val py = (maxH * padYRatio).roundToInt()
                                val contentW = (maxW - px * 2).coerceAtLeast(0)
                                val contentH = (maxH - py * 2).coerceAtLeast(0)
                                val placeable = measurable.measure(Constraints.fixed(contentW, contentH))
                                layout(maxW, maxH) {
                                    placeable.place(px, py)
                                }
                            }
                            .clipToBounds(),
                        contentScale = ContentScale.Crop,
                        filterQuality = FilterQuality.Medium
                    )
                }

                // Only "wood" uses the bitmap frame; every other id, including null and unknown
                // ids, is painted by PixelCustomFrameOverlay.
                if (frameId == "wood") {
                    frameBitmap?.let {
                        androidx.compose.foundation.Image(
                            bitmap = it, 
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(), // Рамка растягивается на весь Box
                            contentScale = ContentScale.FillBounds,
                            filterQuality = FilterQuality.Medium
                        )
                    }
                } else {
                    PixelCustomFrameOverlay(
                        frameId = frameId,
                        padXRatio = padXRatio,
                        padYRatio = padYRatio,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Int multiplication wraps on overflow, so this is a fixed integer mix: the same coordinates
 * always give the same value and the grain stays stable across repaints.
 */
private fun frameHash(x: Int, y: Int): Int {
    var h = x * 374761393 + y * 668265263 + 461845907
    h = (h xor (h ushr 13)) * 1274126177
    return h xor (h ushr 16)
}

@Composable
private fun PixelCustomFrameOverlay(
    frameId: String?,
    padXRatio: Float,
    padYRatio: Float,
    modifier: Modifier = Modifier
) {
    // Рамка один раз рисуется в offscreen-битмап, а затем выводится только как изображение
    androidx.compose.foundation.layout.Spacer(modifier.drawWithCache {
        // ImageBitmap needs positive dimensions, so a zero-sized layout still gets a 1×1 bitmap.
        // This block reruns when the size changes, which repaints the whole frame.
        val bw = size.width.roundToInt().coerceAtLeast(1)
        val bh = size.height.roundToInt().coerceAtLeast(1)
        
        val offscreenBitmap = androidx.compose.ui.graphics.ImageBitmap(bw, bh)
        val offscreenCanvas = androidx.compose.ui.graphics.Canvas(offscreenBitmap)
        val cd = CanvasDrawScope()
        cd.draw(this, layoutDirection, offscreenCanvas, Size(bw.toFloat(), bh.toFloat())) {
            if (frameId == "winter_festive") {
                drawFestiveTinselGarlandFrame(this, bw.toFloat(), bh.toFloat(), padXRatio, padYRatio)
            } else {
                drawStandardCustomFrame(this, frameId, bw.toFloat(), bh.toFloat(), padXRatio, padYRatio)
            }
        }
        
        // Each frame only blits the cached bitmap, so the per-pixel loops of the festive frame run
        // once per size rather than on every draw.
        onDrawBehind {
            drawImage(offscreenBitmap)
        }
    })
}


private fun drawStandardCustomFrame(
    drawScope: DrawScope,
    frameId: String?,
    w: Float,
    h: Float,
    padXRatio: Float,
    padYRatio: Float
) {
    // Null and unknown ids get the same colours as "stone".
    val (main, light, dark) = when (frameId) {
        "stone" -> Triple(Color(0xFF7D7D7D), Color(0xFFA8A8A8), Color(0xFF4B4B4B))
        "gold" -> Triple(Color(0xFFD99B26), Color(0xFFFFD859), Color(0xFF8C5A0B))
        "diamond" -> Triple(Color(0xFF36C2C7), Color(0xFF80F5F2), Color(0xFF196E73))
        "iron" -> Triple(Color(0xFFBFC4C9), Color(0xFFE8ECEF), Color(0xFF6B7075))
        "netherite" -> Triple(Color(0xFF423D42), Color(0xFF6A5E68), Color(0xFF1E1A1E))
        "ruby" -> Triple(Color(0xFFB5242E), Color(0xFFFF5964), Color(0xFF660E14))
        "dark" -> Triple(Color(0xFF1E1B19), Color(0xFF332E2B), Color(0xFF0E0D0C))
        "white" -> Triple(Color(0xFFE5E5E5), Color(0xFFFFFFFF), Color(0xFFA0A0A0))
        else -> Triple(Color(0xFF7D7D7D), Color(0xFFA8A8A8), Color(0xFF4B4B4B))
    }
    
    // Толщина рамки как доля ширины или высоты, не меньше 3 px.
    val fx = ceil(w * padXRatio).coerceAtLeast(3f)
    val fy = ceil(h * padYRatio).coerceAtLeast(3f)

    // Толщина чёрной линии контура пропорциональна меньшей из двух толщин рамки
    // (min() не даёт контуру стать слишком толстым при асимметричном padding).
    // Контур ≈ 20 % толщины рамки.
    val minF = min(fx, fy)
    // coerceIn throws if its lower bound exceeds its upper bound; forcing the upper bound to at
    // least 1 keeps it from throwing. Example: minF = 30 gives round(6) = 6 within 1..7; minF = 3
    // gives 1 within 1..1.
    val borderPx = kotlin.math.round(minF * 0.20f).coerceIn(1f, kotlin.math.floor(minF / 4f).coerceAtLeast(1f))
    val BorderDark = Color(0xFF100E0D)

    // 1. Сплошная основа как главная рамка
    // Верхняя планка
    drawScope.drawRect(main, androidx.compose.ui.geometry.Offset(0f, 0f), androidx.compose.ui.geometry.Size(w, fy))
    // Нижняя планка
    drawScope.drawRect(main, androidx.compose.ui.geometry.Offset(0f, h - fy), androidx.compose.ui.geometry.Size(w, fy))
    // Левая планка
    drawScope.drawRect(main, androidx.compose.ui.geometry.Offset(0f, fy), androidx.compose.ui.geometry.Size(fx, h - 2f * fy))
    // Правая планка
    drawScope.drawRect(main, androidx.compose.ui.geometry.Offset(w - fx, fy), androidx.compose.ui.geometry.Size(fx, h - 2f * fy))

    // 2. Внешняя чёрная рамка вокруг всего изображения
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(0f, 0f), androidx.compose.ui.geometry.Size(w, borderPx))
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(0f, h - borderPx), androidx.compose.ui.geometry.Size(w, borderPx))
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(0f, borderPx), androidx.compose.ui.geometry.Size(borderPx, h - 2f * borderPx))
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(w - borderPx, borderPx), androidx.compose.ui.geometry.Size(borderPx, h - 2f * borderPx))

    // 3. Аутентичное 3D-затемнение / свет (край яркости)
    // Свет сверху и слева (штриховка с перекрытием в углах для идеального 3D-вида)
    drawScope.drawRect(light, androidx.compose.ui.geometry.Offset(borderPx, borderPx), androidx.compose.ui.geometry.Size((w - 3f * borderPx).coerceAtLeast(0f), borderPx))
    // The light strips start at borderPx and the dark ones at 2·borderPx, so the shadow overlaps the
    // light at the corners. coerceAtLeast(0f) avoids negative sizes in tiny boxes.
    drawScope.drawRect(light, androidx.compose.ui.geometry.Offset(borderPx, 2f * borderPx), androidx.compose.ui.geometry.Size(borderPx, (h - 4f * borderPx).coerceAtLeast(0f)))
    
    // Затемнение-тень снизу и справа (штриховка с перекрытием в углах)
    drawScope.drawRect(dark, androidx.compose.ui.geometry.Offset(2f * borderPx, h - borderPx * 2), androidx.compose.ui.geometry.Size((w - 3f * borderPx).coerceAtLeast(0f), borderPx))
    drawScope.drawRect(dark, androidx.compose.ui.geometry.Offset(w - 2f * borderPx, 2f * borderPx), androidx.compose.ui.geometry.Size(borderPx, (h - 4f * borderPx).coerceAtLeast(0f)))

    // 4. Чёрная внутренняя видимая кромка прямо у изображения
    // Рисуется толщиной контура по внутренней стороне рамки
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(fx - borderPx, fy - borderPx), androidx.compose.ui.geometry.Size((w - 2f * (fx - borderPx)).coerceAtLeast(0f), borderPx))
    // All four inner edges lie on the frame side of the opening (top fy-b..fy, bottom
    // h-fy..h-fy+b), so they never cover the inset image.
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(fx - borderPx, h - fy), androidx.compose.ui.geometry.Size((w - 2f * (fx - borderPx)).coerceAtLeast(0f), borderPx))
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(fx - borderPx, fy), androidx.compose.ui.geometry.Size(borderPx, (h - 2f * fy).coerceAtLeast(0f)))
    drawScope.drawRect(BorderDark, androidx.compose.ui.geometry.Offset(w - fx, fy), androidx.compose.ui.geometry.Size(borderPx, (h - 2f * fy).coerceAtLeast(0f)))
}

/**
 * Праздничная рамка ("winter_festive"): зернистая пиксельная лента хвои/мишуры,
 * волнистые гирлянды, цветные шары, остролист в углах и бант
 * сверху по центру. Нарочно попиксельно ради чёткого ретро-вида.
 */
private fun drawFestiveTinselGarlandFrame(
    drawScope: DrawScope,
    w: Float,
    h: Float,
    padXRatio: Float,
    padYRatio: Float
) {
    // The festive band is at least 6 px, and the grid pixel is a sixth of the thinner band, at
    // least 1.5 px. Example: minF = 30 gives px = 5, so the band is six cells thick.
    val fx = ceil(w * padXRatio).coerceAtLeast(6f)
    val fy = ceil(h * padYRatio).coerceAtLeast(6f)
    val minF = minOf(fx, fy)
    // Размер пикселя сетки
    val px = (minF / 6.0f).coerceAtLeast(1.5f)

    // --- Палитра хвои и мишуры ---
    val pineShadow = Color(0xFF0A2414)  // Контур / глубина
    val pineDark = Color(0xFF124226)    // тёмно-зелёная основа
    val pineMid = Color(0xFF1E6B3C)     // Средне-зелёный, много нитей
    val pineBright = Color(0xFF329656)  // светлая нить
    val pineTip = Color(0xFF5CE085)     // блестящий кончик
    val tinselGoldDark = Color(0xFFB87D14)
    val tinselGold = Color(0xFFFFCA28)
    val tinselGoldHi = Color(0xFFFFF5B8)
    val tinselSilver = Color(0xFFD8F0FF)

    // Тёмный фон для всей ленты рамки
    drawScope.drawRect(pineShadow, androidx.compose.ui.geometry.Offset(0f, 0f), androidx.compose.ui.geometry.Size(w, fy))
    drawScope.drawRect(pineShadow, androidx.compose.ui.geometry.Offset(0f, h - fy), androidx.compose.ui.geometry.Size(w, fy))
    drawScope.drawRect(pineShadow, androidx.compose.ui.geometry.Offset(0f, fy), androidx.compose.ui.geometry.Size(fx, h - 2f * fy))
    drawScope.drawRect(pineShadow, androidx.compose.ui.geometry.Offset(w - fx, fy), androidx.compose.ui.geometry.Size(fx, h - 2f * fy))

    // Попиксельное зернистое поле (ретро-вид, как грубый арт), детерминированно по позиции.
    val cols = ceil(w / px).toInt()
    val rows = ceil(h / px).toInt()
    for (gy in 0 until rows) {
        val py = gy * px
        for (gx in 0 until cols) {
            val pxX = gx * px
            // Cells are classified by their top-left corner only.
            val inTop = py < fy
            val inBot = py >= h - fy
            val inL = pxX < fx
            val inR = pxX >= w - fx
            // Редкая бахрома чуть внутри рамки
            val nearInTop = py in fy..(fy + px * 1.4f) && pxX in fx..(w - fx) && (frameHash(gx, 11) and 3) == 0
            // The second hash argument is a fixed salt per side, and the choice depends on the
            // column (or row) alone. About one in four columns gets fringe cells up to 1.4 grid
            // pixels into the opening, drawn over the cover.
            val nearInBot = py in (h - fy - px * 1.4f)..(h - fy) && pxX in fx..(w - fx) && (frameHash(gx, 23) and 3) == 0
            val nearInL = pxX in fx..(fx + px * 1.4f) && py in fy..(h - fy) && (frameHash(gy, 37) and 3) == 0
            val nearInR = pxX in (w - fx - px * 1.4f)..(w - fx) && py in fy..(h - fy) && (frameHash(gy, 51) and 3) == 0

            if (!(inTop || inBot || inL || inR || nearInTop || nearInBot || nearInL || nearInR)) continue

            // Бахрома: средне- или тёмно-зелёная
            if (nearInTop || nearInBot || nearInL || nearInR) {
                val fringeCol = if ((frameHash(gx, gy) and 1) == 0) pineMid else pineDark
                drawScope.drawRect(fringeCol, androidx.compose.ui.geometry.Offset(pxX, py), androidx.compose.ui.geometry.Size(px + 0.4f, px + 0.4f))
                continue
            }
            // Самый внешний край: тёмный контур
            val isOuterEdge = gx == 0 || gy == 0 || pxX + px >= w - 0.5f || py + px >= h - 0.5f
            if (isOuterEdge) {
                drawScope.drawRect(Color(0xFF07170D), androidx.compose.ui.geometry.Offset(pxX, py), androidx.compose.ui.geometry.Size(px + 0.4f, px + 0.4f))
                continue
            }
            // Детерминированный узор -> плотный, зернистый, почти без "лысых" углов
            val rnd = frameHash(gx, gy) and 0xFF
            // Phases 0 and 1 form diagonal gold stripes every 10 cells; everywhere else rnd
            // (0..255) picks the colour, so about 13 in 256 cells are white.
            val spiralPhase = (gx + gy) % 10
            val col = when {
                spiralPhase == 0 -> tinselGoldHi
                spiralPhase == 1 -> tinselGold
                spiralPhase == 2 && rnd > 90 -> tinselGoldDark
                rnd > 242 -> Color.White
                rnd > 224 -> tinselSilver
                rnd > 186 -> pineTip
                rnd > 125 -> pineBright
                rnd > 58 -> pineMid
                else -> pineDark
            }
            // +0.4 перекрытия: соседние пиксели чуть перекрываются, так что
            // сетка сохраняется при любом DPI-масштабе (без видимого распада).
            drawScope.drawRect(col, androidx.compose.ui.geometry.Offset(pxX, py), androidx.compose.ui.geometry.Size(px + 0.4f, px + 0.4f))
        }
    }

    // --- Волнистые линии гирлянды посередине ленты рамки ---
    val topMidY = fy * 0.52f
    val botMidY = h - fy * 0.52f
    val leftMidX = fx * 0.52f
    val rightMidX = w - fx * 0.52f
    val waveColor = Color(0xFF081F12)

    // Верхняя & нижняя волнистая линия
    var wx = fx * 0.6f
    // The step of 1.3 grid pixels is smaller than the 1.5 px dash width, so dashes overlap into a
    // continuous line. The sine period is 2π·3.5 ≈ 22 grid pixels and the amplitude is 0.16 of the
    // band.
    while (wx < w - fx * 0.6f) {
        val wave = kotlin.math.sin(wx / (px * 3.5f)) * (fy * 0.16f)
        drawScope.drawRect(waveColor, androidx.compose.ui.geometry.Offset(wx, topMidY + wave), androidx.compose.ui.geometry.Size(px * 1.5f, px * 0.9f))
        // The bottom line subtracts the wave, so it mirrors the top one.
        drawScope.drawRect(waveColor, androidx.compose.ui.geometry.Offset(wx, botMidY - wave), androidx.compose.ui.geometry.Size(px * 1.5f, px * 0.9f))
        wx += px * 1.3f
    }

    // Левая & правая волнистая линия
    var wy = fy * 0.6f
    while (wy < h - fy * 0.6f) {
        val wave = kotlin.math.sin(wy / (px * 3.5f)) * (fx * 0.16f)
        drawScope.drawRect(waveColor, androidx.compose.ui.geometry.Offset(leftMidX + wave, wy), androidx.compose.ui.geometry.Size(px * 0.9f, px * 1.5f))
        drawScope.drawRect(waveColor, androidx.compose.ui.geometry.Offset(rightMidX - wave, wy), androidx.compose.ui.geometry.Size(px * 0.9f, px * 1.5f))
        wy += px * 1.3f
    }

    // --- Цветные шары по волне гирлянды (ретро-ностальгия) ---
    var bulbColorIdx = 0
    val bulbColors = listOf(
        Triple(Color(0xFFFF3333), Color(0x55FF3333), Color(0xFFFFC2C2)), // красный + светлое ядро
        Triple(Color(0xFFFFD600), Color(0x55FFD600), Color(0xFFFFF9C4)), // жёлтый + светлое ядро
        Triple(Color(0xFF18DCFF), Color(0x5518DCFF), Color(0xFFC7F8FF)), // голубой + светлое ядро
        Triple(Color(0xFFFF47B8), Color(0x55FF47B8), Color(0xFFFFC9EB)), // розовый + светлое ядро
        Triple(Color(0xFF38FF7A), Color(0x5538FF7A), Color(0xFFC9FFDB))  // зелёный + светлое ядро
    )

    // The spacing is at least 14 px, so small frames still get distinct bulbs.
    val bulbSpacing = (minF * 1.55f).coerceAtLeast(14f)

    fun drawGarlandBulb(cx: Float, cy: Float, colorIdx: Int) {
        val (bodyBase, glowHalo, corePeak) = bulbColors[colorIdx % bulbColors.size]
        // Шары с заметно зернистым пиксельным краем
        val rBulb = (minF * 0.24f).coerceAtLeast(2.2f)
        // Более сильное, хорошо заметное свечение
        val rGlow = rBulb * 2.15f

        // The two translucent rectangles form a plus shape; where they overlap, alpha 0x55 is
        // applied twice, so the centre glows brighter.
        drawScope.drawRect(glowHalo, androidx.compose.ui.geometry.Offset(cx - rGlow, cy - rGlow * 0.7f), androidx.compose.ui.geometry.Size(rGlow * 2f, rGlow * 1.4f))
        drawScope.drawRect(glowHalo, androidx.compose.ui.geometry.Offset(cx - rGlow * 0.7f, cy - rGlow), androidx.compose.ui.geometry.Size(rGlow * 1.4f, rGlow * 2f))

        // Тёмный контур + пиксельный шар + светлое ядро + белый блик
        drawScope.drawRect(Color(0xFF0D141C), androidx.compose.ui.geometry.Offset(cx - (rBulb + px * 0.65f), cy - (rBulb + px * 0.65f)), androidx.compose.ui.geometry.Size((rBulb + px * 0.65f) * 2f, (rBulb + px * 0.65f) * 2f))
        drawScope.drawRect(bodyBase, androidx.compose.ui.geometry.Offset(cx - rBulb, cy - rBulb), androidx.compose.ui.geometry.Size(rBulb * 2f, rBulb * 2f))
        // The core is shifted up and left inside the body, and the white gloss shares its top-left
        // corner.
        drawScope.drawRect(corePeak, androidx.compose.ui.geometry.Offset(cx - rBulb * 0.7f, cy - rBulb * 0.7f), androidx.compose.ui.geometry.Size(rBulb * 1f, rBulb * 1f))
        // Блик размером 0.85 пикселя сетки
        drawScope.drawRect(Color.White, androidx.compose.ui.geometry.Offset(cx - rBulb * 0.7f, cy - rBulb * 0.7f), androidx.compose.ui.geometry.Size(px * 0.85f, px * 0.85f))
    }

    val topCenterPadding = minF * 1.9f

    // Верхняя планка: шары идут по волнистой линии посередине гирлянды
    var bx = fx * 1.6f
    // Starting and stopping 1.6 band widths from the ends keeps bulbs out of the corners where the
    // holly goes.
    while (bx <= w - fx * 1.6f) {
        // The amplitude is 0.14 here against 0.16 for the line, so bulbs sit slightly inside the
        // wave's peaks.
        val wave = kotlin.math.sin(bx / (px * 3.5f)) * (fy * 0.14f)
        // Сверху посередине остаётся место для банта
        val distToCenter = kotlin.math.abs(bx - w * 0.5f)
        // Only the top row leaves a gap of 1.9·minF on each side of centre for the bow; bottom
        // bulbs are always drawn.
        if (distToCenter > topCenterPadding) {
            drawGarlandBulb(bx, topMidY + wave, bulbColorIdx++)
        }
        // Нижняя планка
        drawGarlandBulb(bx, botMidY - wave, bulbColorIdx++)
        bx += bulbSpacing
    }

    // Левая & правая планки
    var by = fy * 1.6f
    while (by <= h - fy * 1.6f) {
        val wave = kotlin.math.sin(by / (px * 3.5f)) * (fx * 0.14f)
        drawGarlandBulb(leftMidX + wave, by, bulbColorIdx++)
        drawGarlandBulb(rightMidX - wave, by, bulbColorIdx++)
        by += bulbSpacing
    }

    // --- Веточки остролиста в углах ---
    fun drawCornerHolly(cx: Float, cy: Float) {
        val s = (minF * 0.22f).coerceAtLeast(2.0f)
        // Крест из листьев со светлым акцентом
        drawScope.drawRect(Color(0xFF28A84E), androidx.compose.ui.geometry.Offset(cx - s * 2.2f, cy - s * 0.8f), androidx.compose.ui.geometry.Size(s * 4.4f, s * 1.6f))
        drawScope.drawRect(Color(0xFF28A84E), androidx.compose.ui.geometry.Offset(cx - s * 0.8f, cy - s * 2.2f), androidx.compose.ui.geometry.Size(s * 1.6f, s * 4.4f))
        drawScope.drawRect(Color(0xFF63E685), androidx.compose.ui.geometry.Offset(cx - s * 1.8f, cy - s * 0.5f), androidx.compose.ui.geometry.Size(s * 1.2f, s * 0.8f))

        val berryCoords = listOf(Pair(-s * 0.65f, 0.35f * s), Pair(s * 0.55f, 0.35f * s), Pair(0f, -s * 0.6f))
        for ((ox, oy) in berryCoords) {
            // Berry: dark outline, red body, light highlight
            drawScope.drawRect(Color(0xFF140A0C), androidx.compose.ui.geometry.Offset(cx + ox - s * 0.7f, cy + oy - s * 0.7f), androidx.compose.ui.geometry.Size(s * 1.4f, s * 1.4f))
            drawScope.drawRect(Color(0xFFFF2B38), androidx.compose.ui.geometry.Offset(cx + ox - s * 0.5f, cy + oy - s * 0.5f), androidx.compose.ui.geometry.Size(s * 1f, s * 1f))
            drawScope.drawRect(Color(0xFFFFB3B8), androidx.compose.ui.geometry.Offset(cx + ox - s * 0.4f, cy + oy - s * 0.4f), androidx.compose.ui.geometry.Size(s * 0.4f, s * 0.4f))
        }
    }

    // Holly sits 0.55 of the band width in from each outer corner.
    drawCornerHolly(fx * 0.55f, fy * 0.55f)
    drawCornerHolly(w - fx * 0.55f, fy * 0.55f)
    drawCornerHolly(fx * 0.55f, h - fy * 0.55f)
    drawCornerHolly(w - fx * 0.55f, h - fy * 0.55f)

    // --- Классический толстый красный 3D-бант ---
    val cx = w * 0.5f
    // The bow is drawn last and covers the garland and bulbs beneath it. Example: fy = 30 gives
    // bowUnit = 4.8, an outline 15 units (72 px) wide, and bowMidY equal to topMidY.
    val bowUnit = (fy * 0.16f).coerceAtLeast(1.4f)
    
    val ribW = bowUnit * 5.2f
    val ribH = bowUnit * 4.2f
    val centerW = bowUnit * 2.6f
    val centerH = bowUnit * 3.0f
    val bowMidY = fy * 0.52f

    // Красный цвет и блик банта
    val bowRed = Color(0xFFE02430)
    val bowHi = Color(0xFFFF6E78)

    // Тёмный контур формы банта
    drawScope.drawRect(Color(0xFF1A0B0E), androidx.compose.ui.geometry.Offset(cx - ribW - centerW * 0.5f - bowUnit, bowMidY - ribH * 0.5f - bowUnit * 0.8f), androidx.compose.ui.geometry.Size((ribW + bowUnit) * 2f + centerW, ribH + bowUnit * 1.6f))
    
    // Левая петля
    drawScope.drawRect(bowRed, androidx.compose.ui.geometry.Offset(cx - ribW - centerW * 0.4f, bowMidY - ribH * 0.5f), androidx.compose.ui.geometry.Size(ribW, ribH))
    // Правая петля
    drawScope.drawRect(bowRed, androidx.compose.ui.geometry.Offset(cx + centerW * 0.4f, bowMidY - ribH * 0.5f), androidx.compose.ui.geometry.Size(ribW, ribH))

    // Блики на петлях
    drawScope.drawRect(bowHi, androidx.compose.ui.geometry.Offset(cx - ribW - centerW * 0.4f, bowMidY - ribH * 0.5f), androidx.compose.ui.geometry.Size(ribW * 0.65f, bowUnit))
    drawScope.drawRect(bowHi, androidx.compose.ui.geometry.Offset(cx + centerW * 0.4f, bowMidY - ribH * 0.5f), androidx.compose.ui.geometry.Size(ribW * 0.65f, bowUnit))
    
    // Золотые ленты по нижнему краю петель
    drawScope.drawRect(tinselGold, androidx.compose.ui.geometry.Offset(cx - ribW - centerW * 0.4f, bowMidY + ribH * 0.5f - bowUnit * 0.8f), androidx.compose.ui.geometry.Size(ribW, bowUnit * 0.8f))
    drawScope.drawRect(tinselGold, androidx.compose.ui.geometry.Offset(cx + centerW * 0.4f, bowMidY + ribH * 0.5f - bowUnit * 0.8f), androidx.compose.ui.geometry.Size(ribW, bowUnit * 0.8f))

    // Центральный узел банта
    drawScope.drawRect(tinselGold, androidx.compose.ui.geometry.Offset(cx - centerW * 0.5f, bowMidY - centerH * 0.5f), androidx.compose.ui.geometry.Size(centerW, centerH))
    drawScope.drawRect(tinselGoldHi, androidx.compose.ui.geometry.Offset(cx - centerW * 0.5f, bowMidY - centerH * 0.5f), androidx.compose.ui.geometry.Size(centerW, bowUnit))
}
