/*
 * Builds each pixel-art image for the winter mini-game from a text grid. Each sprite is a list of
 * equal-length strings plus a map from character to Compose Color, and both go to
 * buildPixelSprite, which returns an ImageBitmap. Every public sprite is a lazy property: its grid
 * becomes a bitmap on first read, and later reads return that same bitmap. Palette letters belong
 * to one sprite only, so 'H' is a tan highlight on the snowman but pink on the full heart. The
 * only shared value is the outline color bound to 'O' in all nine palettes.
 */
package com.pririno.ui.easteregg

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Генератор пиксельных спрайтов для Winter Game
 *
 * Каждый спрайт задаётся строками символов и палитрой «символ → цвет».
 */
object WinterGameSprites {

    /**
     * An opaque near-black, since the alpha byte is FF. Changing it recolors the border of every
     * sprite at once, because no palette overrides 'O'.
     */
    private val OUT = Color(0xFF120C14)

    // ══════════════════════════════════════════════════════════════════════
    // ИГРОК: БОЛЬШОЙ СНЕГОВИК
    // ══════════════════════════════════════════════════════════════════════

    val playerSnowman: ImageBitmap by lazy {
        // Every row is 18 characters wide and there are 25 rows, numbered 0–24 by the trailing
        // notes. Edited rows should keep that width so the columns stay aligned. Row 13, where the
        // arms reach both edges, is the only row with no '.' at either end.
        val rows = listOf(
            ".....OOOOOOOO.....",   // 0
            ".....OKKKKKKO.....",   // 1 верх шляпы
            ".....OKHKKKKO.....",   // 2 блик
            ".....ORRRRRRO.....",   // 3 красная лента
            "...OOOOOOOOOOOO...",   // 4

            "....OWWWWWWSSO....",   // 5 голова
            "....OWKWWKWSSO....",   // 6 глаза
            "....OWWWMMMWOO....",   // 7 нос-морковка
            "....OPWWWWPSSO....",   // 8 щёки
            "....OWWWWWWSSO....",   // 9

            "...ORRRRRRRRRRO...",   // 10 красный воротник
            "...OWWWWWWRRWSO...",   // 11 туловище верх
            ".BBOWWWKWWRRWSOBB.",   // 12 пуговицы + руки
            "BLLOWWWWWWWWWWSOLB",   // 13 руки в стороны
            ".BOOOOOOOOOOOOOOB.",   // 14 руки концы

            "..OCCCCCCCCCCCCO..",   // 15 коричневая полоса
            "..OCHHHHHHHHHHCO..",   // 16
            "..OCDDDDDDDDDDCO..",   // 17
            "...OOOOOOOOOOOO...",   // 18

            "...OWWWWWWWWWSSO..",   // 19 нижний ком
            "..OWWWWWKWWWWWSSO.",   // 20
            "..OWWWWWWWWWWWSSO.",   // 21
            "..OWWWWWKWWWWWSSO.",   // 22
            "...OWWWWWWWWWSSO..",   // 23
            "....OOOOOOOOOOO...",   // 24
        )
        // There are twelve entries, and '.' is the only grid character without one. 'H' marks both
        // the hat highlight in row 2 and the belt highlight in row 16, so changing it changes
        // both.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'K' to Color(0xFF232530),   // шляпа, глаза, пуговицы
            'H' to Color(0xFFD99E5B),   // блики
            'R' to Color(0xFFE02832),   // красная лента
            'W' to Color(0xFFF6FBFF),   // снег
            'S' to Color(0xFFBBD9F5),   // тени
            'M' to Color(0xFFFF881C),   // морковка
            'P' to Color(0xFFFF96AA),   // щёки
            'B' to Color(0xFF6B4223),   // руки
            'L' to Color(0xFF8C5B32),   // руки (светлые)
            'C' to Color(0xFFA86A30),   // коричневая полоса
            'D' to Color(0xFF704218),   // тень полосы
        ))
    }

    // ══════════════════════════════════════════════════════════════════════
    // ПОДАРКИ (BIG GIFT) — коробка и крышка
    // ══════════════════════════════════════════════════════════════════════

    val bigGiftBoxBase: ImageBitmap by lazy {
        // The box body is 24×17. The vertical ribbon fills columns 10–13 with 'Y', and rows 6–8
        // form the horizontal band in 'Z' and 'Y'. The two 'D' columns just inside the right
        // outline shade that side. The last row begins and ends with '.', which rounds off the
        // bottom corners.
        val rows = listOf(

            "OOOOOOOOOOOOOOOOOOOOOOOO",
            "ODDDDDDDDDYYYYDDDDDDDDDO",
            "OLLLLLLLLZYYYYMMMMMMMDDO",
            "OHLLLLLLLZYYYYMMMMMMMDDO",
            "OLLLLLLLLZYYYYMMMMMMMDDO",
            "OMMMMMMMMZYYYYMMMMMMMDDO",
            "OZZZZZZZZZYYYYYYYYYYYDDO",
            "OYYYYYYYYYYYYYYYYYYYYDDO",
            "OYYYYYYYYZYYYYYYYYYYYDDO",
            "OLLLLLLLLZYYYYMMMMMMMDDO",
            "OMMMMMMMMZYYYYMMMMMMMDDO",
            "OMMMMMMMMZYYYYMMMMMMMDDO",
            "OMMMMMMMMZYYYYMMMMMMMDDO",
            "OMMMMMMMMZYYYYMMMMMMMDDO",
            "ODDDDDDDDDYYYYDDDDDDDDDO",
            "ODDDDDDDDDDDDDDDDDDDDDDO",
            ".OOOOOOOOOOOOOOOOOOOOOO."
        )
        // M, L, H, D, Y and Z use the same values as in the lid palette, so base and lid match in
        // color when shown together.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'M' to Color(0xFFD62828),
            'L' to Color(0xFFF24B4B),
            'H' to Color(0xFFFF8585),
            'D' to Color(0xFF96171C),
            'Y' to Color(0xFFF2B729),
            'Z' to Color(0xFFFFE57F)
        ))
    }

    /**
     * The lid is 26 wide, two columns wider than the base. Its first six rows draw the two bow
     * loops in 'Z' with outline. The lower rows form the lid band, where 'Y' fills columns 12–15
     * as the ribbon.
     */
    val bigGiftBoxLid: ImageBitmap by lazy {
        val rows = listOf(

            "....OOOOOO......OOOOOO....",
            "...OZZZZZZO....OZZZZZZO...",
            "..OZZOOOOZZO..OZZOOOOZZO..",
            "..OZZO..OZZOOOOZZO..OZZO..",
            "...OZZOOZZZZZZZZZZOOZZO...",
            "....OOOOOOZZZZZZOOOOOO....",
            "OOOOOOOOOOOOOOOOOOOOOOOOOO",
            "OHWWWWWLLLLZYYYYMMMMWWWDDO",
            "OLLLLLLLLLLZYYYYMMMMMMMDDO",
            "OMMMMMMMMMMZYYYYMMMMMMMDDO",
            "ODDDDDDDDDDDYYYYDDDDDDDDDO",
            "OOOOOOOOOOOOOOOOOOOOOOOOOO"
        )
        // This palette adds only 'W', the snow lying on the lid band, to the box palette.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'M' to Color(0xFFD62828),
            'L' to Color(0xFFF24B4B),
            'H' to Color(0xFFFF8585),
            'D' to Color(0xFF96171C),
            'Y' to Color(0xFFF2B729),
            'Z' to Color(0xFFFFE57F),
            'W' to Color(0xFFF4FAFF)
        ))
    }

    // Маленькие подарки 18×14 пикселей с настраиваемой палитрой коробки и ленты
    private fun makeDetailedGift(boxMain: Color, boxLight: Color, boxHi: Color, boxDark: Color, ribMain: Color, ribLight: Color): ImageBitmap {

        // The shape is fixed at 18×14 and only the six colors change from call to call. Rows 0–3
        // hold the bow, rows 4–6 the lid, and rows 7–13 the body with its ribbon band.
        val rows = listOf(
            "...OOOO....OOOO...",
            "..OZZZZOO.OOZZZZO.",
            "..OZOOZZOOOZZOOZO.",
            ".OOOOOOOOOOOOOOOO.",
            
            "OHLLLLLYYYYMMMMMDO",
            "OMMMMMMYYYYDDDDDDO",
            ".OOOOOOOOOOOOOOOO.",
            
            "..OLLLLYYYYMMMMDO.",
            "..OZZZZYYYYZZZZDO.",
            "..OYYYYYYYYYYYYDO.",
            "..OLMMMYYYYMMMMDO.",
            
            "..OMMMMYYYYDDDDDO.",
            "..ODDDDDDDDDDDDDO.",
            "...OOOOOOOOOOOOOO.",
        )
        // The four box shades go to 'M', 'L', 'H' and 'D', and the two ribbon shades go to 'Y' and
        // 'Z'. Each call builds a new bitmap, so each gift property below calls it once and then
        // caches the result.
        return buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'M' to boxMain,
            'L' to boxLight,
            'H' to boxHi,
            'D' to boxDark,
            'Y' to ribMain,
            'Z' to ribLight
        ))
    }

    /**
     * A red box with a gold ribbon. Its box and ribbon values match those of the big gift.
     */
    val giftRed: ImageBitmap by lazy {
        makeDetailedGift(
            boxMain   = Color(0xFFD62828),
            boxLight  = Color(0xFFF24E4E),
            boxHi     = Color(0xFFFF8A8A),
            boxDark   = Color(0xFF94161A),
            ribMain   = Color(0xFFF5B82E),
            ribLight  = Color(0xFFFFE57F)
        )
    }

    /**
     * A blue box whose ribbon is near-white, with pure white for the light ribbon shade.
     */
    val giftBlue: ImageBitmap by lazy {
        makeDetailedGift(
            boxMain   = Color(0xFF1B88E0),
            boxLight  = Color(0xFF4CB3FF),
            boxHi     = Color(0xFF99D6FF),
            boxDark   = Color(0xFF0E5394),
            ribMain   = Color(0xFFF2F8FF),
            ribLight  = Color(0xFFFFFFFF)
        )
    }

    /**
     * A green box with a red ribbon.
     */
    val giftGreen: ImageBitmap by lazy {
        makeDetailedGift(
            boxMain   = Color(0xFF269E45),
            boxLight  = Color(0xFF4ED46E),
            boxHi     = Color(0xFF98F5AE),
            boxDark   = Color(0xFF15632A),
            ribMain   = Color(0xFFFF3D47),
            ribLight  = Color(0xFFFF858C)
        )
    }

    // ══════════════════════════════════════════════════════════════════════
    // БОНУС: ЗВЁЗДА
    // ══════════════════════════════════════════════════════════════════════

    val starGold: ImageBitmap by lazy {
        // The star is 15 wide and 14 rows tall. The white 'H' cells run down the left side of the
        // top point as a highlight, and the 'D' cells along the right edges give shading. The 'O'
        // at column 7 of rows 9–10 opens the notch between the two lower points.
        val rows = listOf(
            ".......O.......",
            "......OYO......",
            "......OHYO.....",
            ".....OHYYO.....",
            ".OOOOOHYYYOOOO.",
            "OZZZZHYYYYYYYYO",
            ".OZZZYYYYYYYDO.",
            "..OYYYYYYYYDO..",
            "...OYYYYYYDO...",
            "..OYYYYOYYYDO..",
            "..OYYYOOYYYYO..",
            ".OYYDO..OYYDO..",
            ".OYDO....OYDO..",
            ".OOO......OOO..",
        )
        // There are four fill shades plus the outline: 'Y' is the base gold, 'Z' and 'H' are
        // lighter, and 'D' is darker.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'Y' to Color(0xFFFFCC1A),
            'Z' to Color(0xFFFFE566),
            'H' to Color(0xFFFFFFFF),
            'D' to Color(0xFFD48808),
        ))
    }

    // ══════════════════════════════════════════════════════════════════════
    // ПРЕПЯТСТВИЕ: СОСУЛЬКА
    // ══════════════════════════════════════════════════════════════════════

    val hazardIcicle: ImageBitmap by lazy {
        // The icicle is 16 wide and 19 rows tall. It narrows from a full-width top row to a single
        // 'O' at column 8 in the last row. Rows 1–2 are the 'S' snow cap. Below the cap, the body
        // shades from 'W' and 'H' on the left to 'D' and 'B' on the right.
        val rows = listOf(
            "..OOOOOOOOOOOO..",
            ".OSSSSSSSSSSSSO.",
            "OSWWWWWWWWWWSSSO",
            "OOWHHWWWWWCCCCDO",
            ".OWHWWCHHHCCCDDO",
            ".OWHHWCHHHCCBDDO",
            "..OWHWCHHCCBDDO.",
            "..OWHHCHHCCBDO..",
            "...OWHCHHCBDO...",
            "...OWWCHCCBDO...",
            "....OWHCHBDO....",
            "....OWHCCBDO....",
            ".....OWHCBDO....",
            ".....OWHBDO.....",
            "......OWHDO.....",
            "......OWBDO.....",
            ".......OWDO.....",
            ".......OBO......",
            "........O......."
        )
        // The colors run from lightest ('W') to darkest ('B'), in the same left-to-right order as
        // they appear across the icicle body.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'S' to Color(0xFFF4FAFF),
            'W' to Color(0xFFFFFFFF),
            'H' to Color(0xFFD4F6FF),
            'C' to Color(0xFF66D5FF),
            'D' to Color(0xFF2896D6),
            'B' to Color(0xFF135B8F)
        ))
    }

    // ══════════════════════════════════════════════════════════════════════
    // ПРЕПЯТСТВИЕ: УГОЛЁК
    // ══════════════════════════════════════════════════════════════════════

    val hazardCoal: ImageBitmap by lazy {
        // The coal is 18 wide and 16 rows tall. A glowing core of 'R', 'Y' and 'W' sits in the
        // middle rows, surrounded by 'K' and 'G' stone. The 'D' cells darken the lower right.
        val rows = listOf(
            ".....OOOOOOO......",
            "...OOKKKGGKKOO....",
            "..OKKGGGGGGKKKO...",
            ".OKGGGOOKGGGGKKO..",
            ".OKGGOORROOKGGKKO.",
            "OKGGORYYYROOKKKKDO",
            "OKKKORWWYYRROKKKDO",
            "OKGGRYWYOOYRRKKDDO",
            "OKKKORRROOYYRKKDDO",
            "OKKGGOOORRYROKDDDO",
            ".OKKKKORYYROKKDDO.",
            ".OKKGGORRRROKDDDO.",
            "..OKKKKOOOKKKDDO..",
            "..ODKKKKKKKDDDDO..",
            "...OODDDDDDDDOO...",
            ".....OOOOOOOO....."
        )
        // 'K', 'G' and 'D' are dark greys for the stone, and 'R', 'Y' and 'W' go from red to pale
        // yellow for the ember.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'K' to Color(0xFF282226),
            'G' to Color(0xFF4E444A),
            'D' to Color(0xFF161215),
            'R' to Color(0xFFE8331E),
            'Y' to Color(0xFFFFA01C),
            'W' to Color(0xFFFFF5B3)
        ))
    }

    // ── Иконка сердца полного (15×12) ──
    val heartFull: ImageBitmap by lazy {
        // Columns 6–8 of row 0 are '.', which forms the dip between the two lobes. 'H' lights the
        // upper left of each lobe, and 'D' shades the lower right down to the point.
        val rows = listOf(
            "..OOOO...OOOO..",
            ".ORHHRO.ORHHRO.",
            "ORHHHHROORHHHRO",
            "ORHHHRRRRRRRRRO",
            "ORRRRRRRRRRRRDO",
            "ORRRRRRRRRRRDDO",
            ".ORRRRRRRRRDDO.",
            "..ORRRRRRRDDO..",
            "...ORRRRRDDO...",
            "....ORRRDDO....",
            ".....ORDDO.....",
            "......OOO......",
        )
        // Red base, pink highlight and dark-red shade, plus the outline.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'R' to Color(0xFFE52434),
            'H' to Color(0xFFFF8A95),
            'D' to Color(0xFF9E111E),
        ))
    }

    // ── Иконка сердца пустого (15×12) ──
    val heartEmpty: ImageBitmap by lazy {
        // This grid has the same 15×12 outline as heartFull, with every 'O' in the same place.
        // Because of that, the two hearts can be swapped without moving anything. The inside uses
        // only 'G'.
        val rows = listOf(
            "..OOOO...OOOO..",
            ".OGGGGO.OGGGGO.",
            "OGGGGGGOOGGGGGO",
            "OGGGGGGGGGGGGGO",
            "OGGGGGGGGGGGGGO",
            "OGGGGGGGGGGGGGO",
            ".OGGGGGGGGGGGO.",
            "..OGGGGGGGGGO..",
            "...OGGGGGGGO...",
            "....OGGGGGO....",
            ".....OGGGO.....",
            "......OOO......",
        )
        // With just two entries, the empty heart is a flat dark slate fill inside the shared
        // outline.
        buildPixelSprite(rows, mapOf(
            'O' to OUT,
            'G' to Color(0xFF253247),
        ))
    }
}
