/*
 * Copies the first value of the application-info header from a WebFlux request into the MDC; a
 * missing or blank first value leaves the stored one unchanged.
 */
package com.vallatix.bigdata.vars.http.exts;

import com.vallatix.bigdata.vars.http.JstAppInfo;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 从 WebFlux 请求头取出应用信息放入MDC，空值不覆盖
 */
public interface JstAppInfoExtReactive {

    static void extendFromRequest(ServerHttpRequest request) {
        String appInfo = request.getHeaders().getFirst(JstAppInfo.FLAG);
        if (!JstAppInfo.isEmpty(appInfo)) {
            JstAppInfo.make(appInfo);
        }
    }
}
