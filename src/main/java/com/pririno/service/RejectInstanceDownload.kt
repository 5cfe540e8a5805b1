/*
 * Passes false to the callback at once, attempting no download.
 */
package com.pririno.service

fun rejectInstanceDownload(onFinished: (Boolean) -> Unit) {
    onFinished(false)
}
