package com.pririno.ui.components

import androidx.compose.ui.text.AnnotatedString

/** Markdown 块级解析结果 */
internal sealed class MarkdownBlock {
    data class Header(val level: Int, val text: String) : MarkdownBlock()
    /**
     * A single object, since a divider carries no data.
     */
    object Divider : MarkdownBlock()
    data class Quote(val annotated: AnnotatedString) : MarkdownBlock()
    data class ListItem(val annotated: AnnotatedString) : MarkdownBlock()
    data class Paragraph(val annotated: AnnotatedString) : MarkdownBlock()

    /** 一组图片 */
    data class ImageGroup(val images: List<MarkdownImage>) : MarkdownBlock()
}
