/*
 * Lists the block kinds a Markdown parse yields; quotes, list items and paragraphs carry styled
 * AnnotatedString text.
 */
package com.pririno.ui.components

import androidx.compose.ui.text.AnnotatedString

/** Результат поблочного разбора Markdown */
internal sealed class MarkdownBlock {
    data class Header(val level: Int, val text: String) : MarkdownBlock()
    /**
     * One shared instance, as a divider holds no data.
     */
    object Divider : MarkdownBlock()
    data class Quote(val annotated: AnnotatedString) : MarkdownBlock()
    data class ListItem(val annotated: AnnotatedString) : MarkdownBlock()
    data class Paragraph(val annotated: AnnotatedString) : MarkdownBlock()

    /** Группа изображений */
    data class ImageGroup(val images: List<MarkdownImage>) : MarkdownBlock()
}
