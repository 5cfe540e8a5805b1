/*
 * Phases a modpack install session can report through its stage field.
 */
package com.pririno.service

enum class ModpackInstallStage {
    PREPARING,
    DOWNLOADING,
    EXTRACTING,
    COMPLETING,
    CANCELLING
}
