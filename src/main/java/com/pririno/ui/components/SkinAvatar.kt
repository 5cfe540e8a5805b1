/*
 * Draws an account's player head from its cached skin, or a bundled Steve icon, inside a bordered
 * square, and also provides a small logo image. The skin file comes from ElyByAuthService, and
 * SkinHeadCache turns it into a head bitmap. If either bundled icon fails to load, nothing is
 * drawn in its place.
 */
package com.pririno.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pririno.model.Account
import com.pririno.model.AccountType
import com.pririno.service.ElyByAuthService
import com.pririno.service.ResourceService

/**
 * Renders the cached player head avatar for an account, falling back to the Steve icon.
 */
@Composable
fun AccountAvatar(
    account: Account?,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier
) {
    val isElyBy = account?.type == AccountType.ELY_BY
    // The skin file is looked up again only when the account's id, username or Ely.by type
    // changes, and a null account is passed straight to the lookup.
    val skinFile = remember(account?.id, account?.username, isElyBy) {
        ElyByAuthService.getSkinFileForAccount(account)
    }
    // Keying on lastModified as well as the path means a rewritten skin file at the same path
    // yields a fresh head bitmap.
    val headImage = remember(skinFile.absolutePath, skinFile.lastModified()) {
        SkinHeadCache.getHeadBitmap(skinFile)
    }

    Box(
        modifier = modifier
            .size(size)
            .background(Color(0xFF2E2926))
            .border(1.5.dp, Color(0xFF141211)),
        contentAlignment = Alignment.Center
    ) {
        if (headImage != null) {
            // FilterQuality.None scales with nearest-neighbour sampling, which keeps the
            // low-resolution head crisp at 44 dp.
            Image(
                bitmap = headImage,
                contentDescription = account?.username ?: "Avatar",
                modifier = Modifier.fillMaxSize(),
                filterQuality = FilterQuality.None
            )
        } else {
            // The Steve icon is loaded only on this fallback branch and kept while the branch
            // stays active. If loading returns null, the box stays empty.
            val steveFallback = remember { ResourceService.loadBitmap("icons/steve.png") }
            steveFallback?.let { image ->
                Image(
                    bitmap = image,
                    contentDescription = "Steve Avatar",
                    modifier = Modifier.fillMaxSize(),
                    filterQuality = FilterQuality.None
                )
            }
        }
    }
}

/**
 * Ely.by logo marker.
 */
@Composable
fun ElyByLogo(modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // Loaded once and reused across recompositions.
    val elyImage = remember { ResourceService.loadBitmap("icons/elyby.png") }
    elyImage?.let { image ->
        Image(
            bitmap = image,
            contentDescription = "Ely.by",
            modifier = modifier.size(size)
        )
    }
}
