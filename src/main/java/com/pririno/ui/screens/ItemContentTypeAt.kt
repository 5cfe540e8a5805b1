package com.pririno.ui.screens

/** LazyGrid `contentType` lambda: maps an index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * A null content type is allowed; index must lie within items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
