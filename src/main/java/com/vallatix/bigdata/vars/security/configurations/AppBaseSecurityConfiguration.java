/*
 * Supplies a fallback for each app-request hook, each registered only when the context has no bean
 * of that type, so the servlet user-details loader can always be wired.
 */
package com.vallatix.bigdata.vars.security.configurations;

import com.vallatix.bigdata.vars.security.service.AppRequestDuplicateChecker;
import com.vallatix.bigdata.vars.security.service.AppRequestFiller;
import com.vallatix.bigdata.vars.security.service.AppTokenProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 〈用户身份数据解析配置〉
 *
 */
@Configuration
public class AppBaseSecurityConfiguration {
    @Bean
    @ConditionalOnMissingBean(AppRequestDuplicateChecker.class)
    AppRequestDuplicateChecker appRequestDuplicateChecker() {
        // Never reports a replay, whatever the request object or trace id.
        return (requestVO, headerTraceId) -> false;
    }

    @Bean
    @ConditionalOnMissingBean(AppTokenProvider.class)
    AppTokenProvider appTokenProvider() {
        // Returns an empty token for every id, which the servlet loader treats as a missing token
        // and answers with 401.
        return id -> "";
    }

    @Bean
    @ConditionalOnMissingBean(AppRequestFiller.class)
    AppRequestFiller appRequestFiller() {
        // Leaves the request object unchanged.
        return r->{};
    }

}
