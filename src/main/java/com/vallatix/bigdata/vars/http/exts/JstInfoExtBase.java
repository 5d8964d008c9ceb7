/*
 * Copies a non-blank user-token header from a servlet request into the MDC; a missing or blank
 * header keeps the stored token.
 */
package com.vallatix.bigdata.vars.http.exts;

import com.vallatix.bigdata.vars.http.JstInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * 从 Servlet 请求头取出用户令牌放入MDC，空值不覆盖
 */
public interface JstInfoExtBase {

    static void extendFromRequest(HttpServletRequest request) {
        String jstInfo = request.getHeader(JstInfo.FLAG);
        if (!JstInfo.isEmpty(jstInfo)) {
            JstInfo.make(jstInfo);
        }
    }
}
