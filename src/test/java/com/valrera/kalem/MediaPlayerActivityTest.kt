/*
 * Runs MediaPlayerActivity under Robolectric on silent WAV files in the cache directory, opened
 * either through MainActivity's Belge oynat call or directly with a path extra. kur builds a fresh
 * MainActivity for each test. Every player built by ac is kept in oynaticilar, so bitir closes the
 * players before the main activity, even after a failed assertion. The view helpers find widgets
 * by child position, so reordering the player's layout breaks them. Playback time advances only
 * when ilerle runs the main looper.
 */
package com.valrera.kalem

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.getcapacitor.JSObject
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaPlayerActivityTest {
    private lateinit var ana: ActivityController<MainActivity>
    private val oynaticilar = mutableListOf<ActivityController<MediaPlayerActivity>>()

    @Before
    fun kur() {
        ana = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun bitir() {
        oynaticilar.forEach { it.close() }
        ana.close()
    }

    /** 8 kHz, 8 bit, tek kanal sessiz WAV. */
    private fun wav(ad: String, saniye: Int) = File(ana.get().cacheDir, ad).also {
        // One byte per sample at 8000 Hz: saniye=30 writes 240,000 zero bytes with a frame length
        // of 240,000, so the file lasts exactly 30 seconds.
        val ses = AudioInputStream(ByteArrayInputStream(ByteArray(8000 * saniye)), AudioFormat(8000f, 8, 1, true, false), 8000L * saniye)
        AudioSystem.write(ses, AudioFileFormat.Type.WAVE, it)
    }

    private fun ac(niyet: Intent) = Robolectric.buildActivity(MediaPlayerActivity::class.java, niyet).setup().also { oynaticilar += it }

    /** Belge.oynat'ın başlattığı oynatıcı. */
    private fun oynat(dosya: File): ActivityController<MediaPlayerActivity> {
        ana.get().sor("Belge", "oynat", JSObject().put("path", dosya.path))
        // Robolectric only records the Intent that sor started; nextStartedActivity takes that
        // Intent, and ac builds the player from it.
        return ac(shadowOf(ana.get()).nextStartedActivity)
    }

    private fun yolla(yol: String?) = ac(Intent(ana.get(), MediaPlayerActivity::class.java).putExtra("path", yol))

    private fun ilerle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Root layout order: 0 is a row whose child 1 is the title, 2 the status line, 3 the seek bar,
     * 4 the time text, and 5 a box whose first child is the button row.
     */
    private fun kok(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun baslik(a: Activity) = (kok(a).getChildAt(0) as ViewGroup).getChildAt(1) as TextView
    private fun durum(a: Activity) = (kok(a).getChildAt(2) as TextView).text.toString()
    private fun cubuk(a: Activity) = kok(a).getChildAt(3) as SeekBar
    private fun sure(a: Activity) = (kok(a).getChildAt(4) as TextView).text.toString()
    private fun dugme(a: Activity, yazi: String): Button {
        val satir = (kok(a).getChildAt(5) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until satir.childCount).map { satir.getChildAt(it) as Button }.first { it.text == yazi }
    }

    @Test
    fun oynatici_dosyaAdiniGosterir_odakVerilinceOynar_durdurulunca_odakBirakilir() {
        val o = oynat(wav("kayit.wav", 30)).get()
        assertEquals("kayit.wav", baslik(o).text)
        assertEquals("Kalem · Dahili oynatıcı", durum(o))
        val ses = shadowOf(o.getSystemService(AudioManager::class.java))
        val istek = ses.lastAudioFocusRequest.audioFocusRequest
        oynaticilar.last().pause().stop()
        assertEquals(istek, ses.lastAbandonedAudioFocusRequest)

        // With focus refused, a second of looper time leaves the status on 'hazırlanıyor' and the
        // position at 0:00, though the 0:30 length is already shown.
        ses.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val reddedilen = oynat(wav("sessiz.wav", 30)).get()
        ilerle(1000)
        assertEquals("Dahili oynatıcı hazırlanıyor…", durum(reddedilen))
        assertEquals("0:00 / 0:30", sure(reddedilen))
    }

    @Test
    fun kontroller_duraklatirIlerletirHiziVeKonumuAyarlar() {
        val o = oynat(wav("kontrol.wav", 30)).get()
        ilerle(1000)
        assertEquals("Duraklat", dugme(o, "Duraklat").text)
        dugme(o, "Duraklat").performClick()
        ilerle(500)
        // The lookup succeeds only if pausing relabelled the button; the reference is kept so that
        // later clicks and the text check hit that same button.
        val oynatDugmesi = dugme(o, "Oynat")
        assertEquals("0:01 / 0:30", sure(o))
        // From 0:01, minus ten lands at 0:00; four steps of plus ten ask for 0:40 but stop at the
        // 0:30 end, where the bar reads 1000.
        dugme(o, "−10 sn").performClick()
        ilerle(500)
        assertEquals("0:00 / 0:30", sure(o))
        dugme(o, "+10 sn").performClick(); dugme(o, "+10 sn").performClick(); dugme(o, "+10 sn").performClick(); dugme(o, "+10 sn").performClick()
        ilerle(500)
        assertEquals("0:30 / 0:30", sure(o))
        assertEquals(1000, cubuk(o).progress)

        // Sürükleme bırakılınca konum değişir; gösterge tikle güncellenir.
        cubuk(o).progress = 500
        // Setting progress from code fires no stop-tracking callback, so the test calls the
        // listener itself to stand for a released drag.
        shadowOf(cubuk(o)).onSeekBarChangeListener.onStopTrackingTouch(cubuk(o))
        ilerle(500)
        assertEquals("0:15 / 0:30", sure(o))
        oynatDugmesi.performClick()
        dugme(o, "Hız").performClick()
        // Item 5 of the speed dialog is picked; 2000 ms of looper time from 0:15 must reach 0:19,
        // and the 500 ms after pausing adds nothing.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(5) }
        ilerle(2000)
        assertEquals("Duraklat", oynatDugmesi.text)
        oynatDugmesi.performClick()
        ilerle(500)
        assertEquals("0:19 / 0:30", sure(o))
    }

    @Test
    fun izler_sesKanaliVeKapaliSunulur_altyaziYoksaBildirilir() {
        val o = oynat(wav("iz.wav", 10)).get()
        dugme(o, "Ses").performClick()
        val secim = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // 'Kapalı' comes first, then the WAV's single track; item 1 picks that track.
        assertEquals(listOf("Kapalı", "PCM_UNSIGNED, 8000 Hz"), secim.items.map { it.toString() })
        secim.clickOnItem(1)
        dugme(o, "Altyazı").performClick()
        assertEquals("Bu videoda gömülü altyazı bulunamadı.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun konum_durdurulunca_saklanir_sonrakiAcilistaDoner_sondaUnutulur() {
        val dosya = wav("uzun.wav", 60)
        // The second player gets 0:08 back because getPreferences names its file after the
        // activity class, which both instances share.
        oynat(dosya).also { ilerle(8000) }.pause().stop().destroy()
        val yeniden = oynat(dosya).get()
        ilerle(500)
        assertEquals("0:08 / 1:00", sure(yeniden))
        ilerle(60_000)
        assertTrue(yeniden.getPreferences(Activity.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun hatalar_durumSatirindaGosterilir() {
        // A null path, a path under filesDir and a missing cache file give three different
        // 'açılamadı' reasons; the text inside bozuk.wav instead gives the 'çözülemedi' message.
        assertEquals("Dahili oynatıcı açılamadı: Dosya bulunamadı.", durum(yolla(null).get()))
        assertEquals("Dahili oynatıcı açılamadı: Geçersiz medya yolu.", durum(yolla(File(ana.get().filesDir, "a.wav").path).get()))
        assertEquals("Dahili oynatıcı açılamadı: Dosya açılamadı.", durum(yolla(File(ana.get().cacheDir, "yok.wav").path).get()))
        val bozuk = File(ana.get().cacheDir, "bozuk.wav").apply { writeText("ses değil") }
        assertEquals("Bu dosya çözülemedi. Bozuk, şifreli veya desteklenmeyen bir medya olabilir.", durum(oynat(bozuk).get()))
    }
}
