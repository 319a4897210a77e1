/*
 * The two states that BackgroundOrForegroundObservable tracks and emits.
 */
package com.lanvino.common.modules.android

enum class BackgroundOrForegroundState {
    Background,
    Foreground
}
