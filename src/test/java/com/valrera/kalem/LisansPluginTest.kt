/*
 * Tests the Lisans plugin against the BillingClient whose state Magaza controls. That state is
 * reset before and after each test, so purchases do not carry between tests. cihaz hashes a
 * prefixed Android ID and fiyat reads the catalog price. satinAl and geriYukle go through a
 * purchase flow whose outcome is set beforehand with sonrakiAkis.
 */
package com.valrera.kalem

import android.provider.Settings
import com.android.billingclient.api.Magaza
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LisansPluginTest {
    private lateinit var denetim: ActivityController<MainActivity>
    private val e get() = denetim.get()

    @Before
    fun kur() {
        Magaza.sifirla()
        denetim = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun bitir() {
        denetim.close()
        Magaza.sifirla()
    }

    /**
     * Returns only the rejection code, which is null when the call resolved.
     */
    private fun kod(yontem: String) = e.cagir("Lisans", yontem).apply { bekle() }.kod

    @Test
    fun cihaz_onEkliAndroidKimligininOzetiniVerir() {
        Settings.Secure.putString(e.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // The expected id is sha256 of "kalem|" followed by the Android ID. With no ID set, the
        // suffix is "yok".
        assertEquals(sha256("kalem|a1b2c3".toByteArray()), e.sor("Lisans", "cihaz").getString("kimlik"))
        Settings.Secure.putString(e.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(sha256("kalem|yok".toByteArray()), e.sor("Lisans", "cihaz").getString("kimlik"))
    }

    @Test
    fun fiyat_katalogdakiFiyatiVerir() {
        assertEquals("₺249,99", e.sor("Lisans", "fiyat").getString("fiyat"))
    }

    @Test
    fun magazayaUlasilamazsa_fiyatYok_satinAlmaReddedilir() {
        Magaza.ulasilamaz()
        assertFalse(e.sor("Lisans", "fiyat").has("fiyat"))
        assertEquals("playYok", kod("satinAl"))
    }

    @Test
    fun satinAl_odenmezseIptal_bekleyenOdenenVeZatenOlanAyriSonuclanir() {
        // With no outcome queued, the flow ends without a purchase and resolves with iptal.
        assertTrue(e.sor("Lisans", "satinAl").getBoolean("iptal"))
        Magaza.sonrakiAkis("bekleyen-jeton", Purchase.PurchaseState.PENDING)
        assertEquals("bekliyor", kod("satinAl"))
        Magaza.sonrakiAkis("odenen-jeton", Purchase.PurchaseState.PURCHASED)
        assertEquals("odenen-jeton", e.sor("Lisans", "satinAl").getString("veri"))
        // The paid purchase from the previous flow stays in the store, so another attempt is
        // rejected with zatenVar.
        assertEquals("zatenVar", kod("satinAl"))
    }

    @Test
    fun geriYukle_sahipOlunanAboneliginJetonunuVerir() {
        // Before any purchase, geriYukle resolves without veri.
        assertFalse(e.sor("Lisans", "geriYukle").has("veri"))
        Magaza.sonrakiAkis("odenen-jeton", Purchase.PurchaseState.PURCHASED)
        e.sor("Lisans", "satinAl")
        assertEquals("odenen-jeton", e.sor("Lisans", "geriYukle").getString("veri"))
    }
}
