/*
 * Turns a list index into its item's content type via the given function.
 */
package com.pririno.ui.screens

internal class ContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    operator override fun invoke(index: Int) = contentType(items[index])
}
