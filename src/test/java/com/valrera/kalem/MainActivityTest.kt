/*
 * Builds MainActivity with Robolectric and checks three answers from its sor method, which is
 * called with a plugin name and a method name: Belge baslangicDosyasi gives yok true, Guncelleme
 * bilgi gives yukluSurum 0.5.0, and Lisans cihaz gives a 64-character kimlik.
 */
package com.valrera.kalem

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun eklentilerYuklenirVeKopruyleYanitVerir() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { denetim ->
            val etkinlik = denetim.get()
            assertTrue(etkinlik.sor("Belge", "baslangicDosyasi").getBoolean("yok"))
            assertEquals("0.5.0", etkinlik.sor("Guncelleme", "bilgi").getString("yukluSurum"))
            assertEquals(64, etkinlik.sor("Lisans", "cihaz").getString("kimlik")!!.length)
        }
    }
}
