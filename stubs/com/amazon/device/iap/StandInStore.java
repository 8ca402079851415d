/*
 * Stand-in for the Amazon Appstore behind PurchasingService, which is not rebuilt here: its
 * catalog and the receipts it has sold. It answers unpaid: only a test's own call stocks the
 * catalog or marks purchases paid.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class StandInStore {

    static final Map<String, Product> sCatalog = new LinkedHashMap<String, Product>();
    static final Set<String> sConsumables = new HashSet<String>();
    static final Map<String, Receipt> sOwned = new LinkedHashMap<String, Receipt>();
    static boolean sPaid;

    /** A test's own call: an empty store, unpaid. */
    public static synchronized void reset() {
        sCatalog.clear();
        sConsumables.clear();
        sOwned.clear();
        sPaid = false;
    }

    /** A test's own call: puts a product in the catalog. */
    public static synchronized void addProduct(String sku, String title, String price, String currency, boolean consumable) {
        sCatalog.put(sku, new Product(sku, title, new Price(new BigDecimal(price), Currency.getInstance(currency))));
        if (consumable) {
            sConsumables.add(sku);
        }
    }

    /** A test's own call: purchases are paid from now on. */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
    }
}
