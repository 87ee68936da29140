/*
 * Envelope for each server answer, parsed from JSON by HttpManager or built there for local
 * failures with code "-1" and no data.
 */
package com.pribevel.wechatrestore.http.response;

public class DataResponse<T> {
    public static final String CODE_OK = "0";

    private String code;
    private String message;
    private T data;

    public DataResponse(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Only code "0" counts; "1000" and the local "-1" failures are not ok.
     */
    public boolean isOk() {
        return CODE_OK.equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
