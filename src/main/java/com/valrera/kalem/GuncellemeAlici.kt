/*
 * Turns a PackageInstaller status broadcast into a call on the live GuncellemePlugin instance,
 * passing on the status, the message and any confirmation intent.
 */
package com.valrera.kalem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * PackageInstaller oturumunun sonucunu alır ve yüklü GuncellemePlugin örneğine iletir.
 */
class GuncellemeAlici : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored, and a missing status extra counts as STATUS_FAILURE.
        if (intent.action != GuncellemePlugin.KURULUM_DURUMU) return
        val durum = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val mesaj = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        @Suppress("DEPRECATION")
        val onay = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // With no plugin instance the result is dropped.
        GuncellemePlugin.ornek?.kurulumSonucuHam(durum, mesaj, onay)
    }
}
