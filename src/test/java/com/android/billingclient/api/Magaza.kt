package com.android.billingclient.api

/** Mağaza yerine geçen faturalama taklidinin durumu; yalnız sınamalar değiştirir. */
object Magaza {
    fun sifirla() {
        BillingClient.reachable = true
        BillingClient.purchases.clear()
        BillingClient.nextFlowPurchase = null
    }

    fun ulasilamaz() {
        BillingClient.reachable = false
    }

    /** Sonraki satın alma akışı bu jetonla, bu durumda bir kalem_yillik satın alımıyla biter. */
    fun sonrakiAkis(jeton: String, durum: Int) {
        BillingClient.nextFlowPurchase = Purchase("kalem_yillik", jeton, durum)
    }
}
