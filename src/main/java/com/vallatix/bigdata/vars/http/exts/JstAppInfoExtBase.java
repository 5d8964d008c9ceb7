/*
 * Copies a non-blank application-info header from a servlet request into the MDC; a missing or
 * blank header leaves any stored value in place.
 */
package com.vallatix.bigdata.vars.http.exts;

import com.vallatix.bigdata.vars.http.JstAppInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * 从 Servlet 请求头取出应用信息放入MDC，空值不覆盖
 */
public interface JstAppInfoExtBase {

    static void extendFromRequest(HttpServletRequest request) {
        String appInfo = request.getHeader(JstAppInfo.FLAG);
        if (!JstAppInfo.isEmpty(appInfo)) {
            JstAppInfo.make(appInfo);
        }
    }
}
