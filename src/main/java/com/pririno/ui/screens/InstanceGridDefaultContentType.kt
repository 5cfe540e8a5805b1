package com.pririno.ui.screens

/**
 * Maps every item to a null content type, whatever argument arrives.
 */
internal object InstanceGridDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
