package com.pririno.ui.screens

/**
 * Key function that always returns null, whatever item it receives.
 */
object DefaultItemKey : (Any?) -> Nothing?{
    override fun invoke(item: Any?): Nothing? = null
}
