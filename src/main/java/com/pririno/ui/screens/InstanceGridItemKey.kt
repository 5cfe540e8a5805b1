/*
 * Maps a grid index to the key of the Instance at that index.
 */
package com.pririno.ui.screens

import com.pririno.model.Instance

internal class InstanceGridItemKey(
    private val key: (Instance) -> Any,
    private val items: List<Instance>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
