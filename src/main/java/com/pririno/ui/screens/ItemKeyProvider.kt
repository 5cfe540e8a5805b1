/*
 * Looks up the item at an index and returns its computed key.
 */
package com.pririno.ui.screens

internal class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    operator override fun invoke(index: Int) = key(items[index])
}
