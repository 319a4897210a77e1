/*
 * Shutdown function for BlockSendingOfVideoWhenScreenIsOff that only forwards to the instance's
 * shutdown method.
 */
package com.lanvino.common.modules

import com.lanvino.common.videocall.BlockSendingOfVideoWhenScreenIsOff

internal object BlockSendingOfVideoShutdown : (BlockSendingOfVideoWhenScreenIsOff) -> Unit {
  override fun invoke(it: BlockSendingOfVideoWhenScreenIsOff) {
    it.shutdown()
  }
}
