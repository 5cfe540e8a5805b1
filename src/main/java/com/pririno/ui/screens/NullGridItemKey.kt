package com.pririno.ui.screens

/**
 * Maps every item to a null key, whatever argument arrives.
 */
internal object NullGridItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
