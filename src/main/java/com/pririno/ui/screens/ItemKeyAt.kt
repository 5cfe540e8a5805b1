package com.pririno.ui.screens

/** LazyGrid `key` lambda: maps an index to the key of the item at that index. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
