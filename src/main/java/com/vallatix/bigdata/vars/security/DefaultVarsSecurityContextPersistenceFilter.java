/*
 * Resolves the caller's identity for each HTTP request, then hands the request to Spring
 * Security's SecurityContextPersistenceFilter. doFilter tries three sources in order: an auth
 * token from a header or cookie, then an app credential header, then an anonymous mock user when
 * the judger reports security as unsupported. The first non-null user is wrapped in an
 * authentication token, set on SecurityContextHolder and copied into the HTTP session. If a token
 * or app credential resolves to no user, doForbidden ends the request and the chain does not run.
 * A request with no credentials while security is supported continues without authentication.
 */
package com.vallatix.bigdata.vars.security;

import com.vallatix.bigdata.vars.http.TraceId;
import com.vallatix.bigdata.vars.http.model.Response;
import com.vallatix.bigdata.vars.security.consts.VarsSecurityConsts;
import com.vallatix.bigdata.vars.security.service.AppUserDetailsLoader;
import com.vallatix.bigdata.vars.security.service.VarsSecurityJudger;
import com.vallatix.bigdata.vars.security.service.VarsSecurityPersistenceService;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;
import com.vallatix.bigdata.vars.util.GatewayConsts;
import com.vallatix.bigdata.vars.util.JsonUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.catalina.core.ApplicationFilterChain;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.util.StringUtils;

@Slf4j
public class DefaultVarsSecurityContextPersistenceFilter extends SecurityContextPersistenceFilter {
    /**
     * All three collaborators must be set before doFilter handles a request, because they are
     * called directly. The builder passes null for any collaborator it was not given.
     */
    final VarsSecurityJudger securityJudger;
    final VarsSecurityPersistenceService securityPersistenceService;
    final AppUserDetailsLoader appUserDetailsLoader;


    /**
     * Returns the value of the first cookie named key whose value has text. Returns null when the
     * judger disables cookies, no cookies were sent, or none match. Blank values are dropped
     * before the first is taken, so cookies auth="" then auth="abc" yield "abc".
     */
    String fetchFromCookie(HttpServletRequest request, String key) {
        if (securityJudger.useCookie() && null != request.getCookies() && 0 < request.getCookies().length) {
            final List<Cookie> hitCookies = Arrays.stream(request.getCookies())
                    .filter(v -> Objects.equals(key, v.getName()))
                    .filter(v -> StringUtils.hasText(v.getValue()))
                    .collect(Collectors.toList());
            if (!hitCookies.isEmpty()) {
                return hitCookies.get(0).getValue();
            }
        }

        return null;
    }

    @SneakyThrows
    void doForbidden(HttpServletRequest request, HttpServletResponse response) {
        if (StringUtils.hasText(request.getHeader(TraceId.FLAG))) {
            response.setHeader("Content-Type", "application/json");
            response.setStatus(HttpStatus.NON_AUTHORITATIVE_INFORMATION.value());
            response.getWriter().write(JsonUtils.toJsonString(Response.response(HttpStatus.NON_AUTHORITATIVE_INFORMATION)));
        } else {
            GatewayConsts.redirectTo(request, response, "/login");
        }
    }


    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Identity resolution runs only for HTTP requests whose chain is not Tomcat's
        // ApplicationFilterChain; any other call goes straight to the parent filter.
        if (!(chain instanceof ApplicationFilterChain) && req instanceof HttpServletRequest) {
            final HttpServletRequest request = (HttpServletRequest) req;
            final HttpServletResponse response = (HttpServletResponse) res;
            UserSecurityDetails userSecurityDetails = null;

            /*
            1. 仅在请求不是登录、注销接口的情况下尝试填充身份。
            2. 优先从Header获取
             */


            final String reqUrl = request.getRequestURI();
            // The suffix test is on the raw URI, so /login, /api/logout and also /relogin all skip
            // identity resolution.
            boolean enable = !reqUrl.endsWith("login") && !reqUrl.endsWith("logout");
            if (enable) {
                String headerAuth = request.getHeader(VarsSecurityConsts.KEY_HEADER_AUTH);
                String cookieAuth = fetchFromCookie(request, VarsSecurityConsts.KEY_COOKIES_AUTH);
                if (StringUtils.hasText(headerAuth) || StringUtils.hasText(cookieAuth)) {
                    // A non-empty header wins over the cookie; the cookie is used only when the
                    // header is empty or absent. If the chosen token's lookup returns null, the
                    // request is rejected here rather than falling through to the app or anonymous
                    // steps.
                    userSecurityDetails = !StringUtils.isEmpty(headerAuth) ?
                            securityPersistenceService.loadUserDetails(headerAuth) : securityPersistenceService.loadUserDetails(cookieAuth);


                    if (null == userSecurityDetails) {
                        // 给出一个反馈，前提是他发来的 headerAuth 不是空，不是空证明用户登录身份有问题
                        doForbidden(request, response);
                        // Returning skips super.doFilter, so the chain never runs; doForbidden has
                        // already written the response.
                        return;
                    }
                }


                String headerAppInfo = request.getHeader(VarsSecurityConsts.KEY_HEADER_APP_AUTH);
                // The app credential is consulted only when no user came from a token, so a valid
                // user token takes precedence over an app header sent alongside it.
                userSecurityDetails = null == userSecurityDetails && StringUtils.hasText(headerAppInfo) ?
                        appUserDetailsLoader.loadAppUserDetail(headerAppInfo, request, response) : userSecurityDetails;

                // 如果接口要求了远程调用者身份， 而且又没有取到
                if (StringUtils.hasText(headerAppInfo) && null == userSecurityDetails) {
                    // 给出一个反馈
                    doForbidden(request, response);
                    return;
                }


                // The mock user fills the gap only when security is unsupported. If security is
                // supported and no credential was sent, userSecurityDetails stays null and nothing
                // is put in the context.
                userSecurityDetails = null == userSecurityDetails && !securityJudger.supportSecurity() ?
                        securityPersistenceService.mockAnonymousUser() : userSecurityDetails;
                if (null != userSecurityDetails) {
                    /*
                    将最终确定的用户信息存到上下文中
                     */
                    final UsernamePasswordAuthenticationToken authentication =
                            new UsernamePasswordAuthenticationToken(userSecurityDetails, null, userSecurityDetails.getAuthorities());
                    // Attaches WebAuthenticationDetails (remote address and session id) built from
                    // this request to the token.
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authentication);

                    // getSession(true) creates a session if none exists, so each request that gets
                    // a user here, mock users included, leaves a session holding the current
                    // context.
                    final HttpSession session = request.getSession(true);
                    session.setAttribute(VarsSecurityConsts.KEY_SPRING_SECURITY_CONTEXT, SecurityContextHolder.getContext());
                }

            }
        }

        // Reached by every request not rejected above, whether or not an identity was set.
        super.doFilter(req, res, chain);
    }

    /**
     * Package-private; code outside this package creates instances through builder().
     */
    DefaultVarsSecurityContextPersistenceFilter(VarsSecurityJudger securityJudger, VarsSecurityPersistenceService securityPersistenceService, AppUserDetailsLoader appUserDetailsLoader) {
        this.securityJudger = securityJudger;
        this.securityPersistenceService = securityPersistenceService;
        this.appUserDetailsLoader = appUserDetailsLoader;
    }

    public static DefaultVarsSecurityContextPersistenceFilterBuilder builder() {
        return new DefaultVarsSecurityContextPersistenceFilterBuilder();
    }


    /**
     * A mutable builder in which each setter returns this for chaining; build() passes the fields
     * as they are, including null for any never set.
     */
    public static class DefaultVarsSecurityContextPersistenceFilterBuilder {
        private VarsSecurityJudger securityJudger;
        private VarsSecurityPersistenceService securityPersistenceService;
        private AppUserDetailsLoader appUserDetailsLoader;

        DefaultVarsSecurityContextPersistenceFilterBuilder() {
        }

        public DefaultVarsSecurityContextPersistenceFilterBuilder securityJudger(VarsSecurityJudger securityJudger) {
            this.securityJudger = securityJudger;
            return this;
        }

        public DefaultVarsSecurityContextPersistenceFilterBuilder securityPersistenceService(VarsSecurityPersistenceService securityPersistenceService) {
            this.securityPersistenceService = securityPersistenceService;
            return this;
        }

        public DefaultVarsSecurityContextPersistenceFilterBuilder appUserDetailsLoader(AppUserDetailsLoader appUserDetailsLoader) {
            this.appUserDetailsLoader = appUserDetailsLoader;
            return this;
        }

        public DefaultVarsSecurityContextPersistenceFilter build() {
            return new DefaultVarsSecurityContextPersistenceFilter(this.securityJudger, this.securityPersistenceService, this.appUserDetailsLoader);
        }

        @Override
        public String toString() {
            return "DefaultVarsSecurityContextPersistenceFilter.DefaultVarsSecurityContextPersistenceFilterBuilder(securityJudger=" + this.securityJudger + ", securityPersistenceService=" + this.securityPersistenceService + ", appUserDetailsLoader=" + this.appUserDetailsLoader + ")";
        }
    }
}
