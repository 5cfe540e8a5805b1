package com.pririno.service

fun startInstanceDownloadFinish(onFinished: (Boolean) -> Unit) {
    // Always reports failure; the callback never receives true.
    onFinished(false)
}
