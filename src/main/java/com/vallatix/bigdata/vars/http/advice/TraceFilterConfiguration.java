/*
 * For servlet applications, registers a filter on every URL that fills MDC around each request. It
 * uses the trace id, info and app-info helpers and starts costTime at 0. After the rest of the
 * chain returns, costTime is overwritten with the elapsed milliseconds and logged at debug level.
 * Any exception is logged with the request URI and rethrown. The finally block removes the trace
 * values, HyperAttributes and all other MDC entries, so the container thread starts the next
 * request empty.
 */
package com.vallatix.bigdata.vars.http.advice;

import com.vallatix.bigdata.vars.http.JstAppInfo;
import com.vallatix.bigdata.vars.http.JstInfo;
import com.vallatix.bigdata.vars.http.TraceId;
import com.vallatix.bigdata.vars.http.exts.JstAppInfoExtBase;
import com.vallatix.bigdata.vars.http.exts.JstInfoExtBase;
import com.vallatix.bigdata.vars.http.exts.TraceIdExtBase;
import com.vallatix.bigdata.vars.util.HyperAttributes;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 在请求(Controller)路由之前，用一个Filter，解析关键的公共信息，并保存
 */
@Configuration
@ConditionalOnClass({FilterRegistrationBean.class, HttpFilter.class})
public class TraceFilterConfiguration {

    @Bean
    @ConditionalOnClass({FilterRegistrationBean.class, HttpFilter.class})
    public FilterRegistrationBean registFilter() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new TraceIdFilter());
        registration.addUrlPatterns("/*");
        registration.setName("traceFilter");
        // Among registered filters, a lower order runs earlier, so order 1 fills MDC before most
        // others run.
        registration.setOrder(1);
        return registration;
    }

    public static class TraceIdFilter extends HttpFilter {

        private static final Logger log = LoggerFactory.getLogger(TraceIdFilter.class);

        @Override
        protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
            try {
                long startMills = System.currentTimeMillis();
                TraceIdExtBase.extendOrMakeRandom(request);
                JstInfoExtBase.extendFromRequest(request);
                JstAppInfoExtBase.extendFromRequest(request);
                MDC.put("costTime", String.valueOf(0));
                // HttpFilter's doFilter passes straight on to chain.doFilter.
                super.doFilter(request, response, chain);
                // Reached only on a normal return; if the chain throws, costTime stays 0.
                long costTime = System.currentTimeMillis() - startMills;
                MDC.put("costTime", String.valueOf(costTime));
                log.debug("TraceIdFilter handler complete ! costTime:{}`method:{}`path:{}`", costTime, request.getMethod(), request.getRequestURI());
            } catch (Exception e) {
                log.error(String.format("TraceIdFilter error! path:【%s】`", request.getRequestURI()), e);
                throw e;
            } finally {
                TraceId.destory();
                JstInfo.destory();
                JstAppInfo.destory();
                HyperAttributes.clear();
                MDC.clear();
            }
        }

        @Override
        public void destroy() {
        }
    }

}
