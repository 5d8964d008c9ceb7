/*
 * When Feign's RequestInterceptor is present, registers an interceptor that copies the calling
 * thread's context onto every outgoing Feign request. It adds a trace id header taken from MDC,
 * the values JstInfo.extend and JstAppInfo.extend return, this service's name, the host name and
 * the current time in milliseconds.
 */
package com.vallatix.bigdata.vars.feign.advices;

import com.vallatix.bigdata.vars.http.JstAppInfo;
import com.vallatix.bigdata.vars.http.JstInfo;
import com.vallatix.bigdata.vars.http.TraceId;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import lombok.Builder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass(RequestInterceptor.class)
public class InterceptorsConfiguration {

    /**
     * Falls back to "anonymous" when HOSTNAME is unset; microName falls back to an empty string.
     */
    @Value(value = "${HOSTNAME:anonymous}")
    String hostName;
    @Value("${spring.application.name:}")
    String microName;

    @Bean
    RequestInterceptor traceIdRequestInterceptor() {
        return TraceIdRequestInterceptor
                .builder()
                .hostName(hostName)
                .microName(microName)
                .build();
    }

    @Builder
    public static class TraceIdRequestInterceptor implements RequestInterceptor {

        String hostName;

        String microName;


        private void addTraceId(RequestTemplate requestTemplate) {
            String curTraceId = TraceId.extend(null);
            // TraceId.extend returns "" when MDC holds no trace id, so the header is left out
            // rather than sent empty.
            if (StringUtils.hasText(curTraceId)) {
                requestTemplate.header(TraceId.FLAG, curTraceId);
            }
        }

        private void applySecurityInfo(RequestTemplate template) {
            // Unlike the trace id, these headers are set even when the value is "".
            template.header(JstInfo.FLAG, JstInfo.extend(null));
            template.header(JstAppInfo.FLAG, JstAppInfo.extend(null));
        }

        @Override
        public void apply(RequestTemplate template) {
            addTraceId(template);
            applySecurityInfo(template);
            template.header("FRS", this.microName);
            // Wall-clock time at the moment the request is intercepted.
            template.header("curMills", String.valueOf(System.currentTimeMillis()));
            template.header("FRH", this.hostName);
        }
    }

}
