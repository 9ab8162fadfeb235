package talbevan.com.util.purchased;

import java.util.HashMap;
import java.util.Map;

// The verified purchases the user owns, by SKU.
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
