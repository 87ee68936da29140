/*
 * Read-only view of one product: its SKU, display name and current price, held as a float.
 */
package com.pribevel.wechatrestore.http.response;

public class ProductData {
    private String productSku;
    private String name;
    private float currentprice;

    public String getProductSku() {
        return productSku;
    }

    public String getName() {
        return name;
    }

    public float getCurrentprice() {
        return currentprice;
    }
}
