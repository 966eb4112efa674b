/*
 * Hosts the Capacitor bridge, registers the app's three plugins and pulls a document URI out of
 * incoming intents. A URI from the launching intent waits in bekleyenUri until bekleyenUriAl takes
 * it. A URI that arrives while the app is running goes straight to BelgePlugin if that instance
 * can be found, and otherwise waits in the same way.
 */
package com.valrera.kalem

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    // Başlangıçta gelen dosya; bekleyenUriAl() ile alınır.
    private var bekleyenUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(BelgePlugin::class.java)
        registerPlugin(GuncellemePlugin::class.java)
        registerPlugin(LisansPlugin::class.java)
        super.onCreate(savedInstanceState)
        bekleyenUri = intent?.let { dosyaUri(it) }
    }

    // Dosyayla açıldığında (süreç zaten canlıyken) tetiklenir.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = dosyaUri(intent) ?: return
        // Looks up the live plugin by its registered name "Belge"; a missing bridge or plugin
        // leaves the URI for later polling.
        val belge = bridge?.getPlugin("Belge")?.getInstance() as? BelgePlugin
        if (belge != null) {
            belge.intentGeldi(uri)
            return
        }
        bekleyenUri = uri
    }

    // Bekleyen varsa döner (ve temizler).
    fun bekleyenUriAl(): Uri? { val u = bekleyenUri; bekleyenUri = null; return u }

    /**
     * VIEW and EDIT use the data URI, SEND its stream extra and SEND_MULTIPLE only its first
     * stream; any other action gives null.
     */
    private fun dosyaUri(intent: Intent): Uri? = when (intent.action) {
        Intent.ACTION_VIEW, Intent.ACTION_EDIT -> intent.data
        // as? Uri yields null when the extra holds some other Parcelable.
        Intent.ACTION_SEND -> @Suppress("DEPRECATION")
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
        Intent.ACTION_SEND_MULTIPLE -> @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()
        else -> null
    }
}
