/*
 * Like the servlet variant, but a generated id gets prefix in front: with prefix RT it is RT
 * followed by 32 hex characters. A header value is used as it stands.
 */
package com.vallatix.bigdata.vars.http.exts;

import com.vallatix.bigdata.vars.http.TraceId;

import java.util.UUID;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 从 WebFlux 请求头取出 traceId 放入MDC，没有时生成一个以 prefix 开头的随机值
 */
public interface TraceIdExtReactive {

    static void extendOrMakeRandom(ServerHttpRequest request, String prefix) {
        String traceId = request.getHeaders().getFirst(TraceId.FLAG);
        TraceId.make(TraceId.isEmpty(traceId) ? prefix + UUID.randomUUID().toString().replace("-", "") : traceId);
    }
}
