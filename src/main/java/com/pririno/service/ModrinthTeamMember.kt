/*
 * Serializable team member pairing a user with a role, defaulting to "Member".
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class ModrinthTeamMember(
    val role: String = "Member",
    val user: ModrinthUser
)
