/*
 * Creates a BlockSendingOfVideoWhenScreenIsOff bound to the graph's Application and returns it
 * after registering it for shutdown.
 */
package com.lanvino.common.modules

import android.app.Application

import com.lanvino.common.videocall.BlockSendingOfVideoWhenScreenIsOff

internal object BlockSendingOfVideoWhenScreenIsOffProvider :
    () -> BlockSendingOfVideoWhenScreenIsOff {
  override fun invoke(): BlockSendingOfVideoWhenScreenIsOff {
    val application: Application = BriaGraph.application

    val blockSendingOfVideoWhenScreenIsOff =
        BlockSendingOfVideoWhenScreenIsOff(application)

    // Pairs the instance with BlockSendingOfVideoShutdown, which calls its shutdown method;
    // callers receive whatever registration returns.
    return BriaGraph.registerForShutdown(
        blockSendingOfVideoWhenScreenIsOff,
        BlockSendingOfVideoShutdown
    )
  }
}
