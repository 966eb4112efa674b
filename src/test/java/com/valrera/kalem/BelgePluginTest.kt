/*
 * Tests the Belge plugin through the same bridge path the web layer uses, with MainActivity
 * running under Robolectric. Each test starts with a fresh BelgeSaglayici, an
 * IndirilenlerSaglayici under the media authority and a set-up activity. Documents are made with
 * belgeler.belge and read back with belgeler.dosya. Data to write goes first into a write id
 * through yazmaBaslat and yazmaParca, and yaz, farkliKaydet or paylas then use that id. Picker
 * flows finish by giving a result to the activity's last started-for-result intent, so the plugin
 * call must come before the matching seciciyeYanit.
 */
package com.valrera.kalem

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.File
import medya.IndirilenlerSaglayici
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BelgePluginTest {
    private lateinit var denetim: ActivityController<MainActivity>
    private lateinit var belgeler: BelgeSaglayici
    /**
     * This is read through denetim each time, so after recreate() it is the new activity instance.
     */
    private val e get() = denetim.get()

    @Before
    fun kur() {
        belgeler = BelgeSaglayici.kur()
        // The fallback and location tests look for their results under this media authority.
        Robolectric.setupContentProvider(IndirilenlerSaglayici::class.java, "media")
        denetim = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun bitir() = denetim.close()

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /** Veriyi web katmanı gibi parçalar hâlinde hazırlar; yazma kimliğini döner. */
    private fun hazirla(veri: ByteArray): String {
        val id = e.sor("Belge", "yazmaBaslat").getString("id")!!
        // Five-byte parts make even short data arrive in several pieces, e.g. 11 bytes as 5, 5 and
        // 1, so the append path is always used.
        veri.asList().chunked(5).forEach {
            e.sor("Belge", "yazmaParca", JSObject().put("id", id).put("base64", b64(it.toByteArray())))
        }
        return id
    }

    /** Sistemin seçicisi gibi son açılan seçiciye sonucunu verir; açılan isteği döner. */
    private fun seciciyeYanit(kod: Int, veri: Intent?): Intent {
        // This takes the latest started-for-result intent, which exists only if the plugin call
        // already opened a picker.
        val istek = shadowOf(e).nextStartedActivityForResult.intent
        // receiveResult delivers the result to the activity as the system picker would.
        shadowOf(e).receiveResult(istek, kod, veri)
        return istek
    }

    /**
     * Returns only the rejection message, which is null when the call resolved.
     */
    private fun reddi(yanit: Yanit) = yanit.bekle().let { yanit.red }

    @Test
    fun ac_seciciSonucundakiBelgeleriKopyalar_vazgecilirseIptal() {
        val a = belgeler.belge("a.txt", "bir".toByteArray())
        val b = belgeler.belge("b.txt", "iki".toByteArray())
        // Two MIME types and coklu ask for a multi-select picker. The answer names a as data and
        // both a and b in clipData.
        val yanit = e.cagir("Belge", "ac", JSObject().put("mime", JSArray().put("text/plain").put("application/pdf")).put("coklu", true))
        val veri = Intent().setData(a).apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        val istek = seciciyeYanit(Activity.RESULT_OK, veri)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, istek.action)
        assertArrayEquals(arrayOf("text/plain", "application/pdf"), istek.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(istek.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Both clip items come back in order, though data names only a. boyut is the byte count, 3
        // for "bir".
        val dosyalar = yanit.bekle().getJSONArray("dosyalar")
        assertEquals(2, dosyalar.length())
        val ilk = dosyalar.getJSONObject(0)
        assertEquals(a.toString(), ilk.getString("uri"))
        assertEquals("a.txt", ilk.getString("ad"))
        assertEquals(3L, ilk.getLong("boyut"))
        // Both sides are canonicalized, so a cache path reached through a link still compares
        // equal.
        assertEquals(File(e.cacheDir, "acilan").canonicalPath, File(ilk.getString("yol")).parentFile!!.canonicalPath)
        assertEquals("bir", File(ilk.getString("yol")).readText())
        assertEquals("iki", File(dosyalar.getJSONObject(1).getString("yol")).readText())

        // With no options, a cancelled picker resolves with iptal rather than rejecting.
        val iptal = e.cagir("Belge", "ac")
        seciciyeYanit(Activity.RESULT_CANCELED, null)
        assertTrue(iptal.bekle().getBoolean("iptal"))
    }

    @Test
    fun oku_saklananUriyiYenidenKopyalar_uriYoksaReddeder() {
        val a = belgeler.belge("not.md", "metin".toByteArray())
        // oku copies a stored uri again into the cache without opening a picker.
        val sonuc = e.sor("Belge", "oku", JSObject().put("uri", a.toString()))
        assertEquals("not.md", sonuc.getString("ad"))
        assertEquals(5L, sonuc.getLong("boyut"))
        assertEquals("metin", File(sonuc.getString("yol")).readText())
        assertEquals("uri gerekli", reddi(e.cagir("Belge", "oku")))
    }

    @Test
    fun yazmaParcalari_siraylaEklenir_gecersizKimlikReddedilir_iptalSiler() {
        val id = e.sor("Belge", "yazmaBaslat").getString("id")!!
        // boyut is the running length of the file: 4 after the first part, then 4 + 6 = 10 after
        // the second.
        assertEquals(4L, e.sor("Belge", "yazmaParca", JSObject().put("id", id).put("base64", b64(byteArrayOf(1, 2, 3, 4)))).getLong("boyut"))
        assertEquals(10L, e.sor("Belge", "yazmaParca", JSObject().put("id", id).put("base64", b64(ByteArray(6) { 9 }))).getLong("boyut"))
        val dosya = File(e.cacheDir, "yazma/$id")
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 9, 9, 9, 9, 9, 9), dosya.readBytes())
        // An id carrying path segments is rejected, so ids cannot point outside cacheDir/yazma.
        assertEquals("yazma kimliği geçersiz", reddi(e.cagir("Belge", "yazmaParca", JSObject().put("id", "../../x").put("base64", "AA=="))))
        e.sor("Belge", "yazmaIptal", JSObject().put("id", id))
        assertFalse(dosya.exists())
    }

    @Test
    fun yaz_veriyiBelgeyeYazar_eskiUzunBelgeYeniVeriKadarKalir_veriYoksaReddeder() {
        // The target starts at 1000 bytes, so a write that does not truncate would leave old bytes
        // after the new data.
        val hedef = belgeler.belge("rapor.txt", ByteArray(1000) { 7 })
        val veri = "yeni içerik".toByteArray()
        val id = hazirla(veri)
        // After a successful write the temporary file for the id is gone.
        e.sor("Belge", "yaz", JSObject().put("uri", hedef.toString()).put("id", id))
        assertArrayEquals(veri, belgeler.dosya(hedef).readBytes())
        assertFalse(File(e.cacheDir, "yazma/$id").exists())
        // "w" kısaltmadığı için doğrulama "hedef kaynaktan uzun" der, "wt" kipi başarır.
        assertTrue(e.sor("Belge", "kayitGunluguAl").getString("metin")!!.contains("akis:wt"))

        // yaz also takes the data inline as base64 instead of a write id.
        e.sor("Belge", "yaz", JSObject().put("uri", hedef.toString()).put("base64", b64("kısa".toByteArray())))
        assertEquals("kısa", belgeler.dosya(hedef).readText())
        // With neither id nor base64 the call is rejected.
        assertEquals("veri gerekli", reddi(e.cagir("Belge", "yaz", JSObject().put("uri", hedef.toString()))))
    }

    @Test
    fun farkliKaydet_seciciyleSecilenBelgeyeYazar_vazgecilirseIptal() {
        val veri = "kaydedilecek veri".toByteArray()
        // The call resolves only after the CREATE_DOCUMENT picker answers. Its title and type come
        // from ad and mime.
        val yanit = e.cagir("Belge", "farkliKaydet", JSObject().put("id", hazirla(veri)).put("ad", "rapor.pdf").put("mime", "application/pdf"))
        // The document is created after the call, as a picker would create it.
        val hedef = belgeler.belge("rapor.pdf", ByteArray(0))
        val istek = seciciyeYanit(Activity.RESULT_OK, Intent().setData(hedef))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, istek.action)
        assertEquals("application/pdf", istek.type)
        assertEquals("rapor.pdf", istek.getStringExtra(Intent.EXTRA_TITLE))
        val sonuc = yanit.bekle()
        assertEquals(hedef.toString(), sonuc.getString("uri"))
        assertEquals("rapor.pdf", sonuc.getString("ad"))
        assertArrayEquals(veri, belgeler.dosya(hedef).readBytes())

        val iptal = e.cagir("Belge", "farkliKaydet", JSObject().put("id", hazirla(veri)))
        seciciyeYanit(Activity.RESULT_CANCELED, null)
        assertTrue(iptal.bekle().getBoolean("iptal"))
    }

    @Test
    fun farkliKaydet_secilenBelgeyeYazilamazsa_indirilenlereYedekler() {
        val veri = "yedeklenecek".toByteArray()
        val yanit = e.cagir("Belge", "farkliKaydet", JSObject().put("id", hazirla(veri)).put("mime", "text/plain"))
        // The salt- prefix makes BelgeSaglayici refuse writes, so the data is expected under the
        // media authority with yedek true and the picker's name kept.
        val hedef = belgeler.belge("salt-rapor.txt", ByteArray(0))
        seciciyeYanit(Activity.RESULT_OK, Intent().setData(hedef))
        val sonuc = yanit.bekle()
        assertTrue(sonuc.getBoolean("yedek"))
        assertEquals("salt-rapor.txt", sonuc.getString("ad"))
        val yedek = Uri.parse(sonuc.getString("uri"))
        assertEquals("media", yedek.authority)
        assertArrayEquals(veri, e.contentResolver.openInputStream(yedek)!!.readBytes())
        // The only way BelgeSaglayici removes a file is its call for android:deleteDocument, so
        // the refused document is expected to be deleted that way.
        assertFalse(belgeler.dosya(hedef).exists())
    }

    @Test
    fun farkliKaydet_konumSorusu_indirilenlereYazar_kapatilirsaIptal() {
        val veri = "indirilenlere".toByteArray()
        // A konum object makes farkliKaydet ask in a dialog where to save, instead of opening the
        // picker directly.
        val konum = JSObject().put("baslik", "Nereye?")
        val yanit = e.cagir("Belge", "farkliKaydet", JSObject().put("id", hazirla(veri)).put("ad", "a.txt").put("mime", "text/plain").put("konum", konum))
        val soru = ShadowDialog.getLatestDialog() as AlertDialog
        // Two choices are expected, and position 0 writes into the media provider with no picker.
        assertEquals(2, soru.listView.adapter.count)
        soru.listView.performItemClick(null, 0, 0)
        val sonuc = yanit.bekle()
        assertEquals("a.txt", sonuc.getString("ad"))
        assertArrayEquals(veri, e.contentResolver.openInputStream(Uri.parse(sonuc.getString("uri")))!!.readBytes())

        val vazgec = e.cagir("Belge", "farkliKaydet", JSObject().put("id", hazirla(veri)).put("konum", konum))
        // Closing the dialog without a choice resolves with iptal.
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(vazgec.bekle().getBoolean("iptal"))
    }

    @Test
    fun farkliKaydet_cagriKaybolsaDaSeciciSonucuBekleyenKayitlaYazilir() {
        val veri = "kaybolan çağrının verisi".toByteArray()
        // The Yanit is dropped and the activity is recreated, so the picker result reaches a new
        // instance that has no live call.
        e.cagir("Belge", "farkliKaydet", JSObject().put("id", hazirla(veri)).put("ad", "kayip.txt"))
        val istek = shadowOf(e).nextStartedActivityForResult
        denetim.recreate()
        val hedef = belgeler.belge("kayip.txt", ByteArray(0))
        // The result is dispatched on the new activity's registry with the original request code.
        // The write then happens later, so the test polls the file length.
        e.activityResultRegistry.dispatchResult(istek.requestCode, Activity.RESULT_OK, Intent().setData(hedef))
        kosulBekle { belgeler.dosya(hedef).length() > 0L }
        assertArrayEquals(veri, belgeler.dosya(hedef).readBytes())
    }

    @Test
    fun paylas_dosyaSaglayicisindanAyniBaytlariVerir() {
        val veri = "paylaşılan".toByteArray()
        // Spaces and non-ASCII characters in ad must still give a FileProvider uri that returns
        // the same bytes.
        e.sor("Belge", "paylas", JSObject().put("id", hazirla(veri)).put("ad", "özet 1.pdf").put("mime", "application/pdf"))
        val secici = shadowOf(e).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, secici.action)
        @Suppress("DEPRECATION") val gonder = secici.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, gonder.action)
        assertEquals("application/pdf", gonder.type)
        @Suppress("DEPRECATION") val uri = gonder.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.valrera.kalem.fileprovider", uri.authority)
        assertArrayEquals(veri, e.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun oynat_onbellektekiDosyayiOynaticidaAcar_disaridakiniReddeder() {
        val ses = File(e.cacheDir, "ses.wav").apply { writeBytes(byteArrayOf(1)) }
        // The expected activity is MediaPlayerActivity, with the canonical cache path as its path
        // extra.
        e.sor("Belge", "oynat", JSObject().put("path", ses.path))
        val niyet = shadowOf(e).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, niyet.component!!.className)
        assertEquals(ses.canonicalPath, niyet.getStringExtra("path"))
        val disari = File(e.filesDir, "ses.wav").apply { writeBytes(byteArrayOf(1)) }
        // Files outside cacheDir are rejected. So is a path that starts under cacheDir but climbs
        // out with "..", and both get the same message.
        assertEquals("Medya açılamadı", reddi(e.cagir("Belge", "oynat", JSObject().put("path", disari.path))))
        assertEquals("Medya açılamadı", reddi(e.cagir("Belge", "oynat", JSObject().put("path", "${e.cacheDir}/../files/ses.wav"))))
    }

    @Test
    fun kayitGunlugu_yazmalariTutar_enCok40Satir() {
        val hedef = belgeler.belge("g.txt", ByteArray(0))
        // There are 41 writes against a 40-line cap, so the oldest line drops and each remaining
        // line records a write.
        repeat(41) { e.sor("Belge", "yaz", JSObject().put("uri", hedef.toString()).put("base64", b64(byteArrayOf(1)))) }
        val satirlar = e.sor("Belge", "kayitGunluguAl").getString("metin")!!.lines()
        assertEquals(40, satirlar.size)
        assertTrue(satirlar.all { it.contains("yazıldı") })
    }

    @Test
    fun dosyaIntenti_baslangicDosyasinaVeDosyaAcildiOlayinaUlasir() {
        val ilk = belgeler.belge("ilk.txt", "ilk".toByteArray())
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, ilk)).setup().use { d ->
            val etkinlik = d.get()
            assertEquals("ilk", File(etkinlik.sor("Belge", "baslangicDosyasi").getString("yol")).readText())
            // The start file is handed out once, and asking a second time reports yok.
            assertTrue(etkinlik.sor("Belge", "baslangicDosyasi").getBoolean("yok"))
            // A later SEND intent arrives through newIntent with the document as its stream extra.
            d.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, belgeler.belge("sonra.txt", "x".toByteArray())))
            // Dinleyici olaydan sonra eklense de saklanan olay ona ulaşır.
            val dinleyici = etkinlik.cagir("Belge", "addListener", JSObject().put("eventName", "dosyaAcildi"))
            assertEquals("sonra.txt", dinleyici.bekle().getString("ad"))
        }
    }

    @Test
    fun yukleme_24SaattenEskiGeciciDosyalariSiler() {
        val dizin = File(e.cacheDir, "yazma")
        // This file is 25 hours old, one hour past the limit, while yeni keeps the current time.
        val eski = File(dizin, "eski").apply { writeBytes(byteArrayOf(1)); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        val yeni = File(dizin, "yeni").apply { writeBytes(byteArrayOf(1)) }
        // Recreating the activity runs the load-time cleanup again.
        denetim.recreate()
        assertFalse(eski.exists())
        assertTrue(yeni.exists())
    }
}
