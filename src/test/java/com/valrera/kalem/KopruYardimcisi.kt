package com.valrera.kalem

import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.security.MessageDigest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Bir köprü çağrısının yanıtları, web katmanının gördüğü gibi. */
class Yanit : PluginCall.Answer {
    val cozulenler = mutableListOf<JSObject>()
    @Volatile var red: String? = null
    @Volatile var kod: String? = null
    @Volatile var cevaplandi = false

    override fun resolved(data: JSObject) {
        synchronized(cozulenler) { cozulenler += data }
        cevaplandi = true
    }

    override fun rejected(message: String?, code: String?, error: Exception?) {
        red = message; kod = code; cevaplandi = true
    }

    /** Çağrı yanıtlanana dek ana döngüyü işletir; çözülen son veriyi döner. */
    fun bekle(): JSObject {
        kosulBekle { cevaplandi }
        assertTrue("yanıt gelmedi", cevaplandi)
        return synchronized(cozulenler) { cozulenler.lastOrNull() } ?: JSObject().put("red", red).put("kod", kod)
    }
}

/** Koşul tutana dek, en çok 10 saniye, ana döngüyü işletir. */
fun kosulBekle(kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + 10_000
    while (!kosul() && System.currentTimeMillis() < son) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Baytların SHA-256 özeti, küçük harfli onaltılık. */
fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/** Web katmanının yaptığı gibi: eklentiyi köprüden adıyla alır, yöntemini çağırır. */
fun MainActivity.cagir(eklenti: String, yontem: String, veri: JSObject = JSObject()): Yanit =
    Yanit().also { bridge.getPlugin(eklenti).invoke(yontem, PluginCall(veri, it)) }

/** Çağırır ve yanıtı bekler. */
fun MainActivity.sor(eklenti: String, yontem: String, veri: JSObject = JSObject()): JSObject =
    cagir(eklenti, yontem, veri).bekle()
