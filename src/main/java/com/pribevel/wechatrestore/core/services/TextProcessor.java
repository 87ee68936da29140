/*
 * Shapes a username for display; setCanViewText switches whether the full text may be shown.
 */
package com.pribevel.wechatrestore.core.services;

public interface TextProcessor {

    String processUsername(String text);

    void setCanViewText(boolean canViewText);
}
