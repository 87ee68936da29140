/*
 * Read-only holder of two payment order strings, payorderno and payorder, each with a getter.
 */
package com.pribevel.wechatrestore.http.response;

public class PayData {
    private String payorderno;
    private String payorder;

    public String getPayorderno() {
        return payorderno;
    }

    public String getPayorder() {
        return payorder;
    }
}
