/*
 * Serializable dependency entry; every identifying field may be absent, and dependency_type
 * defaults to "required".
 */
package com.pririno.service

import kotlinx.serialization.Serializable

@Serializable
data class ModrinthDependency(
    val version_id: String? = null,
    val project_id: String? = null,
    val file_name: String? = null,
    val dependency_type: String = "required",
)
