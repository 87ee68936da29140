/*
 * Computes a Date that lies a given number of time units from now.
 */
package com.pribevel.wechatrestore.login;

import java.util.Date;

public class TimeUtils {

    public static Date getTimeAfterNow(int amount, TimeUnitEnum unit) {
        // amount is widened to long before the multiply, so 30 DAY units give 2,592,000,000 ms
        // without int overflow. A negative amount gives a past date.
        return new Date(System.currentTimeMillis() + amount * unit.getMillis());
    }
}
