/*
 * Masking counts code points, not chars, so a character made of a surrogate pair is never split.
 */
package com.pribevel.wechatrestore.core.services;

import android.text.TextUtils;

/**
 * Keeps only the first character and masks the rest with '*' until setCanViewText(true).
 */
public class VipTextProcessor implements TextProcessor {
    private boolean canViewText = false;

    @Override
    public String processUsername(String text) {
        if (canViewText || TextUtils.isEmpty(text)) {
            return text;
        }
        // Keeps the whole first code point: "张三丰" becomes "张**", and an emoji at the start keeps
        // both of its chars.
        int firstLen = Character.charCount(text.codePointAt(0));
        StringBuilder sb = new StringBuilder(text.substring(0, firstLen));
        // One star per remaining code point, not per char.
        int rest = text.codePointCount(firstLen, text.length());
        for (int i = 0; i < rest; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    @Override
    public void setCanViewText(boolean canViewText) {
        this.canViewText = canViewText;
    }
}
