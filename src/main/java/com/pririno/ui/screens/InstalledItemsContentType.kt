/*
 * Turns a per-item content-type lambda into a lookup by grid index.
 */
package com.pririno.ui.screens

class InstalledItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
