package com.pririno.service

/**
 * Удаляет инстанс, если он существует (rollback при неудачной установке).
 */
fun removeInstanceIfPresent(instanceId: String) {
    // The check lets rollback run even when the instance was never created.
    if (ConfigService.config.instances.any { it.id == instanceId }) {
        ConfigService.deleteInstance(instanceId)
    }
}
