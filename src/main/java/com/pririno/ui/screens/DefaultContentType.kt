package com.pririno.ui.screens

/**
 * Content type function that always returns null, whatever item it receives.
 */
object DefaultContentType : (Any?) -> Nothing?{
    override fun invoke(item: Any?): Nothing? = null
}
