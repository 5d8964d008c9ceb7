/*
 * Registers two security-context persistence filters, each built from the same judger, persistence
 * service and app user-details loader. They are active only when the servlet Filter class and
 * Spring Security's SecurityContextPersistenceFilter are on the classpath. Each filter can be
 * replaced on its own by defining a bean of its type. Both require a persistence service bean, so
 * if the Redis-based wiring created none, context startup fails at these methods.
 */
package com.vallatix.bigdata.vars.security.configurations;

import com.vallatix.bigdata.vars.security.DefaultVarsSecurityContextPersistenceFilter;
import com.vallatix.bigdata.vars.security.VarsSecurityContextPersistenceFilter;
import com.vallatix.bigdata.vars.security.service.AppUserDetailsLoader;
import com.vallatix.bigdata.vars.security.service.VarsSecurityJudger;
import com.vallatix.bigdata.vars.security.service.VarsSecurityPersistenceService;

import javax.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;

/**
 * Servlet 身份与权限配置
 *
 */
@ConditionalOnClass({Filter.class, SecurityContextPersistenceFilter.class})
@Configuration
public class ServletSercurityConfiguration {


    // The bean name is securityContextRepository, taken from the method name, even though a filter
    // is returned.
    @Bean
    @ConditionalOnClass({Filter.class, SecurityContextPersistenceFilter.class})
    @ConditionalOnMissingBean(VarsSecurityContextPersistenceFilter.class)
    VarsSecurityContextPersistenceFilter securityContextRepository(
            VarsSecurityJudger varsSecurityJudger,
            VarsSecurityPersistenceService varsSecurityPersistenceService,
            AppUserDetailsLoader appUserDetailsLoader) {

        return VarsSecurityContextPersistenceFilter.builder()
                .securityJudger(varsSecurityJudger)
                .securityPersistenceService(varsSecurityPersistenceService)
                .appUserDetailsLoader(appUserDetailsLoader)
                .build();

    }

    // Registered as defaultSecurityContextRepository, and built the same way as the filter above.
    @Bean
    @ConditionalOnClass({Filter.class, SecurityContextPersistenceFilter.class})
    @ConditionalOnMissingBean(DefaultVarsSecurityContextPersistenceFilter.class)
    DefaultVarsSecurityContextPersistenceFilter defaultSecurityContextRepository(
            VarsSecurityJudger varsSecurityJudger,
            VarsSecurityPersistenceService varsSecurityPersistenceService,
            AppUserDetailsLoader appUserDetailsLoader) {

        return DefaultVarsSecurityContextPersistenceFilter.builder()
                .securityJudger(varsSecurityJudger)
                .securityPersistenceService(varsSecurityPersistenceService)
                .appUserDetailsLoader(appUserDetailsLoader)
                .build();

    }

}
