/*
 * Holds one asset's hash string and Long size in a form kotlinx.serialization can read and write.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class AssetObject(val hash: String, val size: Long)
