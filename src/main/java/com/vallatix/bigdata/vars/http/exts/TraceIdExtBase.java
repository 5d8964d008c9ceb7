/*
 * Always sets the MDC trace id, taking the servlet header when it is non-blank and otherwise a
 * random UUID with its dashes removed, which leaves 32 hex characters.
 */
package com.vallatix.bigdata.vars.http.exts;

import com.vallatix.bigdata.vars.http.TraceId;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * 从 Servlet 请求头取出 traceId 放入MDC，没有时生成一个随机的
 */
public interface TraceIdExtBase {

    static void extendOrMakeRandom(HttpServletRequest request) {
        String traceId = request.getHeader(TraceId.FLAG);
        TraceId.make(TraceId.isEmpty(traceId) ? UUID.randomUUID().toString().replace("-", "") : traceId);
    }
}
