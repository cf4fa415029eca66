// Stand-in for OpenIAB's SkuManager: keeps the mapping of the app's SKUs to each store's SKUs.
package org.onepf.oms;

import java.util.HashMap;
import java.util.Map;

public class SkuManager {

    private static final SkuManager INSTANCE = new SkuManager();

    // store name -> (app SKU -> store SKU)
    private final Map<String, Map<String, String>> storeSkus = new HashMap<>();

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    public synchronized SkuManager mapSku(String sku, String storeName, String storeSku) {
        Map<String, String> skus = storeSkus.get(storeName);
        if (skus == null) {
            skus = new HashMap<>();
            storeSkus.put(storeName, skus);
        }
        if (skus.containsKey(sku)) {
            throw new SkuMappingException("Already mapped SKU " + sku + " for store " + storeName);
        }
        skus.put(sku, storeSku);
        return this;
    }
}
