/*
 * Exposes a Capacitor plugin named "Lisans" that gives the web layer a hashed device identifier
 * and lets it price, buy and restore one yearly subscription through Google Play Billing. Each
 * billing method first goes through baglan, which reuses a ready BillingClient or builds and
 * connects a new one, and then queries product details or purchases asynchronously. A purchase
 * takes two steps: satinAl stores its call in bekleyenSatinAlma and launches the Play dialog, and
 * the shared listener dinleyici later settles and clears that stored call.
 */
package com.valrera.kalem

import android.provider.Settings
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@CapacitorPlugin(name = "Lisans")
class LisansPlugin : Plugin() {

    /**
     * Subscription product ID, used both to query details and to pick matching purchases in the
     * listener and in geriYukle.
     */
    private val urunKimligi = "kalem_yillik"
    /**
     * Cached client; baglan replaces it when it is missing or not ready, and every client built
     * carries dinleyici as its purchases listener.
     */
    private var istemci: BillingClient? = null
    /**
     * Call from satinAl awaiting the Play result; it is set just before the dialog launches and
     * set back to null by the listener or by a failed launch.
     */
    private var bekleyenSatinAlma: PluginCall? = null

    // Sabit cihaz kimliği: Android ID'nin SHA-256 özeti.
    @PluginMethod
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun cihaz(call: PluginCall) {
        // Falls back to "yok" when Android ID is null, so a hash is still produced.
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "yok"
        // The "kalem|" prefix is hashed together with the ID; the 32-byte digest becomes 64
        // lowercase hex characters through %02x.
        val oz = MessageDigest.getInstance("SHA-256")
            .digest(("kalem|$id").toByteArray())
            .joinToString("") { "%02x".format(it) }
        call.resolve(JSObject().put("kimlik", oz))
    }

    // Satın alma güncellemeleri; bekleyen satın alma çağrısını sonuçlandırır.
    private val dinleyici = PurchasesUpdatedListener { sonuc, satinAlmalar ->
        val cagri = bekleyenSatinAlma ?: return@PurchasesUpdatedListener
        // The field is cleared before settling so that no later update reuses a call already
        // answered; updates that arrive with no stored call are dropped by the return above.
        bekleyenSatinAlma = null
        when (sonuc.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Only a PURCHASED entry for this product counts; a purchase in another state, or
                // a null or empty list, falls through to the "bekliyor" rejection.
                val oda = satinAlmalar?.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        it.products.contains(urunKimligi)
                }
                if (oda != null) {
                    // The token goes under "veri", the same key geriYukle uses, so both results
                    // can be read the same way.
                    cagri.resolve(JSObject().put("veri", oda.purchaseToken))
                } else {
                    cagri.reject("Satın alma beklemede ya da tamamlanmadı.", "bekliyor")
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // A cancel resolves instead of rejecting, and "iptal" true lets the caller tell it
                // apart from an error.
                cagri.resolve(JSObject().put("iptal", true))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                cagri.reject("Bu abonelik zaten var; \"Aboneliğimi geri yükle\"ye basın.", "zatenVar")
            }
            else -> {
                // A blank debug message is replaced by "hata" followed by the numeric response
                // code.
                val mesaj = sonuc.debugMessage.ifBlank { "hata ${sonuc.responseCode}" }
                cagri.reject("Google Play: $mesaj", "play")
            }
        }
    }

    // İstemciyi hazırlar; Play kullanılamıyorsa sonra'ya null verilir.
    private fun baglan(sonra: (BillingClient?) -> Unit) {
        val eski = istemci
        // The existing client is reused only when it reports ready; otherwise a fresh one is built
        // and replaces the field.
        if (eski != null && eski.isReady) { sonra(eski); return }
        val yeni = BillingClient.newBuilder(context)
            .setListener(dinleyici)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
        istemci = yeni
        yeni.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                // A failed setup passes null, which each caller turns into its own fallback: fiyat
                // null, a "playYok" rejection, or an empty object.
                sonra(if (r.responseCode == BillingClient.BillingResponseCode.OK) yeni else null)
            }
            // Disconnects are not reported to callers; the next baglan rebuilds the client when
            // isReady is false.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Queries the single subscription product and passes the first detail, or null on a non-OK
     * response or an empty list.
     */
    private fun urunSor(c: BillingClient, sonuc: (ProductDetails?) -> Unit) {
        val istek = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(urunKimligi)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        c.queryProductDetailsAsync(istek) { r, liste ->
            val oda = if (r.responseCode == BillingClient.BillingResponseCode.OK)
                liste.productDetailsList.firstOrNull() else null
            sonuc(oda)
        }
    }

    // Yerel fiyatı döndürür; yoksa null.
    @PluginMethod
    fun fiyat(call: PluginCall) {
        // fiyat never rejects: no Play, no product or no offer all resolve with fiyat null.
        baglan { c ->
            if (c == null) { call.resolve(JSObject().put("fiyat", null)); return@baglan }
            urunSor(c) { oda ->
                val dilim = oda?.subscriptionOfferDetails?.firstOrNull()
                // The last pricing phase of the first offer is used; for an offer whose phases are
                // a trial followed by the full price, that gives the recurring price.
                val faz = dilim?.pricingPhases?.pricingPhaseList?.lastOrNull()
                call.resolve(JSObject().put("fiyat", faz?.formattedPrice))
            }
        }
    }

    // Satın alma diyaloğunu açar; güncelleme dinleyicide yakalanır.
    @PluginMethod
    fun satinAl(call: PluginCall) {
        baglan { c ->
            if (c == null) {
                call.reject("Google Play kullanılamıyor. Kalem'i Google Play'den yükleyin.", "playYok")
                return@baglan
            }
            urunSor(c) { oda ->
                val dilim = oda?.subscriptionOfferDetails?.firstOrNull()
                // The first offer's offerToken is required to launch the flow, so a product with
                // no offers is rejected like a missing product.
                if (oda == null || dilim == null) {
                    call.reject("Abonelik ürünü bulunamadı (Play Console'da etkin değil).", "urunYok")
                    return@urunSor
                }
                val etkinlik = activity
                if (etkinlik == null) {
                    call.reject("Etkinlik yok.", "etkinlik"); return@urunSor
                }
                // Stored before launch so the listener finds the call when the dialog finishes.
                bekleyenSatinAlma = call
                val akis = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(oda)
                                .setOfferToken(dilim.offerToken)
                                .build()
                        )
                    )
                    .build()
                // The flow is launched on the activity's UI thread, since the query callback that
                // reaches this line may run on another thread.
                etkinlik.runOnUiThread {
                    val sonuc = c.launchBillingFlow(etkinlik, akis)
                    // When the launch itself fails, the stored call is cleared and rejected here
                    // directly.
                    if (sonuc.responseCode != BillingClient.BillingResponseCode.OK) {
                        bekleyenSatinAlma = null
                        call.reject("Google Play: ${sonuc.debugMessage}", "play")
                    }
                }
            }
        }
    }

    // Mevcut abonelik varsa jetonunu döndürür.
    @PluginMethod
    fun geriYukle(call: PluginCall) {
        // geriYukle never rejects: no Play resolves an empty object, and no matching purchase
        // resolves veri as null.
        baglan { c ->
            if (c == null) {
                call.resolve(JSObject())
                return@baglan
            }
            c.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build()
            ) { r, satinAlmalar ->
                val oda = if (r.responseCode == BillingClient.BillingResponseCode.OK)
                    // Same filter as the listener: only PURCHASED entries that contain urunKimligi
                    // count, and the first one's token is returned.
                    satinAlmalar.firstOrNull {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            it.products.contains(urunKimligi)
                    } else null
                call.resolve(JSObject().put("veri", oda?.purchaseToken))
            }
        }
    }
}
