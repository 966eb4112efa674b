/*
 * Runs the app's Android side the way the web layer would, inside Robolectric. MainActivity opens
 * on a VIEW intent for the girdi path, and Belge hands back that start file. Its bytes go back
 * through yazmaBaslat, yazmaParca and yaz into the cikti path, and then Guncelleme and Lisans are
 * queried. Every call passes through goster, which waits for the answer and prints it.
 */
package com.valrera.kalem

import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.getcapacitor.JSObject
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Web katmanının payını yapar: MainActivity bir dosyayla (ACTION_VIEW) açılır, üç eklenti
 * köprüden çağrılır ve her yanıt yazdırılır. Açılan dosya parçalar hâlinde ikinci yola yazılır.
 * Çalıştırma: mvn -q test -Pornek -Dgirdi=<okunacak dosya> -Dcikti=<yazılacak dosya>
 */
@RunWith(RobolectricTestRunner::class)
class KalemOrnegi {

    /**
     * On rejection the returned object holds only red and kod.
     */
    private fun goster(ad: String, yanit: Yanit): JSObject {
        val veri = yanit.bekle()
        println(if (yanit.red != null) "$ad -> RED: ${yanit.red} (${yanit.kod})" else "$ad -> $veri")
        return veri
    }

    @Test
    fun calistir() {
        val girdi = File(System.getProperty("girdi")).absoluteFile
        val cikti = File(System.getProperty("cikti")).absoluteFile
        val niyet = Intent(Intent.ACTION_VIEW, Uri.fromFile(girdi))
        Robolectric.buildActivity(MainActivity::class.java, niyet).setup().use { denetim ->
            val e = denetim.get()
            val acilan = goster("Belge.baslangicDosyasi", e.cagir("Belge", "baslangicDosyasi"))
            // Without yol the run ends quietly and writes nothing.
            val baytlar = File(acilan.getString("yol") ?: return).readBytes()
            val id = goster("Belge.yazmaBaslat", e.cagir("Belge", "yazmaBaslat")).getString("id")
            // Parts are 64 KiB each, so a 150000-byte file goes as 65536, 65536 and 18928 bytes
            // under one write id.
            for (parca in baytlar.asList().chunked(64 * 1024)) {
                val base64 = Base64.encodeToString(parca.toByteArray(), Base64.NO_WRAP)
                goster("Belge.yazmaParca", e.cagir("Belge", "yazmaParca", JSObject().put("id", id).put("base64", base64)))
            }
            goster("Belge.yaz", e.cagir("Belge", "yaz", JSObject().put("id", id).put("uri", Uri.fromFile(cikti).toString())))
            goster("Guncelleme.bilgi", e.cagir("Guncelleme", "bilgi"))
            goster("Lisans.cihaz", e.cagir("Lisans", "cihaz"))
            goster("Lisans.fiyat", e.cagir("Lisans", "fiyat"))
        }
    }
}
