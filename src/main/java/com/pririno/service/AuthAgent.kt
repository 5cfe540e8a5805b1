/*
 * Serializable agent record whose name and version default to "Minecraft" and 1 when not passed.
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable internal data class AuthAgent(val name: String = "Minecraft", val version: Int = 1)
