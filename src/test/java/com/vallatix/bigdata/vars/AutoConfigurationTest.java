/*
 * Starts a servlet web context with only auto-configuration. It checks that the library supplies
 * both security filters, the util service, one Feign interceptor and one error decoder, and the
 * servlet trace filter registration, while the reactive trace filter stays absent.
 */
package com.vallatix.bigdata.vars;

import static org.assertj.core.api.Assertions.assertThat;

import com.vallatix.bigdata.vars.http.advice.ReactiveTraceFilterConfiguration;
import com.vallatix.bigdata.vars.http.advice.TraceFilterConfiguration;
import com.vallatix.bigdata.vars.security.DefaultVarsSecurityContextPersistenceFilter;
import com.vallatix.bigdata.vars.security.VarsSecurityContextPersistenceFilter;
import com.vallatix.bigdata.vars.security.service.VarsSecurityUtilService;

import feign.RequestInterceptor;
import feign.codec.ErrorDecoder;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Configuration;

public class AutoConfigurationTest {

    /**
     * An empty configuration that enables auto-configuration; other tests reuse it as a bare
     * service.
     */
    @Configuration
    @EnableAutoConfiguration
    public static class Service {
    }

    @Test
    void servletServiceGetsTheLibraryBeansFromTheJar() {
        new WebApplicationContextRunner().withUserConfiguration(Service.class).run(context -> {
            assertThat(context).hasNotFailed()
                    .hasSingleBean(VarsSecurityContextPersistenceFilter.class)
                    .hasSingleBean(DefaultVarsSecurityContextPersistenceFilter.class)
                    .hasSingleBean(VarsSecurityUtilService.class)
                    .hasSingleBean(RequestInterceptor.class)
                    .hasSingleBean(ErrorDecoder.class)
                    .doesNotHaveBean(ReactiveTraceFilterConfiguration.TraceIdFilter.class);
            // The servlet trace filter is registered through a FilterRegistrationBean named
            // registFilter, not as a plain bean, so it is looked up by that name.
            assertThat(context.getBean("registFilter", FilterRegistrationBean.class).getFilter())
                    .isInstanceOf(TraceFilterConfiguration.TraceIdFilter.class);
        });
    }
}
