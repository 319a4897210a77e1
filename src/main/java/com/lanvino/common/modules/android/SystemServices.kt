/*
 * Holds the application context and resolves each system service on first access through lazy, so
 * a service that is never read is never looked up.
 */
package com.lanvino.common.modules.android

import android.app.AlarmManager
import android.app.KeyguardManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager

/**
 * The Android system services the controllers use, looked up once from the application context.
 */
class SystemServices(context: Context) {
    /**
     * Keeping the application context rather than the given one means an activity passed in is not
     * held.
     */
    private val appContext = context.applicationContext

    val audioManager: AudioManager by lazy { appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    val alarmManager: AlarmManager by lazy { appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager }

    val bluetoothManager: BluetoothManager by lazy { appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }

    val keyguardManager: KeyguardManager by lazy { appContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }

    val powerManager: PowerManager by lazy { appContext.getSystemService(Context.POWER_SERVICE) as PowerManager }
}
