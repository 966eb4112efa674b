/*
 * Tests the Guncelleme plugin against a local HTTPS MockWebServer. During each test the JVM-wide
 * HttpsURLConnection factory trusts that server's own certificate, and the old factory is restored
 * afterwards. OturumGolgesi replaces Session.commit so installs never finish by themselves. Each
 * commit records its status IntentSender, and kurulumYaniti sends a chosen status to the newest
 * one, which GuncellemeAlici passes on to the plugin. Install permission starts off until izinVer.
 * Packages come either from the build's own output or from baskaPaket, which has another package
 * name.
 */
package com.valrera.kalem

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.getcapacitor.JSObject
import java.io.File
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/** Kurulum oturumunu sistem gibi hemen bitirmez; sonucu sınama, oturumun alıcısına kendisi verir. */
@Implements(PackageInstaller.Session::class)
class OturumGolgesi : ShadowPackageInstaller.ShadowSession() {
    /**
     * This list is shared between tests and threads. It is guarded by synchronizing on the list
     * itself and cleared in kur.
     */
    companion object { val alicilar = mutableListOf<IntentSender>() }

    @Implementation
    override fun commit(statusReceiver: IntentSender) { synchronized(alicilar) { alicilar += statusReceiver } }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OturumGolgesi::class])
class GuncellemePluginTest {
    private lateinit var denetim: ActivityController<MainActivity>
    private val e get() = denetim.get()
    private val sunucu = MockWebServer()
    /**
     * This is captured at construction so bitir can restore the JVM-wide default.
     */
    private val eskiSoket: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun kur() {
        val sertifika = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        sunucu.useHttps(HandshakeCertificates.Builder().heldCertificate(sertifika).build().sslSocketFactory(), false)
        sunucu.start()
        // Sınamanın kendi sertifikasına yalnız sınama güvenir.
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(sertifika.certificate).build().sslSocketFactory())
        OturumGolgesi.alicilar.clear()
        denetim = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Permission starts off, so the first indirVeKur takes the settings-redirect path.
        shadowOf(e.packageManager).setCanRequestPackageInstalls(false)
    }

    @After
    fun bitir() {
        denetim.close()
        sunucu.shutdown()
        HttpsURLConnection.setDefaultSSLSocketFactory(eskiSoket)
    }

    /**
     * sunucu.url gives an https address because useHttps was called.
     */
    private fun adres(yol: String = "/") = sunucu.url(yol).toString()
    private fun izinVer() = shadowOf(e.packageManager).setCanRequestPackageInstalls(true)
    private fun dinle(olay: String) = e.cagir("Guncelleme", "addListener", JSObject().put("eventName", olay))

    /** aapt'ın bu uygulamanın kendi manifestinden kurduğu paket. */
    private val kendiPaketimiz get() = File("target/resources.ap_").readBytes()

    /**
     * It runs aapt on a manifest-only package named com.baska.uygulama, which needs aapt and that
     * framework-res path on the machine.
     */
    private fun baskaPaket(): ByteArray {
        val dizin = kotlin.io.path.createTempDirectory().toFile()
        val manifest = File(dizin, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.baska.uygulama"/>""")
        }
        val apk = File(dizin, "baska.apk")
        ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .inheritIO().start().waitFor()
        return apk.readBytes()
    }

    /**
     * The defaults match the package exactly, and a caller changes boyut or ozet to trigger one
     * check. Each call queues one response.
     */
    private fun indirVeKur(paket: ByteArray, ad: String = "kalem.apk", boyut: Int = paket.size, ozet: String = sha256(paket)): JSObject {
        sunucu.enqueue(MockResponse().setBody(Buffer().write(paket)))
        return e.sor("Guncelleme", "indirVeKur", JSObject().put("url", adres("/kalem.apk")).put("ad", ad).put("boyut", boyut.toLong()).put("sha256", ozet))
    }

    /** Sistemin kurulum yanıtı, son oturumun durum alıcısına. */
    private fun kurulumYaniti(durum: Int, mesaj: String? = null, onay: Intent? = null) {
        val yanit = Intent().putExtra(PackageInstaller.EXTRA_STATUS, durum).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, mesaj).putExtra(Intent.EXTRA_INTENT, onay)
        // The status goes to the last receiver, which belongs to the newest session.
        synchronized(OturumGolgesi.alicilar) { OturumGolgesi.alicilar.last() }.sendIntent(e, 0, yanit, null, null)
    }

    private fun oturumBekle(sayi: Int) {
        // Commits can land after the call returns, so the count is polled, and the assertion then
        // rules out extra sessions.
        kosulBekle { synchronized(OturumGolgesi.alicilar) { OturumGolgesi.alicilar.size } >= sayi }
        assertEquals(sayi, OturumGolgesi.alicilar.size)
    }

    @Test
    fun bilgi_surumuKurulumIzniniVeGunluguVerir() {
        val bilgi = e.sor("Guncelleme", "bilgi")
        assertEquals("0.5.0", bilgi.getString("yukluSurum"))
        assertFalse(bilgi.getBoolean("kurulumIzni"))
        assertFalse(bilgi.getBoolean("play"))
        assertEquals("", bilgi.getString("kurulumGunlugu"))
        izinVer()
        assertTrue(e.sor("Guncelleme", "bilgi").getBoolean("kurulumIzni"))
    }

    @Test
    fun metinIstekleri_yalnizHttpsVeSinirIcindeGovdeyiVerir() {
        sunucu.enqueue(MockResponse().setBody("""{"surum":"0.6.0"}"""))
        assertEquals("""{"surum":"0.6.0"}""", e.sor("Guncelleme", "listeAl", JSObject().put("url", adres())).getString("metin"))
        sunucu.enqueue(MockResponse().setBody("notlar"))
        assertEquals("notlar", e.sor("Guncelleme", "metinAl", JSObject().put("url", adres())).getString("metin"))

        // An http address is rejected before any request is made.
        val http = e.cagir("Guncelleme", "metinAl", JSObject().put("url", adres().replace("https:", "http:")))
        http.bekle()
        assertEquals("güvenli olmayan adres", http.red)
        sunucu.enqueue(MockResponse().setResponseCode(404))
        val yok = e.cagir("Guncelleme", "metinAl", JSObject().put("url", adres())).apply { bekle() }
        assertEquals("HTTP 404", yok.red)
        // A body of 64,001 bytes is expected to be refused as too large.
        sunucu.enqueue(MockResponse().setBody("x".repeat(64_001)))
        val buyuk = e.cagir("Guncelleme", "metinAl", JSObject().put("url", adres())).apply { bekle() }
        assertEquals("yanıt çok büyük", buyuk.red)
        // Binding port 0 and closing the socket leaves a port with nothing listening. The
        // connection then fails with code ag.
        val kapali = ServerSocket(0).use { it.localPort }
        val ag = e.cagir("Guncelleme", "listeAl", JSObject().put("url", "https://localhost:$kapali/")).apply { bekle() }
        assertEquals("ag", ag.kod)
    }

    @Test
    fun indirVeKur_boyutOzetVePaketAdiniDenetler() {
        val paket = kendiPaketimiz
        // One byte over the real length triggers the size check.
        assertEquals("boyutTutmuyor", indirVeKur(paket, boyut = paket.size + 1).getString("kod"))
        // A digest that does not match the package triggers the digest check.
        assertEquals("ozetTutmuyor", indirVeKur(paket, ozet = "00".repeat(32)).getString("kod"))
        // A well-formed package with a different package name is refused with yanlisPaket.
        assertEquals("yanlisPaket", indirVeKur(baskaPaket()).getString("kod"))
        // A name containing ".." is rejected before any download, so no response is queued.
        val kotuAd = e.cagir("Guncelleme", "indirVeKur", JSObject().put("url", adres()).put("ad", "../kalem.apk").put("sha256", "00")).apply { bekle() }
        assertEquals("paket adı geçersiz", kotuAd.red)
    }

    @Test
    fun indirVeKur_izinYoksaAyaraYonlendirir_izinVarsaIndirileniKurar() {
        val ilerleme = dinle("ilerleme")
        val paket = kendiPaketimiz
        // Without permission the download still completes, and then this app's unknown-sources
        // settings screen is opened from the application context.
        assertEquals("izinGerekli", indirVeKur(paket).getString("durum"))
        val ayar = shadowOf(e.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayar.action)
        assertEquals("package:com.valrera.kalem", ayar.dataString)
        // Progress events start at 0 and end at the full size.
        assertEquals(0L, ilerleme.cozulenler.first().getLong("indirilen"))
        assertEquals(paket.size.toLong(), ilerleme.cozulenler.last().getLong("indirilen"))
        assertEquals(paket.size.toLong(), ilerleme.cozulenler.last().getLong("toplam"))

        izinVer()
        val istekler = sunucu.requestCount
        // Doğrulanmış paket yeniden indirilmez.
        assertEquals("kurulumBasladi", e.sor("Guncelleme", "indirVeKur", JSObject().put("url", adres()).put("ad", "kalem.apk").put("boyut", paket.size.toLong()).put("sha256", sha256(paket))).getString("durum"))
        assertEquals(istekler, sunucu.requestCount)
        oturumBekle(1)
        // The single session is for the app's own package.
        assertEquals("com.valrera.kalem", e.packageManager.packageInstaller.mySessions.single().appPackageName)
    }

    @Test
    fun kurulumYaniti_basariVeOnayOlaylariniGonderir_onayEkraniniAcar() {
        izinVer()
        val kurulum = dinle("kurulum")
        indirVeKur(kendiPaketimiz)
        oturumBekle(1)
        val onay = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // PENDING_USER_ACTION gives onayBekliyor and starts the confirmation intent at once,
        // because the activity is resumed.
        kurulumYaniti(PackageInstaller.STATUS_PENDING_USER_ACTION, onay = onay)
        assertEquals("onayBekliyor", kurulum.bekle().getString("durum"))
        assertEquals(onay.action, shadowOf(e).nextStartedActivity.action)

        // Arka plandayken onay ekranı öne gelinceye dek bekler.
        denetim.pause()
        kurulumYaniti(PackageInstaller.STATUS_PENDING_USER_ACTION, onay = onay)
        kurulum.bekle()
        assertEquals(null, shadowOf(e).nextStartedActivity)
        denetim.resume()
        assertEquals(onay.action, shadowOf(e).nextStartedActivity.action)

        // Success gives kuruldu on the same listener.
        kurulumYaniti(PackageInstaller.STATUS_SUCCESS)
        assertEquals("kuruldu", kurulum.bekle().getString("durum"))
    }

    @Test
    fun kurulumYaniti_iptalUcOturumaDekDenenir_digerHatalarHemenBildirilir() {
        izinVer()
        val kurulum = dinle("kurulum")
        indirVeKur(kendiPaketimiz)
        // Each aborted session is retried with a new one, up to three sessions. The error event
        // comes only after the third, so the listener has a single resolution.
        for (oturum in 1..3) {
            oturumBekle(oturum)
            kurulumYaniti(PackageInstaller.STATUS_FAILURE_ABORTED, "INSTALL_FAILED_ABORTED")
        }
        val son = kurulum.bekle()
        assertEquals("hata", son.getString("durum"))
        assertEquals("kurulumIptal", son.getString("kod"))
        assertEquals(1, kurulum.cozulenler.size)

        // A storage failure is passed on at once with kod kurulum, as a second event.
        kurulumYaniti(PackageInstaller.STATUS_FAILURE_STORAGE, "yer yok")
        assertEquals("kurulum", kurulum.bekle().getString("kod"))
        assertEquals(2, kurulum.cozulenler.size)
    }

    @Test
    fun sayfaAc_yalnizHttpsAdresiAcar() {
        // An https address opens as a VIEW intent, while http is rejected with the same message as
        // the network calls.
        e.sor("Guncelleme", "sayfaAc", JSObject().put("url", "https://kalem.example/notlar"))
        val niyet = shadowOf(e).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, niyet.action)
        assertEquals("https://kalem.example/notlar", niyet.dataString)
        assertEquals("güvenli olmayan adres", e.cagir("Guncelleme", "sayfaAc", JSObject().put("url", "http://kalem.example")).apply { bekle() }.red)
    }
}
