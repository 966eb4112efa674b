/* Stand-in for the store's billing library: a product of the catalogue with its one subscription
 * offer and that offer's price. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    final String productId;
    final String productType;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType, String offerToken, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        // Any product gets exactly one offer with one pricing phase here; the Play Billing Library
        // gives null subscription offer details for one-time products.
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(offerToken, formattedPrice));
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
