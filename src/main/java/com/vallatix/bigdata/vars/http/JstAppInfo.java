package com.vallatix.bigdata.vars.http;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * 服务之间传递的应用信息，保存在MDC中
 */
public interface JstAppInfo {

    final static String FLAG = "METRICS-APP";

    /**
     * A whitespace-only value counts as empty.
     */
    static boolean isEmpty(String str) {
        return null == str || Objects.equals("", str.trim());
    }

    /**
     * A blank value is skipped, so any existing MDC entry stays.
     */
    public static void transform(JstAppInfo jstInfo) {
        if (!isEmpty(jstInfo.get())) {
            MDC.put(FLAG, jstInfo.get());
        }
    }

    /**
     * Returns "" rather than null when absent. jstInfo may be null.
     */
    public static String extend(JstAppInfo jstInfo) {
        String curJstInfo = MDC.get(FLAG);
        if (!isEmpty(curJstInfo)) {
            if (null != jstInfo) {
                jstInfo.set(curJstInfo);
            }
            return curJstInfo;
        }
        return "";
    }

    static String excavate() {
        String jstInfo = MDC.get(FLAG);
        return isEmpty(jstInfo) ? "" : jstInfo;
    }

    static void destory() {
        MDC.remove(FLAG);
    }

    /**
     * Writes without the blank check that transform applies.
     */
    static void make(String jstInfo) {
        MDC.put(FLAG, jstInfo);
    }

    String get();

    void set(String value);
}
