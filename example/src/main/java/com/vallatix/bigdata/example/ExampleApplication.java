/*
 * A minimal Spring Boot service that puts the library's identity filter into its security chain,
 * reads app tokens from configuration and exposes one endpoint that echoes the caller's trace id
 * and resolved user. Authorization permits every request, so any refusal comes from the filter,
 * not from access rules.
 */
package com.vallatix.bigdata.example;

import com.vallatix.bigdata.vars.http.TraceId;
import com.vallatix.bigdata.vars.security.VarsSecurityContextPersistenceFilter;
import com.vallatix.bigdata.vars.security.service.AppTokenProvider;
import com.vallatix.bigdata.vars.security.service.VarsSecurityUtilService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 使用 vars-security 的最小服务
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    /**
     * Set through the constructor; whoami uses it to read the identity the filter set for the
     * current request.
     */
    final VarsSecurityUtilService securityUtilService;

    public ExampleApplication(VarsSecurityUtilService securityUtilService) {
        this.securityUtilService = securityUtilService;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 用库的过滤器替换 SecurityContextPersistenceFilter 的位置，身份由它决定，接口本身全部放行
     */
    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http, VarsSecurityContextPersistenceFilter filter) throws Exception {
        // CSRF is off, and the library filter takes the slot of SecurityContextPersistenceFilter,
        // so it alone fills the security context before authorization runs.
        return http.csrf().disable()
                .addFilterAt(filter, SecurityContextPersistenceFilter.class)
                .authorizeRequests().anyRequest().permitAll()
                .and().build();
    }

    /**
     * 应用的 token 由服务自己保管，这里读配置 example.app-tokens.{id}
     */
    @Bean
    AppTokenProvider appTokenProvider(Environment environment) {
        // An id with no matching property yields null, as Environment.getProperty does for a
        // missing key; id 3 looks up the key ending in .3.
        return id -> environment.getProperty("example.app-tokens." + id);
    }

    @GetMapping("/whoami")
    Map<String, Object> whoami() {
        // LinkedHashMap keeps traceId ahead of user in the JSON reply.
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("traceId", TraceId.excavate());
        me.put("user", securityUtilService.resolveUserDetails());
        return me;
    }
}
