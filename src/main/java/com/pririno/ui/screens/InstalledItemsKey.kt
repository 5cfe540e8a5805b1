/*
 * Maps a grid index to its item's key through the supplied lambda.
 */
package com.pririno.ui.screens

class InstalledItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
