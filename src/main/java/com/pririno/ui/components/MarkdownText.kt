/*
 * Renders a Markdown string, possibly mixed with HTML, as a Compose column of styled blocks.
 * parseMarkdownBlocks first runs cleanHtmlTags to rewrite img, a, br, hr and li tags into Markdown
 * and strip the rest. It then sorts each trimmed line into a divider, image group, header, quote,
 * list item or paragraph, with parseInlineMarkdown handling inline links, bold and italic.
 * MarkdownText draws each block and sends images to MarkdownSingleImage or MarkdownBadgeImage
 * depending on group size. Links reach openMarkdownLink from a clickable image or from the "URL"
 * string annotation that ClickableMarkdownLine looks up on tap, and only http and https targets
 * are passed on.
 */
package com.pririno.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.rememberAsyncImage
import com.pririno.ui.theme.minecraftFontFamily
import com.pririno.ui.theme.themed
import com.pririno.util.PlatformUtils
import java.net.URI

@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
    // Parsing is keyed on the markdown string, so recomposing with the same text reuses the block
    // list and only a new string triggers a fresh parse.
    val cleanBlocks = remember(markdown) { parseMarkdownBlocks(markdown) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (block in cleanBlocks) {
            when (block) {
                is MarkdownBlock.Header -> {
                    // Levels 1 to 3 get their own size and line height; anything else, in practice
                    // level 4 from the parser, falls to 16 over 22 sp. Header text is drawn plain,
                    // so ** markers or links inside a header show literally.
                    val (size, lineH) = when (block.level) {
                        1 -> 22.sp to 28.sp
                        2 -> 19.sp to 25.sp
                        3 -> 17.sp to 23.sp
                        else -> 16.sp to 22.sp
                    }
                    Text(
                        text = block.text,
                        color = Color.White,
                        fontSize = size,
                        fontWeight = FontWeight.Bold,
                        fontFamily = minecraftFontFamily,
                        lineHeight = lineH,
                        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
                    )
                }
                is MarkdownBlock.Quote -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The accent bar has a fixed 22 dp height, about one 22 sp text line,
                        // rather than stretching with the quote text.
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .height(22.dp)
                                .background(themed(Color(0xFF6CB23E)))
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        ClickableMarkdownLine(block.annotated)
                    }
                }
                is MarkdownBlock.ListItem -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 1.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "• ",
                            color = themed(Color(0xFF6CB23E)),
                            fontSize = 16.sp,
                            fontFamily = minecraftFontFamily,
                            lineHeight = 23.sp
                        )
                        ClickableMarkdownLine(block.annotated)
                    }
                }
                is MarkdownBlock.Paragraph -> ClickableMarkdownLine(block.annotated)
                is MarkdownBlock.Divider -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .height(1.dp)
                            .background(themed(Color(0xFF383634)))
                    )
                }
                is MarkdownBlock.ImageGroup -> {
                    // A lone image is sized by its own shape in MarkdownSingleImage; two or more,
                    // such as merged badge lines, are centred in one row as badges.
                    if (block.images.size == 1) {
                        MarkdownSingleImage(block.images.first())
                    } else {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            block.images.forEach { img ->
                                MarkdownBadgeImage(img)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MarkdownSingleImage(img: MarkdownImage) {
    // Nothing is drawn until the bitmap is non-null, so the image takes no space while it is
    // absent.
    val bitmap = rememberAsyncImage(img.url)
    if (bitmap != null) {
        // Height is clamped to at least 1 so a zero-height bitmap cannot divide by zero. For
        // example, 800 by 80 pixels gives a ratio of 10, which counts as a divider.
        val ratio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1).toFloat()
        val isDivider = img.url.contains("divider", ignoreCase = true) ||
                img.alt.contains("divider", ignoreCase = true) || ratio >= 8f
        val isHeadline = img.url.contains("headline", ignoreCase = true) ||
                img.url.contains("large", ignoreCase = true)

        val clickMod = Modifier
            .padding(vertical = 6.dp)
            .clickable(enabled = !img.linkUrl.isNullOrBlank()) {
                img.linkUrl?.let { openMarkdownLink(it) }
            }
            .pointerHoverIcon(if (!img.linkUrl.isNullOrBlank()) PointerIcon.Hand else PointerIcon.Default)

        // Branches are tried in order, so a divider wins over everything. A 200 by 60 image, ratio
        // about 3.3, lands in the banner branch capped at 48 dp; a 100 by 30 image skips it and is
        // capped at 32 dp; a 1200 by 600 image fills the width up to 480 dp.
        when {
            // Scaled dividers and separators
            isDivider -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = img.alt,
                    contentScale = ContentScale.FillWidth,
                    filterQuality = FilterQuality.High,
                    modifier = clickMod
                        .fillMaxWidth()
                        .heightIn(max = 24.dp)
                )
            }
            // Banners and headlines
            isHeadline || (bitmap.height in 40..90 && ratio < 6f) -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = img.alt,
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart,
                    filterQuality = FilterQuality.High,
                    modifier = clickMod.heightIn(max = 48.dp)
                )
            }
            // Thin icon/badge
            bitmap.height < 40 -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = img.alt,
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart,
                    filterQuality = FilterQuality.High,
                    modifier = clickMod.heightIn(max = 32.dp)
                )
            }
            // Normal full-size
            else -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = img.alt,
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.CenterStart,
                    filterQuality = FilterQuality.High,
                    modifier = clickMod
                        .fillMaxWidth()
                        .heightIn(max = 480.dp)
                )
            }
        }
    }
}

@Composable
private fun MarkdownBadgeImage(img: MarkdownImage) {
    val bitmap = rememberAsyncImage(img.url)
    if (bitmap != null) {
        // Badges keep their own width and are held between 20 and 44 dp tall, so a row of them
        // lines up at a similar height.
        val badgeModifier = Modifier
            .heightIn(min = 20.dp, max = 44.dp)
            .wrapContentWidth()
            .clickable(enabled = !img.linkUrl.isNullOrBlank()) {
                img.linkUrl?.let { openMarkdownLink(it) }
            }
            .pointerHoverIcon(if (!img.linkUrl.isNullOrBlank()) PointerIcon.Hand else PointerIcon.Default)

        Image(
            bitmap = bitmap,
            contentDescription = img.alt,
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.High,
            modifier = badgeModifier
        )
    }
}

@Composable
private fun ClickableMarkdownLine(annotated: AnnotatedString) {
    val style = TextStyle(
        color = Color(0xFFE5E0D8),
        fontSize = 14.sp,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp
    )

    // The tag "URL" must match the one written by parseInlineMarkdown; a tap off any link finds no
    // annotation and does nothing.
    ClickableText(
        text = annotated,
        style = style,
        onClick = { offset ->
            annotated.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { annotation ->
                openMarkdownLink(annotation.item)
            }
        }
    )
}

// ---------------------------------------------------------------------------
// Private helpers
// ---------------------------------------------------------------------------

private fun openMarkdownLink(url: String) {
    val target = url.trim()
    val scheme = runCatching { URI(target).scheme }.getOrNull()?.lowercase()
    if (scheme == "http" || scheme == "https") {
        PlatformUtils.openFileOrUrl(target)
    }
}

private fun extractImgAttributes(imgTag: String): Pair<String, String>? {
    // src must hold at least one character between quotes, otherwise null is returned and the
    // caller drops the tag. alt may be empty, and if the attribute is absent it defaults to
    // "image". For <img alt='Logo' src="a.png"> the result is a.png paired with Logo.
    val srcMatch = Regex("(?i)src=[\"']([^\"']+)[\"']").find(imgTag) ?: return null
    val src = srcMatch.groupValues[1]
    val altMatch = Regex("(?i)alt=[\"']([^\"']*)[\"']").find(imgTag)
    val alt = altMatch?.groupValues?.get(1) ?: "image"
    return src to alt
}

/**
 * Rewrites HTML in the input into the Markdown forms parsed later, then removes every remaining
 * tag and decodes a few entities. The passes run in order: anchors around a single img, standalone
 * images, text links, then br, hr and li.
 */
private fun cleanHtmlTags(input: String): String {
    // Handle linked images: <a href="..."> <img src="..." /> </a>
    val withLinkedImages = Regex("(?is)<a\\s+[^>]*href=[\"']([^\"']+)[\"'][^>]*>\\s*(<img\\s+[^>]*>)\\s*</a>")
        .replace(input) { match ->
            val link = match.groupValues[1]
            // An anchor around an img with no usable src is replaced by nothing, so the link is
            // removed too.
            val imgTag = match.groupValues[2]
            val attrs = extractImgAttributes(imgTag)
            if (attrs != null) {
                "[![${attrs.second}](${attrs.first})]($link)"
            } else ""
        }

    // Handle standalone images: <img src="..." />
    val withImages = Regex("(?is)<img\\s+[^>]*>").replace(withLinkedImages) { match ->
        val attrs = extractImgAttributes(match.value)
        // Any img left after the linked pass becomes a plain Markdown image, or vanishes when it
        // has no src.
        if (attrs != null) "![${attrs.second}](${attrs.first})" else ""
    }

    // Handle regular links: <a href="...">text</a>
    val withLinks = Regex("(?is)<a\\s+[^>]*href=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>").replace(withImages) { match ->
        val url = match.groupValues[1]
        // The (?s) flag lets anchor text span lines; text that is empty after trimming drops the
        // whole link and leaves no text behind.
        val text = match.groupValues[2].trim()
        if (text.isEmpty()) "" else "[$text]($url)"
    }

    // Handle block-level tags
    val withBlockTags = withLinks
        .replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("(?i)<hr\\s*/?>"), "\n---\n")
        .replace(Regex("(?i)<li[^>]*>"), "\n- ")
        .replace(Regex("(?i)</li[^>]*>"), "\n")

    // Runs after br, hr and li have become newlines and list markers, so stripping every other tag
    // keeps the line structure. &amp; is decoded last, so "&amp;lt;" stays the literal "&lt;".
    return withBlockTags.replace(Regex("(?i)<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
}

/**
 * Counts an image as a badge unless its url or alt names a banner or divider, its url names a
 * headline or large image, or its alt mentions about, features or requirements. Only badges may be
 * merged across lines by parseMarkdownBlocks.
 */
private fun isBadgeOrButton(img: MarkdownImage): Boolean {
    val u = img.url.lowercase()
    val a = img.alt.lowercase()
    return !u.contains("banner") && !a.contains("banner") &&
            !u.contains("divider") && !a.contains("divider") &&
            !u.contains("headline") && !u.contains("large") &&
            !a.contains("about") && !a.contains("features") && !a.contains("requirements")
}

private fun parseMarkdownBlocks(raw: String): List<MarkdownBlock> {
    val cleaned = cleanHtmlTags(raw)
    val lines = cleaned.lines()
    val blocks = mutableListOf<MarkdownBlock>()
    // True while the last block added came from a line of badges only, with no blank or text line
    // since; it lets the next badge line join that group.
    var lastWasBadgeGroup = false

    // The linked alternative comes first, so [![a](s)](l) is taken whole and fills groups 1 to 3,
    // instead of matching only the inner ![a](s) through groups 4 and 5.
    val imgPattern = Regex("""\[!\[(.*?)\]\((.*?)\)\]\((.*?)\)|!\[(.*?)\]\((.*?)\)""")

    lines.forEach { line ->
        val trimmed = line.trim()
        // A blank line ends any badge run, so badge lines separated by an empty line form separate
        // rows.
        if (trimmed.isEmpty()) {
            lastWasBadgeGroup = false
            return@forEach
        }

        // Divider
        if (trimmed == "---" || trimmed == "***" || trimmed == "___" ||
            trimmed.matches(Regex("^-{3,}$")) || trimmed.matches(Regex("^\\*{3,}$"))
        ) {
            blocks.add(MarkdownBlock.Divider)
            lastWasBadgeGroup = false
            return@forEach
        }

        // Image / badge line
        val matches = imgPattern.findAll(trimmed).toList()
        if (matches.isNotEmpty()) {
            val totalMatchedLength = matches.sumOf { it.value.length }
            val nonSpaceLength = trimmed.replace(" ", "").length

            // A line counts as an image line when matches cover at least 80 percent of its
            // non-space characters. For ![a](x.png) hi, 11 matched of 13 gives 11 >= 10.4, so the
            // line becomes an image group and the word hi is not shown.
            if (totalMatchedLength >= nonSpaceLength * 0.8) {
                val images = matches.map { match ->
                    val linkedAlt = match.groups[1]?.value
                    val linkedSrc = match.groups[2]?.value
                    val linkedUrl = match.groups[3]?.value
                    val plainAlt = match.groups[4]?.value
                    val plainSrc = match.groups[5]?.value

                    // Groups 2 and 3 are set only when the linked alternative matched; otherwise
                    // the plain image groups apply and the image has no link.
                    if (linkedSrc != null && linkedUrl != null) {
                        MarkdownImage(linkedSrc, linkedAlt ?: "", linkedUrl)
                    } else {
                        MarkdownImage(plainSrc ?: "", plainAlt ?: "", null)
                    }
                }.filter { it.url.isNotBlank() }

                // If every match had an empty source the filter leaves nothing, and the line falls
                // through to be parsed as text.
                if (images.isNotEmpty()) {
                    val allBadges = images.all { isBadgeOrButton(it) }
                    // Merging swaps the last group for a new one holding the old images followed
                    // by the new ones. lastWasBadgeGroup stays true, so a third badge line can
                    // join as well.
                    if (allBadges && lastWasBadgeGroup && blocks.isNotEmpty() && blocks.last() is MarkdownBlock.ImageGroup) {
                        val existing = blocks.removeAt(blocks.size - 1) as MarkdownBlock.ImageGroup
                        blocks.add(MarkdownBlock.ImageGroup(existing.images + images))
                    } else {
                        blocks.add(MarkdownBlock.ImageGroup(images))
                        lastWasBadgeGroup = allBadges
                    }
                    return@forEach
                }
            }
        }

        // Any text line breaks a badge run.
        lastWasBadgeGroup = false

        // Headers, quotes, list items and paragraphs
        when {
            trimmed.startsWith("#### ") -> blocks.add(MarkdownBlock.Header(4, trimmed.removePrefix("#### ").trim()))
            trimmed.startsWith("### ") -> blocks.add(MarkdownBlock.Header(3, trimmed.removePrefix("### ").trim()))
            trimmed.startsWith("## ") -> blocks.add(MarkdownBlock.Header(2, trimmed.removePrefix("## ").trim()))
            trimmed.startsWith("# ") -> blocks.add(MarkdownBlock.Header(1, trimmed.removePrefix("# ").trim()))
            // Quotes and list items need the marker followed by a space, so a line like -item is a
            // paragraph. A line starting with "* " is taken as a list item here, before italic
            // parsing could see its star.
            trimmed.startsWith("> ") -> blocks.add(MarkdownBlock.Quote(parseInlineMarkdown(trimmed.removePrefix("> ").trim())))
            trimmed.startsWith("- ") || trimmed.startsWith("* ") -> {
                blocks.add(MarkdownBlock.ListItem(parseInlineMarkdown(trimmed.substring(2).trim())))
            }
            else -> blocks.add(MarkdownBlock.Paragraph(parseInlineMarkdown(trimmed)))
        }
    }
    return blocks
}

/**
 * Walks the text once, appending plain characters and turning links, bold and italic into styled
 * ranges, while inline images are dropped. A '[' with no closing bracket and parenthesis is
 * appended as text, and scanning moves on by one.
 */
private fun parseInlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    val len = text.length
    while (i < len) {
        // Inline images are skipped
        if (text.startsWith("![", i)) {
            val closeBracket = text.indexOf(']', i + 2)
            // An image needs ] directly followed by ( and a later ); the whole ![alt](src) is
            // skipped, so alt text is not shown.
            if (closeBracket != -1 && closeBracket + 1 < len && text[closeBracket + 1] == '(') {
                val closeParen = text.indexOf(')', closeBracket + 1)
                if (closeParen != -1) {
                    i = closeParen + 1
                    continue
                }
            }
        }

        // A linked image is skipped whole, link included, like a plain inline image
        if (text.startsWith("[![", i)) {
            // This must run before the link branch. The '[' scan would otherwise stop at the inner
            // ] and treat ![a as a link title pointing to s, leaving ](l) as text.
            val linkedImage = Regex("""\[!\[.*?\]\(.*?\)\]\(.*?\)""").matchAt(text, i)
            if (linkedImage != null) {
                i = linkedImage.range.last + 1
                continue
            }
        }

        // Links
        if (text[i] == '[') {
            val closeBracket = text.indexOf(']', i)
            if (closeBracket > i && closeBracket + 1 < len && text[closeBracket + 1] == '(') {
                val closeParen = text.indexOf(')', closeBracket + 1)
                if (closeParen > closeBracket + 1) {
                    val title = text.substring(i + 1, closeBracket)
                    val url = text.substring(closeBracket + 2, closeParen)
                    val start = length
                    append(title)
                    addStyle(
                        SpanStyle(color = Color(0xFF55AAFF), textDecoration = TextDecoration.Underline),
                        start, length
                    )
                    addStringAnnotation(tag = "URL", annotation = url, start = start, end = length)
                    i = closeParen + 1
                    continue
                }
            }
        }

        // Bold
        if ((text.startsWith("**", i) || text.startsWith("__", i)) && i + 2 < len) {
            val marker = text.substring(i, i + 2)
            val close = text.indexOf(marker, i + 2)
            if (close != -1) {
                val boldText = text.substring(i + 2, close)
                val start = length
                append(boldText)
                addStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold), start, length)
                i = close + 2
                continue
            }
        }

        // Italic
        if ((text[i] == '*' || text[i] == '_') && i + 1 < len) {
            // The closing search starts right after the marker, so *a* italicises a and moves i
            // past the second star.
            val marker = text[i]
            val close = text.indexOf(marker, i + 1)
            if (close != -1) {
                val italicText = text.substring(i + 1, close)
                val start = length
                append(italicText)
                addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, length)
                i = close + 1
                continue
            }
        }

        // Anything not consumed above is copied one character at a time.
        append(text[i])
        i++
    }
}
