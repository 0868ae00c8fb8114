package com.zentefen.purchaseV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of Google Play found: the purchases owned and the details of the products asked for.
 */
public class ZenteFenInventory {

    private Map<String, ZenteFenSkuDetails> mSkuMap = new HashMap<String, ZenteFenSkuDetails>();

    private List<ZenteFenPurchase> mPurchases = new ArrayList<ZenteFenPurchase>();

    ZenteFenInventory() {
    }

    public ZenteFenSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<ZenteFenPurchase> getAllPurchases() {
        return mPurchases;
    }

    void addSkuDetails(ZenteFenSkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(ZenteFenPurchase purchase) {
        mPurchases.add(purchase);
    }
}
