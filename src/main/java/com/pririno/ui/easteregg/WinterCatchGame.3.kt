package com.pririno.ui.easteregg

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririno.service.ConfigService
import com.pririno.service.QuestService
import com.pririno.service.ResourceService
import com.pririno.ui.components.FramedCoverImage
import com.pririno.ui.components.PixelButton
import com.pririno.ui.components.PixelButtonStyle
import com.pririno.ui.components.PixelPanel

// Shows the reward dialog body for a passed winter mini-game: the gift icon,
// the congratulation texts, the framed cover and the claim button.
@Composable
fun WinterEasterEggRewardModal(
    onDismiss: () -> Unit
) {
    // Remembered so the bitmap loads once per composition instead of on every recomposition.
    val giftIconBmp = remember { ResourceService.loadBitmap("icons/winter_gift_icon.png") }
    val config = ConfigService.getConfig()
    // Falls back to the first instance when the selected id matches none. With no instances this
    // is null, so the cover shows no image and a null id is passed on claim.
    val selectedInstance = config.instances.find { it.id == config.selectedInstanceId }
        ?: config.instances.firstOrNull()

    // Consumes every click on the dimmed backdrop, with no ripple, so taps never reach the screen
    // beneath and the dialog closes only through the button. Alpha 0xC8 is 200/255, about 78%
    // opaque.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xC8040A14))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        PixelPanel(
            modifier = Modifier.width(740.dp),
            padding = 34.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // If loading returns null, the icon is left out and the title still shows.
                    giftIconBmp?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            filterQuality = FilterQuality.None
                        )
                    }
                    Text(
                        text = "Мини-игра пройдена",
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    text = "Получена новогодняя рамка",
                    color = Color(0xFFD6E6F7),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // Previews the same frame id that the button assigns, so the cover shown is the
                // one that gets claimed.
                FramedCoverImage(
                    imagePath = selectedInstance?.iconPath,
                    label = "Новогодняя",
                    modifier = Modifier.width(480.dp),
                    frameId = QuestService.winterSecretFrame.id
                )

                Spacer(modifier = Modifier.height(6.dp))

                // The frame is assigned to the instance before onDismiss, so the dialog closes
                // only after the selection has been made.
                PixelButton(
                    text = "Получить",
                    onClick = {
                        QuestService.selectFrameForInstance(
                            selectedInstance?.id,
                            QuestService.winterSecretFrame.id
                        )
                        onDismiss()
                    },
                    modifier = Modifier.width(340.dp),
                    style = PixelButtonStyle.AMBER,
                    height = 66.dp,
                    fontSize = 22
                )
            }
        }
    }
}
