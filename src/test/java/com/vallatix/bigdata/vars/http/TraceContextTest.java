/*
 * Checks how trace context travels with a request. The servlet filter fills the MDC from headers,
 * then clears it and HyperAttributes. The reactive filter is wired only when servlet classes are
 * absent, and it prefixes generated ids. The pool executor hands the caller's MDC and attributes
 * to its task and keeps nothing afterwards. The Feign interceptor turns the caller's MDC into
 * outgoing headers. The AfterEach clear stops one test's thread context from leaking into the
 * next.
 */
package com.vallatix.bigdata.vars.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.vallatix.bigdata.vars.AutoConfigurationTest;
import com.vallatix.bigdata.vars.concurrents.TraceableThreadPoolTaskExecutor;
import com.vallatix.bigdata.vars.feign.advices.InterceptorsConfiguration;
import com.vallatix.bigdata.vars.http.advice.ReactiveTraceFilterConfiguration;
import com.vallatix.bigdata.vars.http.advice.TraceFilterConfiguration;
import com.vallatix.bigdata.vars.util.HyperAttributes;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.server.WebFilter;

import reactor.core.publisher.Mono;

class TraceContextTest {

    /**
     * Records the MDC as the handler saw it, because the filters clear the MDC before control
     * returns to the test.
     */
    final Map<String, String> seen = new HashMap<>();

    @AfterEach
    void clear() {
        MDC.clear();
        HyperAttributes.clear();
    }

    /**
     * Treats null as empty, because a thread with no map can give null from getCopyOfContextMap,
     * as HyperAttributes does.
     */
    static boolean empty(Map<String, ?> map) {
        return null == map || map.isEmpty();
    }

    @Test
    void servletFilterFillsMdcForTheRequestAndClearsItAfter() throws Exception {
        var filter = new TraceFilterConfiguration().registFilter().getFilter();
        var request = new MockHttpServletRequest();
        request.addHeader("traceId", "T1");
        request.addHeader("METRICS-Auth", "tok");
        request.addHeader("METRICS-APP", "app");
        // The chain lambda runs inside the filter and so sees the request's MDC. The attribute put
        // there shows whether the filter also clears HyperAttributes.
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            seen.putAll(MDC.getCopyOfContextMap());
            HyperAttributes.put("k", "v", String.class);
        });
        assertThat(seen).containsEntry("traceId", "T1").containsEntry("METRICS-Auth", "tok").containsEntry("METRICS-APP", "app");
        assertThat(empty(MDC.getCopyOfContextMap()) && empty(HyperAttributes.getCopyOfContextMap())).isTrue();

        // With blank headers a fresh trace id is generated, and the token is not written. seen
        // still holds tok from the first request because putAll only adds, so a blank token
        // written to the MDC would have replaced it.
        var blank = new MockHttpServletRequest();
        blank.addHeader("traceId", " ");
        blank.addHeader("METRICS-Auth", " ");
        filter.doFilter(blank, new MockHttpServletResponse(), (req, res) -> seen.putAll(MDC.getCopyOfContextMap()));
        assertThat(seen.get("traceId")).isNotBlank().isNotEqualTo("T1");
        assertThat(seen).containsEntry("METRICS-Auth", "tok");
    }

    @Test
    void reactiveFilterOnlyWithoutServletAndPrefixesNewTraceIds() {
        // FilteredClassLoader hides javax.servlet, so the context starts as reactive only.
        new ReactiveWebApplicationContextRunner()
                .withClassLoader(new FilteredClassLoader("javax.servlet"))
                .withUserConfiguration(AutoConfigurationTest.Service.class)
                .run(context -> {
                    WebFilter filter = context.getBean(ReactiveTraceFilterConfiguration.TraceIdFilter.class);
                    var exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/").header("METRICS-APP", "app"));
                    filter.filter(exchange, e -> Mono.fromRunnable(() -> seen.putAll(MDC.getCopyOfContextMap()))).block();
                    // No traceId header was sent, so the id is generated: RT followed by random
                    // characters.
                    assertThat(seen.get("traceId")).startsWith("RT").hasSizeGreaterThan(2);
                    assertThat(seen).containsEntry("METRICS-APP", "app").doesNotContainKey("METRICS-Auth");
                    assertThat(empty(MDC.getCopyOfContextMap())).isTrue();
                    // A handler that ends on another thread: this thread's MDC is still cleared.
                    filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/").header("METRICS-Auth", "tok")),
                            e -> Mono.delay(Duration.ofMillis(20)).then()).block();
                    assertThat(empty(MDC.getCopyOfContextMap())).isTrue();
                });
    }

    @Test
    void poolTaskSeesCallerContextAndLeavesNone() throws Exception {
        ThreadPoolTaskExecutor pool = TraceableThreadPoolTaskExecutor.buildThreadPoolTaskExecutor(1, 1, 10, 1, "trace-", new ThreadPoolExecutor.AbortPolicy());
        MDC.put("traceId", "T1");
        HyperAttributes.put("k", 42, Integer.class);
        // The task runs on a pool thread yet reads T1 and 42, so submitting copies the caller's
        // MDC and attributes; T1 joined with 42 gives T142.
        assertThat(pool.submit(() -> MDC.get("traceId") + HyperAttributes.getCopyOfContextMap().get("k")).get()).isEqualTo("T142");
        // After the caller's context is emptied, a second task must see nothing, so the pool
        // neither keeps the first task's copy nor fills in stale values.
        clear();
        assertThat(pool.submit(() -> empty(MDC.getCopyOfContextMap()) && empty(HyperAttributes.getCopyOfContextMap())).get()).isTrue();
        pool.shutdown();
    }

    @Test
    void feignInterceptorCarriesTheCallersContext() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(InterceptorsConfiguration.class))
                .withPropertyValues("HOSTNAME=host1", "spring.application.name=svc")
                .run(context -> {
                    RequestInterceptor interceptor = context.getBean(RequestInterceptor.class);
                    MDC.put("traceId", "T1");
                    MDC.put("METRICS-Auth", "tok");
                    MDC.put("METRICS-APP", "app");
                    RequestTemplate template = new RequestTemplate();
                    interceptor.apply(template);
                    // Each MDC entry becomes a header of the same name; only the presence of
                    // curMills is checked.
                    assertThat(template.headers()).containsKeys("curMills")
                            .containsEntry("traceId", java.util.List.of("T1"))
                            .containsEntry("METRICS-Auth", java.util.List.of("tok"))
                            .containsEntry("METRICS-APP", java.util.List.of("app"))
                            .containsEntry("FRS", java.util.List.of("svc"))
                            .containsEntry("FRH", java.util.List.of("host1"));
                    MDC.clear();
                    RequestTemplate bare = new RequestTemplate();
                    interceptor.apply(bare);
                    // With an empty MDC no traceId header is added, while the service-name header
                    // still is.
                    assertThat(bare.headers()).doesNotContainKey("traceId").containsKey("FRS");
                });
    }
}
