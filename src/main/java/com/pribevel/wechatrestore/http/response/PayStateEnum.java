/*
 * Names the three order pay states by number (0, 1, 2), each with a fixed Chinese description.
 */
package com.pribevel.wechatrestore.http.response;

public enum PayStateEnum {
    PAY_STATE_UNPAY(0, "待支付"),
    PAY_STATE_SUCCESS(1, "支付成功"),
    PAY_STATE_CLOSE(2, "已关闭");

    private final int payStateNo;
    private final String payStateDesc;

    PayStateEnum(int payStateNo, String payStateDesc) {
        this.payStateNo = payStateNo;
        this.payStateDesc = payStateDesc;
    }

    public int getPayStateNo() {
        return payStateNo;
    }

    public String getPayStateDesc() {
        return payStateDesc;
    }

    /**
     * Linear search over the three constants. An unknown number such as 3 returns null rather than
     * throwing, so callers must handle null.
     */
    public static PayStateEnum valueOfStateNo(int payStateNo) {
        for (PayStateEnum e : values()) {
            if (e.payStateNo == payStateNo) {
                return e;
            }
        }
        return null;
    }
}
