package com.pririno.ui.screens

// Тип содержимого элемента списка по умолчанию: для любого элемента null.
object InstalledItemsDefaultContentType :
    (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
