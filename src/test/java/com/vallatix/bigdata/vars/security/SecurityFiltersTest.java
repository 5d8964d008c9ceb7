package com.vallatix.bigdata.vars.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallatix.bigdata.vars.Tokens;
import com.vallatix.bigdata.vars.http.TraceId;
import com.vallatix.bigdata.vars.security.service.AppTokenProvider;
import com.vallatix.bigdata.vars.security.service.VarsSecurityUtilService;
import com.vallatix.bigdata.vars.util.HyperAttributes;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A servlet service on Tomcat that puts the Vars filter into its security chain, and the Default
 * filter into a second chain for /default/**, as services do.
 */
@SpringBootTest(classes = SecurityFiltersTest.Service.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"vars.security.protect=true", "vars.security.cookie=true",
                "vars.security.algsetting.algs[0].alg=MD5", "vars.security.algsetting.algs[0].key=default",
                "vars.security.algsetting.algs[0].dk=k1", "vars.security.algsetting.algs[0].fk=F1",
                "vars.security.algsetting.algs[0].sk=S1"})
class SecurityFiltersTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class Service {

        @Bean
        @Order(1)
        SecurityFilterChain defaultChain(HttpSecurity http, DefaultVarsSecurityContextPersistenceFilter filter) throws Exception {
            return http.antMatcher("/default/**").csrf().disable()
                    .addFilterAt(filter, SecurityContextPersistenceFilter.class)
                    .authorizeRequests().anyRequest().permitAll().and().build();
        }

        @Bean
        @Order(2)
        SecurityFilterChain varsChain(HttpSecurity http, VarsSecurityContextPersistenceFilter filter) throws Exception {
            // Paths starting with /open pass the Vars filter without an identity, as the
            // /open/whoami test shows.
            filter.getExcludeUrlPrefixs().add("/open");
            return http.csrf().disable()
                    .addFilterAt(filter, SecurityContextPersistenceFilter.class)
                    .authorizeRequests().anyRequest().permitAll().and().build();
        }

        @Bean
        AppTokenProvider appTokenProvider() {
            // Only app 3 has a token, secret3, matching the headers Tokens.app builds below.
            return id -> 3 == id ? "secret3" : null;
        }

        @Autowired
        VarsSecurityUtilService util;

        @GetMapping({"/whoami", "/default/whoami", "/open/whoami"})
        Map<String, Object> whoami() {
            Map<String, Object> me = new HashMap<>();
            me.put("traceId", TraceId.excavate());
            me.put("user", util.resolveUserDetails());
            // Exposes this thread's attributes, where an accepted app header is stored under
            // METRICS-APP.
            me.put("app", HyperAttributes.getCopyOfContextMap());
            return me;
        }
    }

    @LocalServerPort
    int port;

    final HttpClient client = HttpClient.newHttpClient();
    final ObjectMapper mapper = new ObjectMapper();

    HttpResponse<String> get(String path, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // HttpRequest.Builder.headers takes alternating names and values.
        if (0 < headers.length) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    JsonNode json(HttpResponse<String> response) throws Exception {
        return mapper.readTree(response.body());
    }

    @Test
    void varsFilterTakesTheUserTokenFromHeaderOrCookie() throws Exception {
        String token = Tokens.user(7, "alice");
        JsonNode byHeader = json(get("/whoami", "traceId", "T1", "METRICS-Auth", token));
        assertThat(byHeader.at("/user/id").asInt()).isEqualTo(7);
        assertThat(byHeader.at("/traceId").asText()).isEqualTo("T1");
        // The same token sent as a METRICS-Auth cookie instead of a header resolves to the same
        // user.
        assertThat(json(get("/whoami", "Cookie", "METRICS-Auth=" + token)).at("/user/name").asText()).isEqualTo("alice");
    }

    @Test
    void varsFilterRejectsNoIdentityUnlessExcluded() throws Exception {
        // Issued at 1 ms and valid for 1 ms, so the token is long expired; with a traceId header
        // the filter answers 203, with a body whose code is also 203.
        HttpResponse<String> traced = get("/whoami", "traceId", "T1", "METRICS-Auth", Tokens.user(7, "alice", 1, 1, "S1"));
        assertThat(traced.statusCode()).isEqualTo(203);
        assertThat(json(traced).at("/code").asInt()).isEqualTo(203);
        // With no headers at all, the filter redirects to the application's /login.
        HttpResponse<String> browser = get("/whoami");
        assertThat(browser.statusCode()).isEqualTo(302);
        assertThat(browser.headers().firstValue("Location").orElse("")).endsWith("/login");
        HttpResponse<String> open = get("/open/whoami");
        // Under the excluded /open prefix the request passes anonymously, so user is JSON null.
        assertThat(open.statusCode()).isEqualTo(200);
        assertThat(json(open).at("/user").isNull()).isTrue();
    }

    @Test
    void varsFilterLetsASignedAppThroughAndStopsABadOne() throws Exception {
        JsonNode app = json(get("/whoami", "METRICS-APP", Tokens.app(3, "billing", "secret3")));
        // Type 1 marks the app identity.
        assertThat(app.at("/user/type").asInt()).isEqualTo(1);
        assertThat(app.at("/user/name").asText()).isEqualTo("billing");
        // The parsed app header, stored in HyperAttributes, shows up under app with id 3.
        assertThat(app.at("/app/METRICS-APP/id").asInt()).isEqualTo(3);
        HttpResponse<String> bad = get("/whoami", "METRICS-APP", Tokens.app(3, "billing", "guess"));
        assertThat(bad.statusCode()).isEqualTo(400);
        assertThat(json(bad).at("/code").asInt()).isEqualTo(400);
    }

    @Test
    void defaultFilterStopsOnlyAnIdentityThatResolvesToNothing() throws Exception {
        assertThat(json(get("/default/whoami", "METRICS-Auth", Tokens.user(7, "alice"))).at("/user/id").asInt()).isEqualTo(7);
        assertThat(json(get("/default/whoami", "METRICS-APP", Tokens.app(3, "billing", "secret3"))).at("/user/type").asInt()).isEqualTo(1);
        // An expired token also gets 203 from the Default filter, but a wrongly signed app header
        // gets a 302 redirect where the Vars filter gave 400.
        assertThat(get("/default/whoami", "traceId", "T1", "METRICS-Auth", Tokens.user(7, "alice", 1, 1, "S1")).statusCode()).isEqualTo(203);
        assertThat(get("/default/whoami", "METRICS-APP", Tokens.app(3, "billing", "guess")).statusCode()).isEqualTo(302);
        HttpResponse<String> none = get("/default/whoami");
        // With no identity at all, the Default filter lets the request through with a null user,
        // unlike the Vars filter.
        assertThat(none.statusCode()).isEqualTo(200);
        assertThat(json(none).at("/user").isNull()).isTrue();
    }
}
