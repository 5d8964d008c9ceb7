/*
 * Copies the first user-token header value from a WebFlux request into the MDC; a missing or blank
 * value keeps the stored token.
 */
package com.vallatix.bigdata.vars.http.exts;

import com.vallatix.bigdata.vars.http.JstInfo;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 从 WebFlux 请求头取出用户令牌放入MDC，空值不覆盖
 */
public interface JstInfoExtReactive {

    static void extendFromRequest(ServerHttpRequest request) {
        String jstInfo = request.getHeaders().getFirst(JstInfo.FLAG);
        if (!JstInfo.isEmpty(jstInfo)) {
            JstInfo.make(jstInfo);
        }
    }
}
