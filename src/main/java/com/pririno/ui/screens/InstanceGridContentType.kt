/*
 * Maps a grid index to the content type of the Instance at that index.
 */
package com.pririno.ui.screens

import com.pririno.model.Instance

internal class InstanceGridContentType(
    private val contentType: (Instance) -> Any?,
    private val items: List<Instance>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
