/*
 * Product categories, each with a fixed type number from 0 for UNKOWN to 6, read through
 * getTypeno.
 */
package com.pribevel.wechatrestore.http;

public enum ProductTypeEnum {
    UNKOWN(0),
    TYPE_VIP(1),
    TYPE_ZIXUN(2),
    TYPE_IMAGE_RECOVER(3),
    TYPE_VIDEO_RECOVER(4),
    TYPE_VOICE_RECOVER(5),
    TYPE_FILE_RECOVER(6);

    private final int typeno;

    ProductTypeEnum(int typeno) {
        this.typeno = typeno;
    }

    public int getTypeno() {
        return typeno;
    }
}
