/*
 * Carries one order's paystate number, which PayStateEnum.valueOfStateNo can turn into a named
 * state.
 */
package com.pribevel.wechatrestore.http.response;

public class OrderStatusData {
    private int paystate;

    public int getPaystate() {
        return paystate;
    }
}
