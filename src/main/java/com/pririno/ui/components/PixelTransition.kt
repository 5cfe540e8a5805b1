/*
 * Switches between screens named by strings, keeping the old screen drawn underneath while the new
 * one is revealed through a Skia runtime-shader mask that uncovers blocks along a moving
 * horizontal band. A change of targetScreen starts an effect that records the outgoing screen,
 * swaps in the new one and animates progress from 0 to 1. Each frame recomposes with the new
 * progress and rebuilds the shader uniforms. If the shared effect failed to compile, the new
 * screen fades in by alpha instead. When the animation ends, the state is cleared so only the
 * current screen is composed.
 */
package com.pririno.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/**
 * Pixel-dither mask with a "Wave Edge".
 * Blocks are revealed along a horizontal wave; inside the wave each block
 * appears once the local progress passes its pseudo-random threshold.
 * A negative direction runs the wave from the bottom up.
 */
private const val DITHER_WAVE_SKSL = """
uniform float progress;
uniform float blockSize;
uniform float2 resolution;
uniform float direction;

half4 main(float2 coord) {
    float2 block = floor(coord / blockSize);
    float blockY = (block.y * blockSize) / resolution.y;
    if (direction < 0.0) {
        blockY = 1.0 - blockY;
    }
    
    float waveWidth = 0.14;
    float lead = progress * (1.0 + waveWidth);
    float localProgress = (lead - blockY) / waveWidth;
    
    if (localProgress <= 0.0) {
        return half4(1.0, 1.0, 1.0, 0.0);
    }
    if (localProgress >= 1.0) {
        return half4(1.0, 1.0, 1.0, 1.0);
    }
    
    float rnd = fract(sin(dot(block, float2(12.9898, 78.233))) * 43758.5453);
    float a = step(rnd, localProgress);
    return half4(1.0, 1.0, 1.0, a);
}
"""

/**
 * Compiled once on first access and shared by every call site; any exception during compilation
 * yields null, which selects the fade fallback.
 */
val pixelDitherRuntimeEffect: RuntimeEffect? by lazy {
    try {
        RuntimeEffect.makeForShader(DITHER_WAVE_SKSL)
    } catch (_: Exception) {
        null
    }
}

@Composable
fun PixelDitherTransition(
    targetScreen: String,
    modifier: Modifier = Modifier,
    blockSizeDp: Float = 12f,
    durationMillis: Int = 800,
    content: @Composable (screen: String) -> Unit
) {
    val density = LocalDensity.current.density
    val blockSizePx = blockSizeDp * density

    var currentScreen by remember { mutableStateOf(targetScreen) }
    var previousScreen by remember { mutableStateOf<String?>(null) }
    var isTransitioning by remember { mutableStateOf(false) }
    var transitionDirection by remember { mutableStateOf(1f) }

    val animProgress = remember { Animatable(1f) }
    val runtimeEffect = remember { pixelDitherRuntimeEffect }

    LaunchedEffect(targetScreen) {
        // currentScreen starts equal to targetScreen, so the first composition shows the screen
        // directly without a transition.
        if (targetScreen == currentScreen) return@LaunchedEffect
        
        // A negative direction makes the shader use 1 - blockY, so the band sweeps bottom-up only
        // when returning to this one screen name.
        transitionDirection = if (targetScreen == "Главная") -1f else 1f
        previousScreen = currentScreen
        currentScreen = targetScreen
        isTransitioning = true
        
        animProgress.snapTo(0f)
        // This suspends until the animation finishes. If targetScreen changes mid-animation, the
        // effect is cancelled before the reset below runs; the new run then treats the interrupted
        // target as the previous screen and restarts from 0.
        animProgress.animateTo(1f, animationSpec = tween(durationMillis, easing = FastOutSlowInEasing))
        
        isTransitioning = false
        previousScreen = null
    }

    Box(modifier = modifier) {
        val prev = previousScreen
        // prev is copied to a local so the null check smart-casts for the content call.
        if (isTransitioning && prev != null) {
            // Layer 1: Old screen background (static behind the transition)
            Box(modifier = Modifier.fillMaxSize()) {
                content(prev)
            }

            // Reading the value in composition makes every animation frame recompose, and the draw
            // lambda captures the fresh numbers.
            val progressVal = animProgress.value
            val dir = transitionDirection

            // Layer 2: New screen with pixel-dither mask
            if (runtimeEffect != null) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { 
                            // Offscreen compositing confines DstIn to this layer; without it the
                            // mask would also erase the old screen beneath.
                            compositingStrategy = CompositingStrategy.Offscreen 
                        }
                        .drawWithContent {
                            // Draw the content. BlendMode.DstIn will only keep pixels where our shader is opaque.
                            drawContent()
                            val shader = RuntimeShaderBuilder(runtimeEffect).apply {
                                // With waveWidth 0.14 and progress 0.5, lead is 0.57. A block row
                                // at 0.4 gives 1.21 and is opaque, a row at 0.6 gives -0.21 and is
                                // hidden, and a row at 0.5 gives 0.5, showing blocks whose hash is
                                // at most 0.5. At progress 1, lead is 1.14, so every row is
                                // opaque.
                                uniform("progress", progressVal)
                                uniform("blockSize", blockSizePx)
                                // Only the height is read by the shader, to turn a block's top
                                // edge into a 0–1 row position.
                                uniform("resolution", size.width, size.height)
                                uniform("direction", dir)
                            }.makeShader()
                            
                            // DstIn keeps the drawn screen only where the mask alpha is 1, leaving
                            // holes through which the old screen shows.
                            drawRect(
                                brush = ShaderBrush(shader.asComposeShader()),
                                blendMode = BlendMode.DstIn
                            )
                        }
                ) {
                    content(currentScreen)
                }
            } else {
                // Fallback when the shader is unavailable: simple fade
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = progressVal }
                ) {
                    content(currentScreen)
                }
            }
        } else {
            Box(modifier = Modifier.fillMaxSize()) {
                content(currentScreen)
            }
        }
    }
}
