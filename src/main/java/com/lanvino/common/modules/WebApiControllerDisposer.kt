/*
 * Disposer that releases a WebApiController through its dispose method.
 */
package com.lanvino.common.modules

import com.lanvino.common.briaapi.WebApiController

internal object WebApiControllerDisposer : (WebApiController) -> Unit {
  override fun invoke(it: WebApiController) = it.dispose()
}
