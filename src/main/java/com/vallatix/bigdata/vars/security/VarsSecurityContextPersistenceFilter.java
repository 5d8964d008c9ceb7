/*
 * Resolves the caller's identity for HTTP requests, then hands them to Spring Security's
 * SecurityContextPersistenceFilter. Resolution is skipped for URIs ending in login or logout and
 * for URIs under a prefix in excludeUrlPrefixs. For other requests, doFilter tries a header token
 * (or a cookie token when the header is empty), then an app credential header, then an anonymous
 * mock user when the judger reports security as unsupported. A resolved user is set on
 * SecurityContextHolder and stored in the session before the chain continues; a request left with
 * no user is answered directly and the chain is not run.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;
import org.apache.catalina.core.ApplicationFilterChain;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class VarsSecurityContextPersistenceFilter extends SecurityContextPersistenceFilter {
    final VarsSecurityJudger securityJudger;
    final VarsSecurityPersistenceService securityPersistenceService;
    final AppUserDetailsLoader appUserDetailsLoader;
    /**
     * Starts empty and is not touched by the builder; callers fill it through
     * getExcludeUrlPrefixs, which hands out this same list.
     */
    final List<String> excludeUrlPrefixs = new ArrayList<>();

    /**
     * Looks up the user for the first cookie named KEY_COOKIES_AUTH. Returns null when the judger
     * disables cookies, no cookies were sent, or that first cookie is blank. A blank first match
     * is not skipped: auth="" then auth="abc" yields null.
     */
    private UserSecurityDetails loadUserDetailsFromCookies(HttpServletRequest request) {
        if (securityJudger.useCookie() && null != request.getCookies() && 0 < request.getCookies().length) {
            final List<Cookie> hitCookies = Arrays.stream(request.getCookies())
                    .filter(v -> VarsSecurityConsts.KEY_COOKIES_AUTH.equals(v.getName()))
                    .collect(Collectors.toList());
            if (!hitCookies.isEmpty()) {
                Cookie hitCookie = hitCookies.get(0);
                if (StringUtils.hasText(hitCookie.getValue())) {
                    return securityPersistenceService.loadUserDetails(hitCookie.getValue());
                }
            }
        }

        return null;
    }

    /**
     * True when the URI starts with any listed prefix; an empty list matches nothing. With
     * ["/public"], /public/docs is excluded but /api/public is not.
     */
    private boolean isExcludeUrlPrefixs(String reqUrl) {
        return !CollectionUtils.isEmpty(excludeUrlPrefixs) &&
                excludeUrlPrefixs.stream().anyMatch(reqUrl::startsWith);
    }


    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Identity resolution runs only for HTTP requests whose chain is not Tomcat's
        // ApplicationFilterChain; any other call goes straight to the parent filter.
        if (!(chain instanceof ApplicationFilterChain) && req instanceof HttpServletRequest) {
            final HttpServletRequest request = (HttpServletRequest) req;
            final HttpServletResponse response = (HttpServletResponse) res;

            // 仅在请求不是登录、注销接口或者排除的URL前缀的情况下尝试填充身份。
            final String reqUrl = request.getRequestURI();
            boolean enable = !reqUrl.endsWith("login") && !reqUrl.endsWith("logout");
            // Login and logout URIs and excluded prefixes reach the parent filter with no identity
            // set here.
            if (enable && !isExcludeUrlPrefixs(reqUrl)) {
                // 首先，进一步判断是否有用户信息， 优先从Header获取

                String headerAuth = request.getHeader(VarsSecurityConsts.KEY_HEADER_AUTH);
                // A non-empty header is used on its own: if its lookup returns null, the cookie is
                // not tried.
                UserSecurityDetails userSecurityDetails =
                        !StringUtils.isEmpty(headerAuth) ? securityPersistenceService.loadUserDetails(headerAuth) : loadUserDetailsFromCookies(request);


                // 然后很有可能是接口被服务调用而已
                String appInfo = request.getHeader(VarsSecurityConsts.KEY_HEADER_APP_AUTH);
                // The app header is tried only when the header and cookie gave no user, so a valid
                // user token outranks it.
                userSecurityDetails = null == userSecurityDetails && StringUtils.hasText(appInfo) ?
                        appUserDetailsLoader.loadAppUserDetail(appInfo, request, response) : userSecurityDetails;

                // 如果接口要求了远程调用者身份， 而且又没有取到
                if (StringUtils.hasText(appInfo) && null == userSecurityDetails) {
                    // Returns without writing a response and without calling super.doFilter, so
                    // the chain does not run.
                    return;
                }

                // 如果判断不支持安全，直接跳过
                userSecurityDetails = null == userSecurityDetails && !securityJudger.supportSecurity() ?
                        securityPersistenceService.mockAnonymousUser() : userSecurityDetails;

                // 确定匿名访问
                if (null == userSecurityDetails) {
                    // Reaching here means security is supported and no token, app credential or
                    // mock produced a user.
                    if (StringUtils.hasText(request.getHeader(TraceId.FLAG))) {
                        // The charset is set before getWriter, because the writer's encoding is
                        // fixed when the writer is obtained.
                        response.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");
                        response.setStatus(HttpStatus.NON_AUTHORITATIVE_INFORMATION.value());
                        response.getWriter().write(JsonUtils.toJsonString(Response.response(HttpStatus.NON_AUTHORITATIVE_INFORMATION)));
                    } else {
                        GatewayConsts.redirectTo(request, response, "/login");
                    }
                    // Returning skips super.doFilter, so an anonymous caller never reaches the
                    // rest of the chain.
                    return;
                }

                /*
                将最终确定的用户信息存到上下文中
                 */
                final UsernamePasswordAuthenticationToken authentication =
                        new UsernamePasswordAuthenticationToken(userSecurityDetails, null, userSecurityDetails.getAuthorities());
                // Attaches WebAuthenticationDetails (remote address and session id) built from
                // this request.
                authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                SecurityContextHolder.getContext().setAuthentication(authentication);
                // getSession(true) creates a session if needed, so every request authenticated
                // here leaves a session holding the current context.
                final HttpSession session = request.getSession(true);
                session.setAttribute(VarsSecurityConsts.KEY_SPRING_SECURITY_CONTEXT, SecurityContextHolder.getContext());
            }
        }

        // Reached by non-HTTP or container-chain calls, skipped URIs, and requests that resolved
        // to a user.
        super.doFilter(req, res, chain);
    }

    /**
     * Package-private; excludeUrlPrefixs is not a parameter and starts empty.
     */
    VarsSecurityContextPersistenceFilter(VarsSecurityJudger securityJudger, VarsSecurityPersistenceService securityPersistenceService, AppUserDetailsLoader appUserDetailsLoader) {
        this.securityJudger = securityJudger;
        this.securityPersistenceService = securityPersistenceService;
        this.appUserDetailsLoader = appUserDetailsLoader;
    }

    public static VarsSecurityContextPersistenceFilterBuilder builder() {
        return new VarsSecurityContextPersistenceFilterBuilder();
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes which URIs doFilter skips.
     */
    public List<String> getExcludeUrlPrefixs() {
        return excludeUrlPrefixs;
    }

    /**
     * A mutable builder; build() passes the fields as they are, including null for any never set.
     */
    public static class VarsSecurityContextPersistenceFilterBuilder {
        private VarsSecurityJudger securityJudger;
        private VarsSecurityPersistenceService securityPersistenceService;
        private AppUserDetailsLoader appUserDetailsLoader;

        VarsSecurityContextPersistenceFilterBuilder() {
        }

        public VarsSecurityContextPersistenceFilterBuilder securityJudger(VarsSecurityJudger securityJudger) {
            this.securityJudger = securityJudger;
            return this;
        }

        public VarsSecurityContextPersistenceFilterBuilder securityPersistenceService(VarsSecurityPersistenceService securityPersistenceService) {
            this.securityPersistenceService = securityPersistenceService;
            return this;
        }

        public VarsSecurityContextPersistenceFilterBuilder appUserDetailsLoader(AppUserDetailsLoader appUserDetailsLoader) {
            this.appUserDetailsLoader = appUserDetailsLoader;
            return this;
        }

        public VarsSecurityContextPersistenceFilter build() {
            return new VarsSecurityContextPersistenceFilter(this.securityJudger, this.securityPersistenceService, this.appUserDetailsLoader);
        }

        @Override
        public String toString() {
            return "VarsSecurityContextPersistenceFilter.VarsSecurityContextPersistenceFilterBuilder(securityJudger=" + this.securityJudger + ", securityPersistenceService=" + this.securityPersistenceService + ", appUserDetailsLoader=" + this.appUserDetailsLoader + ")";
        }
    }
}
