// Stand-in for the store: com.android.billingclient:billing is not served here. Only the members
// that the app calls; see BillingClient for how the stand-in store behaves.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Holds one subscription product: unlike the Play Billing class, which the library builds from
 * store data and which has no public constructor, this stub is built directly and always reports
 * the SUBS type with one offer of one pricing phase.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** A subscription with one offer of one pricing phase. */
    public ProductDetails(String productId, String title, String description, String formattedPrice, String offerToken) {
        this.productId = productId;
        this.productType = BillingClient.ProductType.SUBS;
        this.title = title;
        this.description = description;
        this.subscriptionOfferDetails = Collections.singletonList(
                new SubscriptionOfferDetails(offerToken, new PricingPhase(formattedPrice)));
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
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
