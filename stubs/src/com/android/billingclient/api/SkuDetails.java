// Stand-in for Play Billing's SkuDetails: one product of the store stand-in's catalogue (Java, as
// the real class is, so that callers may use both getSku() and sku).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;
    private final String introductoryPrice;
    private final long introductoryPriceAmountMicros;
    private final String introductoryPricePeriod;
    private final int introductoryPriceCycles;

    /**
     * Play Billing builds SkuDetails from the store's JSON and may throw JSONException; this one
     * takes the fields already parsed.
     */
    public SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode,
                      String subscriptionPeriod, String introductoryPrice, long introductoryPriceAmountMicros,
                      String introductoryPricePeriod, int introductoryPriceCycles) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
        this.introductoryPrice = introductoryPrice;
        this.introductoryPriceAmountMicros = introductoryPriceAmountMicros;
        this.introductoryPricePeriod = introductoryPricePeriod;
        this.introductoryPriceCycles = introductoryPriceCycles;
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public long getPriceAmountMicros() { return priceAmountMicros; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
    public String getSubscriptionPeriod() { return subscriptionPeriod; }
    public String getIntroductoryPrice() { return introductoryPrice; }
    public long getIntroductoryPriceAmountMicros() { return introductoryPriceAmountMicros; }
    public String getIntroductoryPricePeriod() { return introductoryPricePeriod; }
    public int getIntroductoryPriceCycles() { return introductoryPriceCycles; }
    /** The price without an introductory offer: the regular price. */
    public String getOriginalPrice() { return price; }
    /**
     * In Play Billing this can differ from getPriceAmountMicros during a sale; here it never does.
     */
    public long getOriginalPriceAmountMicros() { return priceAmountMicros; }
}
