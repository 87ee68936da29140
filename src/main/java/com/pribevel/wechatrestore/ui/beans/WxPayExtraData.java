/*
 * Carries a pay order number, a product name and its price, all set once by the constructor.
 */
package com.pribevel.wechatrestore.ui.beans;

public class WxPayExtraData {
    private String payorderno;
    private String name;
    private float price;

    public WxPayExtraData(String payorderno, String name, float price) {
        this.payorderno = payorderno;
        this.name = name;
        this.price = price;
    }
}
