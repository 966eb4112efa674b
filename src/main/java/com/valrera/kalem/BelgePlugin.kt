/*
 * Bridges a web layer to Android documents, copying opened files into the cache and writing byte
 * data back to document URIs, the Downloads collection or a share sheet. Large outgoing data is
 * staged first: yazmaBaslat creates an empty UUID-named file, yazmaParca appends base64 chunks to
 * it, and yaz, farkliKaydet or paylas then consume it by that id, while yazmaIptal discards it.
 * Every write to a target is read back and compared byte for byte. A failed save-as target falls
 * back to Downloads. Two SharedPreferences files are shared across calls: one keeps the pending
 * save-as details so the picker result can still be handled when the call is gone, and the other
 * keeps a 40-line diagnostic log.
 */
package com.valrera.kalem

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Capacitor exposes the plugin to the web layer under the name "Belge".
 */
@CapacitorPlugin(name = "Belge")
class BelgePlugin : Plugin() {

    // Tek iş parçacıklı: parçalar sırayla yazılır.
    private val isci: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Staging files for chunked writes live here, named by their UUID; mkdirs is called on every
     * use so a cleared cache never breaks a write.
     */
    private fun getYazmaDizini(): File = File(context.cacheDir, "yazma").apply { mkdirs() }

    override fun load() {
        // Runs when the plugin loads and drops staging files older than 24 hours (86,400,000 ms),
        // such as uploads that were never finished or cancelled; a null listing (unreadable
        // directory) skips the sweep.
        getYazmaDizini().listFiles()?.forEach {
            if (System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L) {
                it.delete()
            }
        }
    }

    override fun saveInstanceState(): Bundle = Bundle().apply { putBoolean("bekleyen", true) }

    override fun restoreState(state: Bundle) {}

    @PluginMethod
    fun yazmaBaslat(call: PluginCall) {
        // A random UUID string is always 36 characters of hex digits and hyphens, so it passes the
        // check in kaynakDosya.
        val id = UUID.randomUUID().toString()
        try {
            // Creates the file, or truncates an existing one to zero, so later appends start from
            // empty.
            File(getYazmaDizini(), id).writeBytes(ByteArray(0))
            call.resolve(JSObject().put("id", id))
        } catch (t: Throwable) {
            call.reject("Geçici dosya açılamadı: ${t.message}")
        }
    }

    // Yalnızca UUID biçimli kimlikler kabul edilir; yol yazma dizininin dışına çıkamaz.
    private fun kaynakDosya(call: PluginCall): File? {
        val id = call.getString("id") ?: return null
        // matches needs the whole string to fit, so "/" and ".." can never reach the path; for
        // example "../x" returns null.
        if (!Regex("[0-9a-fA-F-]{36}").matches(id)) return null
        return File(getYazmaDizini(), id)
    }

    @PluginMethod
    fun yazmaParca(call: PluginCall) {
        // Validation happens on the calling thread, so a bad id is rejected without queuing
        // anything.
        val dosya = kaynakDosya(call) ?: return call.reject("yazma kimliği geçersiz")
        val base64 = call.getString("base64") ?: return call.reject("veri yok")
        isci.execute {
            try {
                // The stream opens in append mode and reports the running total; decoded chunks of
                // 4 then 6 bytes resolve with boyut 4, then 10. Invalid base64 throws and becomes
                // a rejection.
                FileOutputStream(dosya, true).use { it.write(Base64.decode(base64, Base64.DEFAULT)) }
                call.resolve(JSObject().put("boyut", dosya.length()))
            } catch (t: Throwable) {
                call.reject("Parça yazılamadı: ${t.message}")
            }
        }
    }

    @PluginMethod
    fun yazmaIptal(call: PluginCall) {
        // Resolves even when the id is invalid or the file is already gone.
        kaynakDosya(call)?.delete()
        call.resolve()
    }

    // Açma kiplerini sırayla dener; her yazmadan sonra hedefi geri okuyup doğrular.
    private fun uriyeKopyala(uri: Uri, kaynak: File) {
        val denenenler = mutableListOf<String>()
        // Modes go from the least to the most forceful. A mode that leaves stale trailing bytes
        // fails verification as "hedef kaynaktan uzun", and the next mode is tried.
        for (yol in listOf("akis:w", "akis:wt", "akis:rwt", "fd:rw", "fd:rwt")) {
            try {
                // For example, "fd:rwt" splits into tur "fd" and mod "rwt".
                val (tur, mod) = yol.split(":")
                if (tur == "akis") {
                    // A null stream is turned into an exception so that this attempt is recorded
                    // and the loop moves on.
                    context.contentResolver.openOutputStream(uri, mod)?.use { cikis ->
                        kaynak.inputStream().use { girdi -> girdi.copyTo(cikis, 262144) }
                        cikis.flush()
                    } ?: throw IllegalArgumentException("yazma akışı açılamadı")
                } else {
                    context.contentResolver.openFileDescriptor(uri, mod)?.use { pfd ->
                        FileOutputStream(pfd.fileDescriptor).use { cikis ->
                            cikis.channel.truncate(0)
                            kaynak.inputStream().use { girdi -> girdi.copyTo(cikis, 262144) }
                            cikis.flush()
                            cikis.fd.sync()
                        }
                    } ?: throw IllegalArgumentException("dosya tanıtıcısı açılamadı")
                }
                // Success logs and returns at once. A mismatch is recorded and the next mode
                // overwrites the same target.
                val hata = icerikDogrula(uri, kaynak)
                if (hata == null) {
                    kayitGunlugu("yazıldı ${yetki(uri)} $yol ${kaynak.length()} bayt")
                    return
                }
                denenenler.add("$yol: $hata")
            } catch (t: Throwable) {
                denenenler.add("$yol: ${t.javaClass.simpleName} ${t.message}")
            }
        }
        // All reasons go to the log, but the thrown exception carries only the last one.
        kayitGunlugu("YAZILAMADI ${yetki(uri)} ${kaynak.length()} bayt — ${denenenler.joinToString(" | ")}")
        throw IOException("yazılan dosya doğrulanamadı (${denenenler.lastOrNull() ?: "bilinmiyor"})")
    }

    // Hedefi geri okuyup kaynakla parça parça karşılaştırır; eşleşirse null, yoksa sorunu döner.
    private fun icerikDogrula(uri: Uri, kaynak: File): String? {
        // A null input stream counts as a failed verification, not an exception.
        val okuma = context.contentResolver.openInputStream(uri) ?: return "okuma akışı açılamadı"
        return okuma.use { girdi ->
            kaynak.inputStream().use { fis ->
                val a = ByteArray(262144)
                val b = ByteArray(262144)
                var konum = 0L
                while (true) {
                    // Tracing a 300,000-byte source: rounds read 262,144 and then 37,856 bytes
                    // from each side. On the third round na is 0, so one byte is requested from
                    // the target; getting it means the target is longer.
                    val na = doldur(fis, a, 262144)
                    // Kaynak bittiğinde hedeften en az bir bayt okunur; fazlası varsa hedef uzundur.
                    val nb = doldur(girdi, b, maxOf(na, 1))
                    if (na <= 0) return if (nb <= 0) null else "hedef kaynaktan uzun"
                    // A short target fails here, reporting how many bytes it actually had up to
                    // this point.
                    if (nb != na) return "boyut tutmuyor (${konum + nb} / ${kaynak.length()} bayt)"
                    // Both buffers are reused between rounds, so only the first na bytes are
                    // compared.
                    if (!a.copyOf(na).contentEquals(b.copyOf(na))) return "içerik tutmuyor (${konum} baytından sonra)"
                    konum += na
                }
                @Suppress("UNREACHABLE_CODE") null
            }
        }
    }

    // İstenen kadar okur ya da akış biterse durur; okunan bayt sayısını döner.
    private fun doldur(girdi: InputStream, tampon: ByteArray, istenen: Int): Int {
        var doldurulan = 0
        while (doldurulan < istenen) {
            // read may return fewer bytes than asked for, so the loop keeps filling until it has
            // istenen bytes or the stream ends with -1.
            val n = girdi.read(tampon, doldurulan, istenen - doldurulan)
            if (n < 0) break
            doldurulan += n
        }
        return doldurulan
    }

    /**
     * Only this short form (authority, else scheme, else "?") goes into log lines.
     */
    private fun yetki(uri: Uri): String = uri.authority ?: uri.scheme ?: "?"

    // Son 40 satırı tercihlerde tutar ve Logcat'e de yazar.
    private fun kayitGunlugu(satir: String) {
        val tercih = context.getSharedPreferences("kalem_kayit", Context.MODE_PRIVATE)
        val zaman = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT)
            .format(Date())
        // Blank lines are dropped, the new timestamped line is appended, and the oldest lines are
        // cut. With 40 stored lines, adding one drops the first.
        // The shared preferences object is one per process, so locking it keeps concurrent lines.
        synchronized(tercih) {
            val mevcut = tercih.getString("gunluk", "")!!
                .lineSequence().filter { it.isNotBlank() }.toList()
            val yeni = (mevcut + "$zaman $satir").takeLast(40)
            tercih.edit().putString("gunluk", yeni.joinToString("\n")).apply()
        }
        // Logcat gets the line without the timestamp.
        Log.i("KalemKayit", satir)
    }

    @PluginMethod
    fun kayitGunluguAl(call: PluginCall) {
        // Returns the whole stored log, or an empty string when nothing has been logged.
        val metin = context.getSharedPreferences("kalem_kayit", Context.MODE_PRIVATE)
            .getString("gunluk", "") ?: ""
        call.resolve(JSObject().put("metin", metin))
    }

    // MediaStore üzerinden İndirilenler'e yazar; yazma ya da doğrulama başarısızsa kaydı siler.
    private fun indirilenlereYaz(dosyaAdi: String, mime: String, kaynak: File): Pair<Uri, String> {
        // MediaStore.Downloads exists only from API 29 (Q), so older devices fail this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IOException("Android 10 öncesinde yedek yol yok")
        }
        var ad = dosyaAdi
        val cozucu = context.contentResolver
        val icerik = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, ad)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING 1 keeps the entry hidden while it is written; it is cleared only after
            // the copy finishes.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = cozucu.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), icerik)
            ?: throw IOException("İndirilenler kaydı oluşturulamadı")
        try {
            cozucu.openOutputStream(uri, "w")?.use { cikis ->
                kaynak.inputStream().use { girdi -> girdi.copyTo(cikis, 262144) }
            } ?: throw IllegalArgumentException("yazma akışı açılamadı")
            cozucu.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            // Verification runs after the entry is published; a mismatch throws into the catch
            // below, which removes the entry.
            icerikDogrula(uri, kaynak)?.let { throw IOException(it) }
        } catch (t: Throwable) {
            // A failed delete is ignored so the original error is the one rethrown.
            runCatching { cozucu.delete(uri, null, null) }
            throw t
        }
        // The name actually stored is read back and returned, falling back to the requested one.
        ad = displayName(uri) ?: ad
        kayitGunlugu("İndirilenler'e yazıldı: $ad ${kaynak.length()} bayt")
        return Pair(uri, ad)
    }

    @PluginMethod
    fun ac(call: PluginCall) {
        // Blank entries are dropped; a missing array gives an empty list.
        val mimeler = call.getArray("mime")?.toList<String>()?.filter { it.isNotBlank() } ?: emptyList()
        val coklu = call.getBoolean("coklu") ?: false

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeler.size == 1) mimeler[0] else "*/*"
            if (mimeler.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimeler.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, coklu)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        // The picker result is routed by name to acSonucu.
        startActivityForResult(call, intent, "acSonucu")
    }

    @ActivityCallback
    private fun acSonucu(call: PluginCall, result: ActivityResult) {
        val data = result.data
        // Cancelling resolves with iptal true rather than rejecting.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            return call.resolve(JSObject().put("iptal", true))
        }

        val uriler = ArrayList<Uri>()
        // A single pick arrives in data and multiple picks arrive in clipData; the same URI can
        // appear in both, hence distinct below.
        data.data?.let { uriler.add(it) }
        val clip = data.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i)?.uri?.let { uriler.add(it) }
            }
        }
        if (uriler.isEmpty()) return call.resolve(JSObject().put("iptal", true))

        try {
            // Verilen okuma/yazma izinleri kalıcı alınmaya çalışılır; başarısızlık yok sayılır.
            val alinanYetkiler = data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            val dizi = JSArray()
            for (uri in uriler.distinct()) {
                if (alinanYetkiler != 0) {
                    runCatching { kaliciIzin(uri, alinanYetkiler) }
                }
                // Files are copied one at a time. One failure rejects the whole call, and copies
                // already made stay in the cache.
                dizi.put(okunacak(uri))
            }
            call.resolve(JSObject().put("dosyalar", dizi))
        } catch (e: Exception) {
            call.reject("Dosya okunamadı: ${e.message}")
        }
    }

    @PluginMethod
    fun oku(call: PluginCall) {
        // Reads a URI string the web layer kept from an earlier pick.
        val uriStr = call.getString("uri") ?: return call.reject("uri gerekli")
        try {
            val uri = Uri.parse(uriStr)
            call.resolve(okunacak(uri))
        } catch (e: Exception) {
            call.reject("Dosya okunamadı: ${e.message}")
        }
    }

    // Belgeyi önbellekteki "acilan" dizinine kopyalar ve bilgilerini döner.
    private fun okunacak(uri: Uri): JSObject {
        val ad = displayName(uri) ?: "belge"

        // Altı saatten eski kopyalar silinir.
        val giris = File(context.cacheDir, "acilan").apply { mkdirs() }
        giris.listFiles()?.forEach {
            // Pruning runs on every open and removes copies older than 6 hours (21,600,000 ms).
            if (System.currentTimeMillis() - it.lastModified() > 6 * 60 * 60 * 1000L) it.delete()
        }
        // The millisecond prefix keeps two copies with the same name apart. Unsafe characters
        // become "_", so "rapor ş.pdf" is stored as "<time>-rapor__.pdf".
        val dosya = File(giris, "${System.currentTimeMillis()}-${ad.replace(Regex("[^A-Za-z0-9._-]"), "_")}")

        context.contentResolver.openInputStream(uri)?.use { girdi ->
            dosya.outputStream().use { cikis -> girdi.copyTo(cikis) }
        } ?: throw IllegalArgumentException("akış açılamadı")

        // The original URI is returned alongside the cache copy's path, so later writes can target
        // the document itself.
        return JSObject()
            .put("uri", uri.toString())
            .put("ad", ad)
            .put("yol", dosya.absolutePath)
            .put("boyut", dosya.length())
    }

    private fun kaliciIzin(uri: Uri, flags: Int) {
        // The infix and binds tighter than !=, so each test is (flags and bit) != 0.
        val r = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
        val w = flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0
        if (r || w) context.contentResolver.takePersistableUriPermission(uri, flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    private fun displayName(uri: Uri): String? {
        // File URIs use their last path segment. Other URIs are queried for DISPLAY_NAME, and null
        // is returned when there is no row or column.
        if (uri.scheme == "file") return uri.lastPathSegment
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cur ->
            if (cur.moveToFirst()) {
                val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) return cur.getString(idx)
            }
        }
        return null
    }

    @PluginMethod
    fun yaz(call: PluginCall) {
        val uriStr = call.getString("uri") ?: return call.reject("uri gerekli")
        val dosya = kaynakDosya(call)
        val base64 = call.getString("base64")
        // A valid staging id takes precedence. An invalid id falls through to inline base64, and
        // with neither the call is rejected.
        if (dosya == null && base64 == null) return call.reject("veri gerekli")
        isci.execute {
            try {
                if (dosya != null) {
                    // A missing or empty staging file is rejected before the target is touched.
                    if (!dosya.exists() || dosya.length() == 0L) throw IOException("veri boş")
                    val uri = Uri.parse(uriStr)
                    uriyeKopyala(uri, dosya)
                    // The staging file is removed only after a verified write; after a failure it
                    // stays until the 24-hour sweep in load.
                    dosya.delete()
                } else {
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    if (bytes.isEmpty()) throw IOException("veri boş")
                    val uri = Uri.parse(uriStr)
                    // Inline data also goes through a temporary file, so it gets the same mode
                    // fallbacks and verification.
                    uriyeYaz(uri, bytes)
                }
                call.resolve()
            } catch (t: Throwable) {
                call.reject("Yazılamadı: ${t.message}")
            }
        }
    }

    @PluginMethod
    fun farkliKaydet(call: PluginCall) {
        val ad = call.getString("ad") ?: "belge.pdf"
        val mime = call.getString("mime")?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val dosya = kaynakDosya(call)
        // A size of -1 in the log means no staged file was given.
        kayitGunlugu("farklı kaydet başladı: $ad ($mime, ${dosya?.length() ?: -1} bayt)")

        // Konum sorusu yalnızca Android 10 ve üstünde, geçici dosya varken sorulur.
        val konum = call.getObject("konum")
        // The choice is offered only with a konum object, on API 29 or later (the Downloads path
        // needs it), and with staged data.
        if (konum != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dosya != null) {
            activity.runOnUiThread {
                // Picking an item sets this to false before the dialog dismisses. The negative
                // button and a back press dismiss with it still true, which resolves the call as
                // cancelled.
                var iptal = true
                AlertDialog.Builder(activity)
                    .setTitle(konum.getString("baslik") ?: "Nereye kaydedilsin?")
                    .setItems(arrayOf(
                        konum.getString("indirilenler") ?: "İndirilenler'e kaydet",
                        konum.getString("baska") ?: "Başka bir yere kaydet…",
                    )) { _, secim ->
                        iptal = false
                        // Index 0 is the Downloads entry and index 1 the picker, matching the
                        // array order above.
                        if (secim == 0) indirilenlereKaydet(call, ad, mime, dosya) else seciciyleKaydet(call, ad, mime)
                    }
                    .setNegativeButton(konum.getString("vazgec") ?: "Vazgeç", null)
                    .setOnDismissListener { if (iptal) { kayitGunlugu("konum sorusu: vazgeçildi"); call.resolve(JSObject().put("iptal", true)) } }
                    .show()
            }
        } else {
            seciciyleKaydet(call, ad, mime)
        }
    }

    private fun indirilenlereKaydet(call: PluginCall, ad: String, mime: String, dosya: File) {
        kayitGunlugu("konum: İndirilenler (doğrudan)")
        // Queued on the worker, so it runs after any chunks already queued.
        isci.execute {
            try {
                if (!dosya.exists() || dosya.length() == 0L) throw IOException("veri boş")
                val (uri, kaydedilen) = indirilenlereYaz(ad, mime, dosya)
                call.resolve(JSObject().put("uri", uri.toString()).put("ad", kaydedilen))
            } catch (t: Throwable) {
                kayitGunlugu("KAYDEDİLEMEDİ (İndirilenler): ${t.javaClass.simpleName} ${t.message}")
                call.reject("Kaydedilemedi: ${t.message}")
            } finally { dosya.delete() }
        }
    }

    private fun seciciyleKaydet(call: PluginCall, ad: String, mime: String) {
        // Çağrı kaybolursa sonuç işlenebilsin diye bilgiler önceden saklanır.
        bekleyenKayit().edit()
            .putString("id", call.getString("id"))
            .putString("ad", ad).putString("mime", mime)
            .putLong("zaman", System.currentTimeMillis()).apply()
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mime
            // EXTRA_TITLE only suggests the name; the user may change it in the picker.
            putExtra(Intent.EXTRA_TITLE, ad)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        // This may restrict the intent to one package before launch.
        sistemSecicisi(intent)
        startActivityForResult(call, intent, "farkliKaydetSonucu")
    }

    // Seçiciyi bir sistem uygulamasına sabitler: önce documentsui, yoksa ilk sistem uygulaması.
    private fun sistemSecicisi(intent: Intent) {
        val pm = context.packageManager
        // A failing query is treated as no candidates, which leaves the intent unrestricted.
        val adaylar = runCatching { pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) }.getOrElse { emptyList() }
        // Prefers a system app whose package contains "documentsui", then any system app. If
        // neither exists, no package is set.
        val aday = adaylar.map { it.activityInfo }
            .firstOrNull { (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && it.packageName.contains("documentsui") }
            ?: adaylar.map { it.activityInfo }
                .firstOrNull { (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 }

        aday?.let { intent.setPackage(it.packageName) }
        val tum = adaylar.joinToString { it.activityInfo.packageName }.ifEmpty { "yok" }
        kayitGunlugu("seçici adayları: $tum; seçilen: ${aday?.packageName ?: "sistem varsayılanı"}")
    }

    private fun bekleyenKayit(): SharedPreferences =
        context.getSharedPreferences("kalem_bekleyen_kayit", Context.MODE_PRIVATE)

    override fun handleOnResume() {
        super.handleOnResume()
        val tercih = bekleyenKayit()
        val zaman = tercih.getLong("zaman", 0L)
        // Returns when no save is pending or the warning was already written.
        if (zaman == 0L || tercih.getBoolean("bildirildi", false)) return
        // Üç saniye içinde seçici sonucu gelmezse günlüğe uyarı düşülür.
        Handler(Looper.getMainLooper()).postDelayed({
            // farkliKaydetSonucu clears these preferences, so the warning fires only if the same
            // pending entry is still there 3 seconds after resuming. Setting bildirildi stops the
            // warning from repeating on later resumes.
            if (bekleyenKayit().getLong("zaman", 0L) == zaman && !bekleyenKayit().getBoolean("bildirildi", false)) {
                bekleyenKayit().edit().putBoolean("bildirildi", true).apply()
                kayitGunlugu("UYARI: seçiciden dönüldü ama sonuç gelmedi (${tercih.getString("ad","?")})")
            }
        }, 3000L)
    }

    override fun handleOnDestroy() {
        // Queued work still finishes; the worker thread ends after it.
        isci.shutdown()
        super.handleOnDestroy()
    }

    @ActivityCallback
    private fun farkliKaydetSonucu(call: PluginCall?, result: ActivityResult) {
        val uri = result.data?.data
        // Çağrı kaybolmuş olabilir; altı saatten taze bekleyen kayıt bilgileri kullanılır.
        val kayit = bekleyenKayit()
        // Entries older than 6 hours are ignored. A missing zaman reads as 0, which is always
        // stale.
        val taze = System.currentTimeMillis() - kayit.getLong("zaman", 0L) < 6 * 60 * 60 * 1000L
        var yazmaId = if (taze) kayit.getString("id", null) else null
        val kayitliAd = if (taze) kayit.getString("ad", null) else null
        val kayitliMime = if (taze) kayit.getString("mime", null) else null
        // Cleared before any work is done, which also stops the pending check in handleOnResume.
        kayit.edit().clear().apply()
        kayitGunlugu("seçici döndü: kod ${result.resultCode}, uri ${uri?.let { yetki(it) } ?: "yok"}, çağrı ${if (call == null) "KAYIP" else "var"}")
        if (uri == null) {
            // With no URI the user cancelled; a lost call simply gets no answer.
            call?.resolve(JSObject().put("iptal", true))
            return
        }
        // The live call's id wins over the stored one.
        yazmaId = call?.getString("id") ?: yazmaId
        // Applies the same UUID check as kaynakDosya before building a path.
        val dosya = yazmaId?.takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) }
            ?.let { File(getYazmaDizini(), it) }
        val base64 = call?.getString("base64")
        if ((dosya == null || !dosya.exists()) && base64 == null) {
            // Veri yoksa seçicinin oluşturduğu boş dosya silinir.
            kayitGunlugu("KAYDEDİLEMEDİ: geçici veri yok (kimlik ${yazmaId ?: "yok"})")
            // The picker's target is removed only when it is still empty; an unreadable size of -1
            // leaves it in place.
            runCatching { if (boyutu(uri) == 0L) DocumentsContract.deleteDocument(context.contentResolver, uri) }
            call?.reject("Kaydedilemedi: veri bulunamadı")
            return
        }
        val flags = (result.data?.flags ?: 0) and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (flags != 0) runCatching { kaliciIzin(uri, flags) }
        isci.execute {
            try {
                val kaynak = dosya?.takeIf { it.exists() }
                    ?: File(getYazmaDizini(), UUID.randomUUID().toString()).apply { writeBytes(Base64.decode(base64, Base64.DEFAULT)) }
                if (kaynak.length() == 0L) throw IOException("veri boş")
                // The name comes from the target's display name, then the call's ad, then the
                // stored ad, then "belge".
                val hedefAd = displayName(uri) ?: call?.getString("ad") ?: kayitliAd ?: "belge"
                try {
                    // Sınama: hata ayıklanabilir derlemede seçici yazması atlanıp yedek yol denenir.
                    val sinama = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        && call?.getBoolean("_yedekSina") == true
                    // Only debuggable builds that pass _yedekSina true skip the picker write and
                    // exercise the fallback.
                    if (sinama) throw IOException("sınama: seçici yazması atlandı")
                    uriyeKopyala(uri, kaynak)
                    call?.resolve(JSObject().put("uri", uri.toString()).put("ad", hedefAd))
                } catch (_: Throwable) {
                    // Seçici hedefine yazılamadı: hedef silinir, İndirilenler'e yazılır.
                    val silindi = runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }.getOrDefault(false)
                    kayitGunlugu("seçici dosyası ${if (silindi) "silindi" else "silinemedi"}; yedek yol deneniyor")
                    val yedekMime = call?.getString("mime") ?: kayitliMime ?: "application/octet-stream"
                    val (yedekUri, yedekAd) = indirilenlereYaz(hedefAd, yedekMime, kaynak)
                    // yedek true tells the caller the data went to Downloads instead of the chosen
                    // target.
                    call?.resolve(JSObject().put("uri", yedekUri.toString()).put("ad", yedekAd).put("yedek", true))
                } finally { kaynak.delete() }
            } catch (t: Throwable) {
                // Reached when the source was empty, unreadable or the fallback also failed; an
                // empty target is removed.
                runCatching { if (boyutu(uri) == 0L) DocumentsContract.deleteDocument(context.contentResolver, uri) }
                kayitGunlugu("KAYDEDİLEMEDİ: ${t.javaClass.simpleName} ${t.message}")
                call?.reject("Kaydedilemedi: ${t.message}")
            }
        }
    }

    // Belgenin boyutu; okunamazsa -1.
    private fun boyutu(uri: Uri): Long = runCatching {
        // A null descriptor and any exception both give -1, which callers treat as not empty.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
    }.getOrDefault(-1L)

    private fun uriyeYaz(uri: Uri, bytes: ByteArray) {
        val gecici = File(getYazmaDizini(), UUID.randomUUID().toString())
        try {
            gecici.writeBytes(bytes)
            uriyeKopyala(uri, gecici)
        } finally {
            // The temporary copy is removed even when every write mode fails.
            gecici.delete()
        }
    }

    // Yalnızca önbellek dizinindeki dosyalar dahili oynatıcıda açılır.
    @PluginMethod
    fun oynat(call: PluginCall) {
        try {
            val path = call.getString("path") ?: throw IOException("Dosya bulunamadı")
            val file = File(path).canonicalFile
            // canonicalFile resolves ".." and symlinks. The trailing separator also rejects
            // siblings: with cacheDir "/x/cache", "/x/cache/../files/a" and "/x/cache2/a" both
            // fail.
            if (!file.isFile || !file.path.startsWith(context.cacheDir.canonicalPath + File.separator)) {
                throw IOException("Geçersiz medya yolu")
            }
            // The activity starts on the UI thread, and the call resolves as soon as it launches.
            activity.runOnUiThread {
                try {
                    activity.startActivity(Intent(activity, MediaPlayerActivity::class.java).putExtra("path", file.path))
                    call.resolve()
                } catch (t: Exception) {
                    call.reject("Dahili oynatıcı açılamadı", t)
                }
            }
        } catch (t: Exception) {
            call.reject("Medya açılamadı", t)
        }
    }

    @PluginMethod
    fun paylas(call: PluginCall) {
        val ad = call.getString("ad") ?: "belge"
        val mime = call.getString("mime") ?: "application/octet-stream"
        val dosya = kaynakDosya(call)
        val base64 = call.getString("base64")
        if (dosya == null && base64 == null) return call.reject("veri gerekli")
        try {
            val paylasimDir = File(context.cacheDir, "paylasim").apply { mkdirs() }
            paylasimDir.listFiles()?.forEach {
                if (System.currentTimeMillis() - it.lastModified() > 6 * 60 * 60 * 1000L) it.delete()
            }
            // Unlike opened copies, shared copies get no time prefix, so the same name replaces an
            // earlier copy. It is deleted first because renameTo can fail onto an existing file.
            val paylasilan = File(paylasimDir, ad.replace(Regex("[^A-Za-z0-9._-]"), "_"))
            if (dosya != null) {
                paylasilan.delete()
                // Taşınamazsa kopyalanır.
                if (!dosya.renameTo(paylasilan)) {
                    dosya.inputStream().use { a -> paylasilan.outputStream().use { b -> a.copyTo(b, 262144) } }
                }
            } else {
                paylasilan.outputStream().use { it.write(Base64.decode(base64, Base64.DEFAULT)) }
            }

            // FileProvider throws when the file lies outside its configured paths, which ends in
            // the rejection below.
            val paylasimUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", paylasilan)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, paylasimUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Resolves once the chooser is shown, not when sharing completes.
            activity.startActivity(Intent.createChooser(intent, ad))
            call.resolve()
        } catch (e: Exception) {
            call.reject("Paylaşılamadı: ${e.message}")
        }
    }

    @PluginMethod
    fun baslangicDosyasi(call: PluginCall) {
        // Only a MainActivity host can supply a URI; any other host resolves with yok true.
        val uri = (activity as? MainActivity)?.bekleyenUriAl()
        if (uri == null) return call.resolve(JSObject().put("yok", true))
        try {
            call.resolve(okunacak(uri))
        } catch (e: Exception) {
            call.reject("Dosya okunamadı: ${e.message}")
        }
    }

    fun intentGeldi(uri: Uri) {
        try {
            // retainUntilConsume true keeps the event for a listener that registers later; a copy
            // failure sends the same event with the uri and hata.
            notifyListeners("dosyaAcildi", okunacak(uri), true)
        } catch (e: Exception) {
            notifyListeners("dosyaAcildi", JSObject().put("uri", uri.toString()).put("hata", "Dosya okunamadı: ${e.message}"), true)
        }
    }
}
