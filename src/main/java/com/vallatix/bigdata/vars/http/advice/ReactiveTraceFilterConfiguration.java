/*
 * For reactive applications without the servlet HttpFilter class, registers a WebFilter that runs
 * before routing. It fills MDC from the request through the trace id, info and app-info helpers,
 * using the configured prefix for the trace id, and sets costTime to 0. The chain's Mono is
 * wrapped twice: doFinally logs the elapsed time when the chain ends, and an outer Publisher
 * clears the context on the subscribing thread. The second wrap clears the trace id, both info
 * values, HyperAttributes and the rest of MDC.
 */
package com.vallatix.bigdata.vars.http.advice;

import com.vallatix.bigdata.vars.http.JstAppInfo;
import com.vallatix.bigdata.vars.http.JstInfo;
import com.vallatix.bigdata.vars.http.TraceId;
import com.vallatix.bigdata.vars.http.exts.JstAppInfoExtReactive;
import com.vallatix.bigdata.vars.http.exts.JstInfoExtReactive;
import com.vallatix.bigdata.vars.http.exts.TraceIdExtReactive;
import com.vallatix.bigdata.vars.util.HyperAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 在请求(Controller)路由之前，用一个WebFilter，解析关键的公共信息，并保存
 */
@Configuration
@ConditionalOnMissingClass({"javax.servlet.http.HttpFilter"})
@ConditionalOnClass(WebFilter.class)
public class ReactiveTraceFilterConfiguration {

    // Defaults to "RT"; the filter instance reads the same property into its own field.
    @Value("${vars.trace.prefix:RT}")
    String applicationPrefix;

    @Bean
    @ConditionalOnMissingClass({"javax.servlet.http.HttpFilter"})
    @ConditionalOnClass(WebFilter.class)
    public WebFilter traceIdFilter() {
        return new TraceIdFilter();
    }

    public static class TraceIdFilter implements WebFilter, Ordered {

        private static final Logger log = LoggerFactory.getLogger(TraceIdFilter.class);
        @Value("${vars.trace.prefix:RT}")
        String applicationPrefix;

        @Override
        public int getOrder() {
            // Highest precedence, so MDC is filled before any other ordered WebFilter sees the
            // request.
            return Ordered.HIGHEST_PRECEDENCE;
        }

        @Override
        public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
            ServerHttpRequest request = exchange.getRequest();
            // Taken when filter is called, so the logged time also includes any delay before the
            // Mono is subscribed.
            long startMills = System.currentTimeMillis();
            TraceIdExtReactive.extendOrMakeRandom(request, applicationPrefix);
            JstInfoExtReactive.extendFromRequest(request);
            JstAppInfoExtReactive.extendFromRequest(request);
            MDC.put("costTime", String.valueOf(0));
            // MDC is thread-local, and doFinally runs on whichever thread ends the chain, which
            // may differ from the one that filled MDC here. So MDC is cleared on this thread once
            // its part of the chain has run.
            Mono<Void> handled = chain.filter(exchange).doFinally(signal -> {
                // doFinally fires on completion, error or cancel; for example, a start at 1000 ms
                // and an end at 1250 ms logs 250.
                long costTime = System.currentTimeMillis() - startMills;
                log.debug("TraceIdFilter handler complete ! costTime:{}`method:{}`path:{}`", costTime, request.getMethod(), request.getPath().value());
            });
            // The clearing runs on each subscription as soon as handled.subscribe returns. With
            // asynchronous work this can happen before the chain has finished.
            return Mono.from(subscriber -> {
                try {
                    handled.subscribe(subscriber);
                } finally {
                    // The named keys are removed first; MDC.clear then drops every other entry,
                    // including costTime.
                    TraceId.destory();
                    JstInfo.destory();
                    JstAppInfo.destory();
                    HyperAttributes.clear();
                    MDC.clear();
                }
            });
        }
    }

}
