/*
 * Keeps app info passed between services in the SLF4J MDC under the key METRICS-APP. Static
 * helpers move the value between an implementing holder and MDC: transform writes a non-blank
 * holder value in, extend copies a non-blank MDC value out, excavate reads it, destory removes it
 * and make writes it without checks.
 */
package com.vallatix.bigdata.vars.http;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * 服务之间传递的应用信息，保存在MDC中
 */
public interface JstAppInfo {

    final static String FLAG = "METRICS-APP";

    /**
     * Blank means null or whitespace only, such as "  ".
     */
    static boolean isEmpty(String str) {
        return null == str || Objects.equals("", str.trim());
    }

    /**
     * jstAppInfo must not be null, since get is called on it; blank values leave MDC untouched.
     */
    public static void transform(JstAppInfo jstAppInfo) {
        if (!isEmpty(jstAppInfo.get())) {
            MDC.put(FLAG, jstAppInfo.get());
        }
    }

    /**
     * Returns "" rather than null when absent. jstAppInfo may be null.
     */
    public static String extend(JstAppInfo jstAppInfo) {
        String curJstAppInfo = MDC.get(FLAG);
        if (!isEmpty(curJstAppInfo)) {
            if (null != jstAppInfo) {
                jstAppInfo.set(curJstAppInfo);
            }
            return curJstAppInfo;
        }
        return "";
    }

    static String excavate() {
        String jstAppInfo = MDC.get(FLAG);
        return isEmpty(jstAppInfo) ? "" : jstAppInfo;
    }

    static void destory() {
        MDC.remove(FLAG);
    }

    static void make(String jstAppInfo) {
        MDC.put(FLAG, jstAppInfo);
    }

    String get();

    void set(String value);
}
