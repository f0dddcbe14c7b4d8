/*
 * Lazily created singleton holding the backend scan endpoint in a public mutable field.
 */
package com.by.yuquan.base;

public class Url {
    public static String BASE_URL = "http://localhost:8080";

    private static Url instance;

    /**
     * Built once from BASE_URL when the instance is created, so a later change to BASE_URL does
     * not reach it.
     */
    public String MOBILE_SCAN = BASE_URL + "/mobile/scan";

    public static synchronized Url getInstance() {
        if (instance == null) {
            instance = new Url();
        }
        return instance;
    }
}
