/*
 * Keeps the caller's user token in the SLF4J MDC under METRICS-Auth, so later code on the same
 * thread can read it back, copy it into a holder or remove it.
 */
package com.vallatix.bigdata.vars.http;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * 调用者的用户令牌，保存在MDC中
 */
public interface JstInfo {

    final static String FLAG = "METRICS-Auth";

    static boolean isEmpty(String str) {
        // A value of only spaces counts as empty, so a blank header never replaces a stored token.
        return null == str || Objects.equals("", str.trim());
    }

    /**
     * Returns "" rather than null when absent. jstInfo may be null.
     */
    public static String extend(JstInfo jstInfo) {
        String curJstInfo = MDC.get(FLAG);
        if (!isEmpty(curJstInfo)) {
            if (null != jstInfo) {
                jstInfo.set(curJstInfo);
            }
            return curJstInfo;
        }
        return "";
    }

    static void destory() {
        MDC.remove(FLAG);
    }

    /**
     * Writes without a blank check.
     */
    static void make(String jstInfo) {
        MDC.put(FLAG, jstInfo);
    }

    String get();

    void set(String value);
}
