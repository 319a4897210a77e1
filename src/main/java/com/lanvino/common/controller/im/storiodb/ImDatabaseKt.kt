/*
 * Log tag shared by the migrations in ImDatabase across the module.
 */
package com.lanvino.common.controller.im.storiodb

internal const val TAG = "ImDatabase"
