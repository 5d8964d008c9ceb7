/*
 * Redirects within this application: with context path /app, path /login becomes /app/login.
 */
package com.vallatix.bigdata.vars.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GatewayConsts {

    /**
     * 重定向到本应用内的 path
     */
    static void redirectTo(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        response.sendRedirect(request.getContextPath() + path);
    }

}
