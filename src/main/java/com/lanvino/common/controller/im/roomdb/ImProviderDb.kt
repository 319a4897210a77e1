package com.lanvino.common.controller.im.roomdb

private const val TAG = "ImProviderDb"
