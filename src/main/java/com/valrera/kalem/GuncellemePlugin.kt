/*
 * Downloads an update package over HTTPS, checks it against a published byte size, a SHA-256 hex
 * digest and this app's package name, then writes it into a PackageInstaller session and commits
 * it. Plugin methods are called from JS and check their arguments on the calling thread. Network
 * and install work is queued on one single-thread executor, so downloads and install sessions run
 * one at a time in the order they were queued. The raw install status comes back through the
 * public kurulumSonucuHam, and ornek exposes the live instance to outside callers. That method may
 * start up to EN_COK_DENEME sessions; while the app is in the background, a retry waits in
 * bekleyenKurulum and a confirmation screen in bekleyenOnay until handleOnResume. Results reach JS
 * as "ilerleme" and "kurulum" events, and a 16-line log is kept in memory and mirrored to shared
 * preferences.
 */
package com.valrera.kalem

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.SSLException

/**
 * Play Store dışı kendi kendine güncelleme: paketi indirir, boyut, sha256 ve paket adıyla
 * doğrular, PackageInstaller oturumuyla kurar ve sonucu JS'e dinleyicilerle bildirir.
 */
@CapacitorPlugin(name = "Guncelleme")
class GuncellemePlugin : Plugin() {

    /**
     * Every queued request, download and install retry runs here one after another, so kur never
     * overlaps a download or another kur.
     */
    private val isci = Executors.newSingleThreadExecutor()

    // Günlük: son 16 satır bellekte tutulur, ayrıca tercihlere yazılır.
    private val gunluk = ArrayDeque<String>()
    /**
     * Number of install sessions opened for the current package. indirVeKur sets it to 0 after
     * each verification, kur increments it, and it is compared with EN_COK_DENEME to choose
     * between a silent install, a retry, or giving up.
     */
    @Volatile private var deneme = 0
    /**
     * Last verified package file; yenidenKur reads it to retry without downloading again.
     */
    @Volatile private var sonApk: File? = null

    /**
     * Registers this instance in ornek, reads the starting foreground state, and reloads the log
     * saved by gunlukYaz.
     */
    override fun load() {
        ornek = this
        // True only when an activity exists and is at least RESUMED; any exception while asking
        // counts as background.
        onde = try {
            activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
        } catch (_: Exception) {
            false
        }
        synchronized(gunluk) {
            gunluk.clear()
            // Blank lines are dropped. The saved text never holds more than 16 lines because
            // gunlukYaz trims before it saves.
            tercihler().getString(GUNLUK, null)?.lineSequence()
                ?.filter { it.isNotBlank() }?.forEach { gunluk.addLast(it) }
        }
    }

    override fun handleOnDestroy() {
        // The reference is cleared only if it still points to this instance, so a newer instance
        // that has already registered keeps its place.
        if (ornek === this) ornek = null
        // Queued work still finishes; the worker thread ends after it.
        isci.shutdown()
        super.handleOnDestroy()
    }

    /** Yüklü sürümü, kurulum iznini ve kurulum günlüğünü döner. */
    @PluginMethod
    fun bilgi(call: PluginCall) {
        val pm = context.packageManager
        // From API 33 the flags must be passed as PackageInfoFlags; older versions take a plain
        // int.
        val bilgi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, 0)
        // kurulumIzni is true below API 26, where there is no per-app install permission to check.
        // A null versionName is reported as "0.0.0".
        call.resolve(
            JSObject()
                .put("yukluSurum", bilgi.versionName ?: "0.0.0")
                .put(
                    "kurulumIzni", Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        pm.canRequestPackageInstalls()
                )
                .put("play", BuildConfig.PLAY)
                .put("kurulumGunlugu", gunlukMetni())
        )
    }

    /** Yalnız HTTPS; en çok 1.000.000 bayt. */
    @PluginMethod
    fun listeAl(call: PluginCall) = metinIstegi(call, "application/json", 1_000_000)

    /**
     * Plain-text variant of listeAl, limited to 64,000 bytes.
     */
    @PluginMethod
    fun metinAl(call: PluginCall) = metinIstegi(call, "text/plain", 64_000)

    /**
     * Rejects a missing url at once without queueing. Otherwise, on the executor, it opens the
     * connection, reads up to enCok bytes, decodes them as UTF-8 and resolves {metin}.
     */
    private fun metinIstegi(cagri: PluginCall, kabul: String, enCok: Int) {
        val url = cagri.getString("url") ?: return cagri.reject("url yok")
        val ajan = cagri.getString("ajan") ?: "Kalem (Android)"
        isci.execute {
            try {
                // false: no Accept-Encoding override, unlike package downloads.
                val ba = openConnection(url, kabul, ajan, false)
                try {
                    // use closes the stream and finally disconnects, even when the size limit
                    // throws in the middle of reading.
                    val metin = ba.inputStream.use { sinirliOku(it, enCok) }
                    cagri.resolve(JSObject().put("metin", String(metin, Charsets.UTF_8)))
                } finally {
                    ba.disconnect()
                }
            } catch (e: Exception) {
                // The rejection carries a code from hataKodu; for example, a read timeout gives
                // "zamanAsimi".
                cagri.reject(e.message ?: e.javaClass.simpleName, hataKodu(e))
            }
        }
    }

    /**
     * Paketi indirir; boyut, sha256 ve paket adı tutarsa kurar. Sonucu reject değil
     * resolve yoluyla döner.
     */
    @PluginMethod
    fun indirVeKur(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url yok")
        // The name may contain only letters, digits, '.', '_' and '-', so it has no path separator
        // and names one entry in the cache directory.
        val ad = call.getString("ad")?.takeIf { it.matches(Regex("[A-Za-z0-9._-]+")) }
            ?: return call.reject("paket adı geçersiz")
        // A missing size gives -1. With -1 a cached file can never match, and a fresh download
        // always ends in boyutTutmuyor.
        val beklenenBoyut = call.data.optLong("boyut", -1L)
        // Lowercased because sha256() produces lowercase hex.
        val beklenenOzet = (call.getString("sha256")
            ?: return call.reject("sha256 yok")).lowercase()
        val ajan = call.getString("ajan") ?: "Kalem (Android)"

        isci.execute {
            try {
                val dizin = File(context.cacheDir, "guncelleme").apply { mkdirs() }
                val kalici = File(dizin, ad)

                // Dizindeki başka dosyalar silinir; aynı paket zaten doğrulanmışsa yeniden indirilmez.
                dizin.listFiles()?.forEach { if (it.name != ad) it.delete() }
                // A cached file is reused only when both its length and its digest match the
                // published values.
                val indirilen = kalici.takeIf {
                    it.exists() && it.length() == beklenenBoyut &&
                        sha256(it) == beklenenOzet
                }
                if (indirilen == null) {
                    // Downloads go to a ".part" file, so kalici only ever holds bytes that passed
                    // both checks.
                    val gecici = File(dizin, "$ad.part")
                    indir(url, gecici, beklenenBoyut, ajan)

                    // Example: published 5,000,000 bytes but 4,999,000 received; the part file is
                    // deleted and boyutTutmuyor is resolved.
                    if (beklenenBoyut <= 0 || gecici.length() != beklenenBoyut) {
                        gecici.delete()
                        return@execute call.resolve(
                            hata("boyutTutmuyor", "İndirilen paketin boyutu yayımlananla tutmuyor")
                        )
                    }
                    if (sha256(gecici) != beklenenOzet) {
                        gecici.delete()
                        return@execute call.resolve(
                            hata("ozetTutmuyor", "İndirilen paketin özeti tutmuyor")
                        )
                    }
                    // Rename within the same directory; if it fails, the part file is removed and
                    // "depolama" is reported.
                    if (!gecici.renameTo(kalici)) {
                        gecici.delete()
                        return@execute call.resolve(
                            hata("depolama", "Paket yazılamadı")
                        )
                    }
                }

                // Runs for both reused and new files. On a mismatch the cached copy is deleted, so
                // the next call downloads again.
                if (!kendiPaketi(kalici)) {
                    kalici.delete()
                    return@execute call.resolve(hata("yanlisPaket", "Paket Kalem'e ait değil"))
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
                ) {
                    // Bilinmeyen kaynak iznini ilgili ayara yönlendir.
                    try {
                        // NEW_TASK is added because the settings screen is started from a Context
                        // rather than from an activity.
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: ActivityNotFoundException) {
                    }
                    // Nothing is installed; JS gets izinGerekli and must call again after the user
                    // grants the permission.
                    return@execute call.resolve(JSObject().put("durum", "izinGerekli"))
                }

                // A newly verified package restarts the attempt count and the log, so the log
                // describes only this install.
                deneme = 0
                synchronized(gunluk) { gunluk.clear() }
                gunlukYaz("paket doğrulandı: $ad (${kalici.length()} bayt)")
                // Set before kur so that a later retry has a file even if this session fails.
                sonApk = kalici
                // In the background the install is only flagged. handleOnResume starts it through
                // yenidenKur; the flag is read and set under the lock that it takes, so a resume
                // in between cannot miss it.
                if (synchronized(this) { onde.also { if (!it) bekleyenKurulum = true } }) {
                    // Exceptions from kur reach the catch below and are resolved as a hata result.
                    kur(kalici)
                } else {
                    gunlukYaz("uygulama önde değil; kurulum öne gelince başlayacak")
                }
                // Resolved both when the install starts now and when it is deferred; the final
                // outcome comes later as a "kurulum" event.
                call.resolve(JSObject().put("durum", "kurulumBasladi"))
            } catch (e: Exception) {
                // Failures are resolved, not rejected: JS reads durum "hata" together with a kod
                // from hataKodu.
                call.resolve(hata(hataKodu(e), e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** HTTPS bir adresi tarayıcıda açar. */
    @PluginMethod
    fun sayfaAc(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url yok")
        // Only absolute https addresses with a host are opened.
        if (!httpsMi(url)) return call.reject("güvenli olmayan adres")
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
            call.resolve()
        } catch (_: ActivityNotFoundException) {
            // Reached when no app can handle ACTION_VIEW for this address.
            call.reject("tarayıcı yok")
        }
    }

    // --- indirme -----------------------------------------------------------

    /**
     * Bağlantıyı kurar; gövdeyi çağıran tüketir. Yönlendirmeler izlenir, ancak son adres de
     * HTTPS olmalıdır; yalnız 2xx yanıtlar kabul edilir.
     */
    private fun openConnection(url: String, kabul: String, ajan: String, kimlikKodlama: Boolean): HttpURLConnection {
        // A non-HTTPS address is refused before any socket is opened.
        if (!httpsMi(url)) throw IOException("güvenli olmayan adres")
        val ba = URI(url).toURL().openConnection() as HttpURLConnection
        ba.connectTimeout = 15_000
        ba.readTimeout = 30_000
        ba.instanceFollowRedirects = true
        ba.useCaches = false
        ba.setRequestProperty("User-Agent", ajan)
        ba.setRequestProperty("Accept", kabul)
        if (kimlikKodlama) {
            // Asks for unencoded bytes, so the counted bytes and Content-Length describe the file
            // itself and can be compared with the published size.
            ba.setRequestProperty("Accept-Encoding", "identity")
        }
        // Reading responseCode sends the request and follows redirects. On an I/O error the
        // connection is closed before the exception is rethrown.
        val kod = try {
            ba.responseCode
        } catch (e: IOException) {
            ba.disconnect()
            throw e
        }
        // After responseCode, ba.url is the final address after redirects, so this check rejects a
        // redirect chain that ends outside https.
        if (!ba.url.protocol.equals("https", true)) {
            ba.disconnect()
            throw IOException("güvenli olmayan yönlendirme")
        }
        // Example: a 404 throws IOException "HTTP 404", which hataKodu maps to "ag".
        if (kod !in 200..299) {
            ba.disconnect()
            throw IOException("HTTP $kod")
        }
        return ba
    }

    /**
     * Streams the body into hedef, replacing any earlier contents. It stops once the byte count
     * passes the limit and sends "ilerleme" events as it goes.
     */
    private fun indir(url: String, hedef: File, beklenenBoyut: Long, ajan: String) {
        val ba = openConnection(url, "application/octet-stream", ajan, true)
        try {
            // This is -1 when the server sends no length.
            val bildirilen = ba.contentLengthLong

            // Toplam boyut bilinmiyorsa ilerlemede null gider; üst sınır yayımlanan boyut ya da EN_COK_APK.
            val toplam = if (bildirilen > 0) bildirilen else beklenenBoyut.takeIf { it > 0 }
            // Example: with a published size of 20,000,000, the first read that takes the count
            // past 20,000,000 aborts. With no published size the limit is 300 MB.
            val ustSinir = if (beklenenBoyut > 0) beklenenBoyut else EN_COK_APK
            ba.inputStream.use { girdi ->
                hedef.outputStream().use { cikti ->
                    val tampon = ByteArray(64 * 1024)
                    var toplu = 0L
                    var sonSinyal = 0L
                    // An initial zero-progress event is sent before the first read.
                    ilerleme(0, toplam)
                    while (true) {
                        val adet = girdi.read(tampon)
                        if (adet < 0) break
                        toplu += adet
                        // Checked before writing, so the file never holds more than ustSinir
                        // bytes.
                        if (toplu > ustSinir) throw IOException("paket beklenenden büyük")
                        cikti.write(tampon, 0, adet)
                        val simdi = System.currentTimeMillis()
                        // Sends at most one event about every 150 ms. Because sonSinyal starts at
                        // 0, the first chunk always sends one.
                        if (simdi - sonSinyal > 150) {
                            ilerleme(toplu, toplam)
                            sonSinyal = simdi
                        }
                    }
                    // The last event always carries the final count, even when the throttle
                    // skipped the last chunks.
                    ilerleme(toplu, toplam)
                }
            }
        } finally {
            ba.disconnect()
        }
    }

    /**
     * An unknown total is sent as JSON null, not omitted.
     */
    private fun ilerleme(indirilen: Long, toplam: Long?) =
        notifyListeners(
            "ilerleme",
            JSObject().put("indirilen", indirilen).put("toplam", toplam ?: JSObject.NULL)
        )

    /**
     * Buffers the whole stream in memory and throws as soon as the total would go past enCok.
     */
    private fun sinirliOku(girdi: InputStream, enCok: Int): ByteArray {
        val cikti = ByteArrayOutputStream()
        val tampon = ByteArray(16 * 1024)
        while (true) {
            val adet = girdi.read(tampon)
            if (adet < 0) break
            // Example: enCok 64,000 with 60,000 bytes held and a read of 16,384 gives 76,384, so
            // it throws. A body of exactly enCok bytes is accepted.
            if (cikti.size() + adet > enCok) throw IOException("yanıt çok büyük")
            cikti.write(tampon, 0, adet)
        }
        return cikti.toByteArray()
    }

    private fun sha256(dosya: File): String {
        val ozet = MessageDigest.getInstance("SHA-256")
        dosya.inputStream().use { girdi ->
            val tampon = ByteArray(64 * 1024)
            while (true) {
                val adet = girdi.read(tampon)
                if (adet < 0) break
                ozet.update(tampon, 0, adet)
            }
        }
        // Two lowercase hex digits per byte: 64 characters for SHA-256.
        return ozet.digest().joinToString("") { "%02x".format(it) }
    }

    /** APK'nın paket adı bu uygulamanınkiyle aynı mı. */
    private fun kendiPaketi(apk: File): Boolean {
        val pm = context.packageManager
        val bilgi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.path, 0)
        // An archive that cannot be parsed gives null info, and so false.
        return bilgi?.packageName == context.packageName
    }

    // --- kurulum -----------------------------------------------------------

    private fun kur(apk: File) {
        // Writes the file into a new installer session and commits it. The outcome arrives later
        // through the GuncellemeAlici broadcast, not through a return value.
        sonApk = apk
        // The first call makes deneme 1, so with EN_COK_DENEME = 3 sessions 1 and 2 are silent and
        // session 3 asks for confirmation.
        deneme += 1
        // Üçüncü denemeden itibaren sistem onayı istenir; öncesinde sessiz kurulum denenir.
        val yonlendir = deneme >= EN_COK_DENEME
        val pi = context.packageManager.packageInstaller
        // Önceki oturumlar bırakılır.
        pi.mySessions.forEach { eski ->
            try {
                // Abandons every session this app still owns; a SecurityException for one session
                // does not stop the rest.
                pi.abandonSession(eski.sessionId)
            } catch (_: SecurityException) {
            }
        }

        val id = pi.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                // Limits the session to this app's own package name.
                setAppPackageName(context.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    setInstallReason(PackageManager.INSTALL_REASON_USER)
                // setRequireUserAction exists only from API 31; below that yonlendir has no effect
                // on the session.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(
                        if (yonlendir) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                        else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    )
            }
        )
        try {
            pi.openSession(id).use { oturum ->
                oturum.openWrite("kalem.apk", 0, apk.length()).use { cikti ->
                    apk.inputStream().use { it.copyTo(cikti, 64 * 1024) }
                    // fsync flushes the written bytes before the session is committed.
                    oturum.fsync(cikti)
                }
                gunlukYaz("oturum $deneme açıldı (${if (yonlendir) "sistem onaylı" else "sessiz"})")
                // The session id is the request code, so each session gets its own PendingIntent.
                // It is mutable on API 31+ so the installer can add its status extras.
                oturum.commit(
                    PendingIntent.getBroadcast(
                        context, id, Intent(context, GuncellemeAlici::class.java)
                            .setAction(KURULUM_DURUMU),
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    ).intentSender
                )
            }
        } catch (e: Exception) {
            try {
                // The session just created is abandoned on any failure, and the exception is
                // rethrown so the caller reports it.
                pi.abandonSession(id)
            } catch (_: Exception) {
            }
            throw e
        }
    }

    /**
     * Sends the "kurulum" event to JS with the current log attached. The hata and kod keys are
     * added only when they are not null.
     */
    fun kurulumSonucu(durum: String, hata: String?, kod: String? = null) {
        notifyListeners(
            "kurulum",
            JSObject().put("durum", durum)
                .apply { if (hata != null) put("hata", hata) }
                .apply { if (kod != null) put("kod", kod) }
                .put("gunluk", gunlukMetni())
        )
    }

    /**
     * PackageInstaller'ın ham kurulum durumunu işler; iptal ya da engel durumlarında en çok
     * üç denemeye kadar yeniden kurar.
     */
    fun kurulumSonucuHam(durum: Int, mesaj: String?, onay: Intent?) {
        // Success and pending confirmation are reported directly. Any other status counts as a
        // failure and may trigger a retry.
        when (durum) {
            PackageInstaller.STATUS_SUCCESS -> {
                gunlukYaz("oturum $deneme: kuruldu")
                kurulumSonucu("kuruldu", null)
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                gunlukYaz("oturum $deneme: sistem onayı isteniyor")
                kurulumSonucu("onayBekliyor", null)
                // The confirmation Intent opens now, or onayAc parks it until the app is in the
                // foreground.
                if (onay != null) onayAc(onay) else gunlukYaz("onay ekranı bilgisi gelmedi")
            }

            else -> {
                val ileti = mesaj ?: "kurulum başarısız ($durum)"
                gunlukYaz("oturum $deneme: hata $durum: $ileti")
                // A cancellation or block is recognised either by its status code or by text in
                // the message.
                val onayAtlamis = durum == PackageInstaller.STATUS_FAILURE_ABORTED ||
                    durum == PackageInstaller.STATUS_FAILURE_BLOCKED ||
                    ileti.contains("ABORTED", ignoreCase = true) ||
                    ileti.contains("Permission denied", ignoreCase = true)
                val son = sonApk
                // Example: session 1 aborted → retry; session 2 aborted → session 3 with
                // confirmation; session 3 aborted → 3 < 3 fails, so "hata" with kod kurulumIptal
                // is reported. A retry also needs the package file to still exist.
                if (onayAtlamis && deneme < EN_COK_DENEME && son != null && son.exists())
                    if (onde) yenidenKur()
                    else {
                        bekleyenKurulum = true
                        gunlukYaz("yeniden deneme uygulama öne gelince")
                    }
                else kurulumSonucu("hata", ileti, if (onayAtlamis) "kurulumIptal" else "kurulum")
            }
        }
    }

    /**
     * Foreground flag. It is written by load, handleOnResume and handleOnPause, and read on
     * executor and callback threads.
     */
    @Volatile private var onde = false
    /**
     * Set when an install or retry has to wait for the next resume.
     */
    @Volatile private var bekleyenKurulum = false
    /**
     * Confirmation Intent waiting for the next resume.
     */
    @Volatile private var bekleyenOnay: Intent? = null

    override fun handleOnResume() {
        super.handleOnResume()
        // Set under the same lock indirVeKur takes, so a deferred install cannot be missed between
        // its check and this resume.
        synchronized(this) { onde = true }
        // A parked confirmation is handled first and the method returns; any bekleyenKurulum stays
        // set until a later resume.
        bekleyenOnay?.let { bekleyenOnay = null; onayAc(it); return }
        if (bekleyenKurulum) { bekleyenKurulum = false; yenidenKur() }
    }

    override fun handleOnPause() {
        // Cleared before the base pause handling runs.
        onde = false
        super.handleOnPause()
    }

    private fun yenidenKur() {
        // Does nothing when no package has been verified yet.
        val apk = sonApk ?: return
        isci.execute {
            // Waits 800 ms on the executor before opening the next session. A failure is sent as a
            // "kurulum" event because there is no PluginCall to reply to.
            try { Thread.sleep(800); kur(apk) } catch (e: Exception) {
                gunlukYaz("yeniden deneme açılamadı: ${e.message}")
                kurulumSonucu("hata", e.message ?: e.javaClass.simpleName, "kurulum")
            }
        }
    }

    private fun onayAc(onay: Intent) {
        // In the background the Intent is parked for handleOnResume instead of being started.
        if (!onde) {
            bekleyenOnay = onay
            gunlukYaz("onay ekranı uygulama öne gelince açılacak")
            return
        }
        val etkin = activity
        // Without an activity the screen is started from the Context, which needs NEW_TASK.
        if (etkin == null) {
            try {
                context.startActivity(Intent(onay).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                gunlukYaz("onay ekranı açıldı (uygulama bağlamı)")
            } catch (e: Exception) {
                gunlukYaz("onay ekranı açılamadı: ${e.message}")
            }
            return
        }
        // With an activity the screen is started on its UI thread from a copy of the Intent.
        etkin.runOnUiThread {
            try {
                etkin.startActivity(Intent(onay))
                gunlukYaz("onay ekranı açıldı")
            } catch (e: Exception) {
                gunlukYaz("onay ekranı açılamadı: ${e.message}")
            }
        }
    }

    // --- günlük, tercih ve hata -------------------------------------------

    private fun tercihler() = context.getSharedPreferences("guncelleme", Context.MODE_PRIVATE)

    private fun gunlukYaz(satir: String) {
        // Each line is prefixed with HH:mm:ss in Locale.ROOT.
        val zaman = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        val metin = synchronized(gunluk) {
            gunluk.addLast("$zaman $satir")
            // Keeps the newest 16 lines; a 17th line drops the oldest one.
            while (gunluk.size > 16) gunluk.removeFirst()
            gunluk.joinToString("\n")
        }
        // apply() saves asynchronously, and any failure is ignored, so logging never interrupts an
        // install.
        try { tercihler().edit().putString(GUNLUK, metin).apply() } catch (_: Exception) {}
    }

    private fun gunlukMetni() = synchronized(gunluk) { gunluk.joinToString("\n") }

    private fun hata(kod: String, ileti: String) =
        JSObject().put("durum", "hata").put("kod", kod).put("hata", ileti)

    /**
     * The IOException subclasses are listed first because when takes the first branch that
     * matches. Example: an UnknownHostException gives "ag", an SSLException gives "tls", and any
     * other exception gives "beklenmeyen".
     */
    private fun hataKodu(e: Exception): String = when (e) {
        is UnknownHostException -> "ag"
        is SocketTimeoutException -> "zamanAsimi"
        is SSLException -> "tls"
        is IOException -> "ag"
        else -> "beklenmeyen"
    }

    private fun httpsMi(url: String) =
        runCatching { URI(url).scheme.equals("https", true) && !URI(url).host.isNullOrBlank() }
            .getOrDefault(false)

    companion object {
        // Action set on the commit Intent sent to GuncellemeAlici.
        const val KURULUM_DURUMU = "com.valrera.kalem.action.GUNCELLEME_KURULUM_DURUMU"

        private const val GUNLUK = "kurulumGunlugu"
        // Highest session number whose cancellation still leads to a retry.
        private const val EN_COK_DENEME = 3

        /** Yayımlanan boyut bilinmediğinde indirilecek paketin üst sınırı (300 MB). */
        private const val EN_COK_APK = 300L * 1024 * 1024

        // Set in load and cleared in handleOnDestroy. It gives callers outside the plugin the live
        // instance for kurulumSonucuHam.
        @Volatile
        var ornek: GuncellemePlugin? = null
    }
}
