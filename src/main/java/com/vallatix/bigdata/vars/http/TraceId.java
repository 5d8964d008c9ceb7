/*
 * Keeps the trace id in the SLF4J MDC under the key traceId. Implementations hold a copy:
 * transform pushes a non-blank holder value into MDC, extend pulls a non-blank MDC value into the
 * holder, excavate reads it, destory removes it and make stores it.
 */
package com.vallatix.bigdata.vars.http;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * 链路追踪ID，保存在MDC中
 */
public interface TraceId {
    final static String FLAG = "traceId";

    static boolean isEmpty(String str) {
        return null == str || Objects.equals("", str.trim());
    }

    /**
     * traceId must not be null; a blank id is ignored and any existing MDC value stays.
     */
    public static void transform(TraceId traceId) {
        if (!isEmpty(traceId.getTraceId())) {
            MDC.put(FLAG, traceId.getTraceId());
        }
    }

    /**
     * 从MDC中取出{@link TraceId#FLAG}
     *
     * @param traceId 接收取出值的对象，可为null
     * @return 当前的traceId，没有时为空串
     */
    public static String extend(TraceId traceId) {
        String curTraceId = MDC.get(FLAG);
        if (!isEmpty(curTraceId)) {
            if (null != traceId) {
                traceId.setTraceId(curTraceId);
            }
            return curTraceId;
        }
        return "";
    }

    static String excavate() {
        String curTraceId = MDC.get(FLAG);
        return isEmpty(curTraceId) ? "" : curTraceId;
    }

    static void destory() {
        MDC.remove(FLAG);
    }

    /**
     * Unlike transform, writes the value without a blank check.
     */
    static void make(String traceId) {
        MDC.put(FLAG, traceId);
    }

    String getTraceId();

    void setTraceId(String value);
}
