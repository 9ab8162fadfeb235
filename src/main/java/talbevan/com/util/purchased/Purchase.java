/*
 * Holds one purchase as the raw JSON and signature it arrived with, plus the product id and
 * developer payload read from that JSON once in the constructor. JSON that does not parse, or has
 * no productId, makes the constructor throw JSONException, which callers in IabHelper turn into a
 * failed result.
 */
package talbevan.com.util.purchased;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase, read from the store's purchase JSON and its signature.
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        // optString yields an empty string when the JSON has no developerPayload, where getString
        // would throw.
        developerPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        // Shows the JSON as received rather than the parsed fields.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
