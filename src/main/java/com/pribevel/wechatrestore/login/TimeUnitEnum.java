/*
 * Gives the length of a second, minute, hour and day in milliseconds, for use by
 * TimeUtils.getTimeAfterNow.
 */
package com.pribevel.wechatrestore.login;

public enum TimeUnitEnum {
    SECOND(1000L),
    MINUTE(60 * 1000L),
    HOUR(60 * 60 * 1000L),
    /**
     * The L suffix makes each product a long. DAY is 86,400,000 ms.
     */
    DAY(24 * 60 * 60 * 1000L);

    private final long millis;

    TimeUnitEnum(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
