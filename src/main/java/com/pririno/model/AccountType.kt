package com.pririno.model

import kotlinx.serialization.Serializable

@Serializable
enum class AccountType(val displayName: String) {
    /**
     * By default, kotlinx.serialization stores the constant name, not `displayName`, so renaming a
     * constant breaks saved data.
     */
    OFFLINE("Офлайн"),
    ELY_BY("Ely.by")
}
