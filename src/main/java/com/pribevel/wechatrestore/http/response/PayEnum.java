/*
 * Maps the two payment channels to the integer paytype codes: 1 for ALIPAY and 2 for WEIXINPAY.
 */
package com.pribevel.wechatrestore.http.response;

public enum PayEnum {
    ALIPAY(1),
    WEIXINPAY(2);

    private final int paytype;

    PayEnum(int paytype) {
        this.paytype = paytype;
    }

    public int getPaytype() {
        return paytype;
    }
}
