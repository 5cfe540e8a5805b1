/*
 * Names the installer's stages: configuration, installing, then finished.
 */
package com.pririno.installer

enum class InstallerStep { CONFIG, INSTALLING, FINISHED }
