/*
 * Calls the app-user loader directly with a mock servlet request and response, and checks each
 * outcome. A correctly signed app header gives an app identity and stores the parsed header in
 * HyperAttributes under METRICS-APP. A replayed traceId gives 429, a missing token source gives
 * 401, a wrong signature gives 400 and an unreadable header gives 401. Each refusal returns null
 * and writes the status both as the HTTP status and as the body code.
 */
package com.vallatix.bigdata.vars.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.vallatix.bigdata.vars.Tokens;
import com.vallatix.bigdata.vars.http.model.Response;
import com.vallatix.bigdata.vars.security.configurations.AppBaseSecurityConfiguration;
import com.vallatix.bigdata.vars.security.configurations.AppServletSecurityConfiguration;
import com.vallatix.bigdata.vars.security.service.AppRequestDuplicateChecker;
import com.vallatix.bigdata.vars.security.service.AppTokenProvider;
import com.vallatix.bigdata.vars.security.service.AppUserDetailsLoader;
import com.vallatix.bigdata.vars.security.vos.AppRequestVO;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;
import com.vallatix.bigdata.vars.util.HyperAttributes;
import com.vallatix.bigdata.vars.util.JsonUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AppAuthenticationTest {

    /**
     * Only the two app security auto-configurations, so their default token provider and duplicate
     * checker are in force.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AppBaseSecurityConfiguration.class, AppServletSecurityConfiguration.class));

    /** What a service supplies: app 3's secret, and a replay check on the caller's traceId. */
    final ApplicationContextRunner service = runner
            .withBean(AppTokenProvider.class, () -> id -> 3 == id ? "secret3" : null)
            .withBean(AppRequestDuplicateChecker.class, () -> (vo, traceId) -> "seen".equals(traceId));

    /**
     * Shared by the load and bodyCode calls within one test, so bodyCode reads what the loader
     * wrote; JUnit creates a new instance for each test.
     */
    final MockHttpServletResponse response = new MockHttpServletResponse();

    @AfterEach
    void clear() {
        HyperAttributes.clear();
    }

    UserSecurityDetails load(ApplicationContextRunner with, String header, String traceId) {
        // A one-element array lets the lambda run by the context runner hand back its result.
        UserSecurityDetails[] loaded = new UserSecurityDetails[1];
        with.run(context -> {
            var request = new MockHttpServletRequest();
            request.addHeader("traceId", traceId);
            loaded[0] = context.getBean(AppUserDetailsLoader.class).loadAppUserDetail(header, request, response);
        });
        return loaded[0];
    }

    int bodyCode() throws Exception {
        // The body is parsed as a raw Response, and only its code is read.
        return JsonUtils.parseTo(response.getContentAsString(), Response.class).getCode();
    }

    @Test
    void signedHeaderGivesTheAppAndKeepsItsRequest() {
        UserSecurityDetails app = load(service, Tokens.app(3, "billing", "secret3"), "T1");
        assertThat(app.getType()).isEqualTo(UserSecurityDetails.TYPE_APP);
        assertThat(app.isValidation()).isTrue();
        assertThat(app.getName()).isEqualTo("billing");
        assertThat(((AppRequestVO) HyperAttributes.getCopyOfContextMap().get("METRICS-APP")).getId()).isEqualTo(3);
    }

    @Test
    void replayIsRefusedWith429() throws Exception {
        assertThat(load(service, Tokens.app(3, "billing", "secret3"), "seen")).isNull();
        assertThat(response.getStatus()).isEqualTo(429);
        assertThat(bodyCode()).isEqualTo(429);
    }

    @Test
    void appWithoutTokenIsRefusedWith401ByTheDefaultBeans() throws Exception {
        // The bare runner has no service token provider, so app 3 has no token and is refused with
        // 401.
        assertThat(load(runner, Tokens.app(3, "billing", "secret3"), "T1")).isNull();
        assertThat(response.getStatus()).isEqualTo(401);
        assertThat(bodyCode()).isEqualTo(401);
    }

    @Test
    void wrongSignIsRefusedWith400() throws Exception {
        assertThat(load(service, Tokens.app(3, "billing", "guess"), "T1")).isNull();
        assertThat(response.getStatus()).isEqualTo(400);
        assertThat(bodyCode()).isEqualTo(400);
    }

    @Test
    void unreadableHeaderGetsA401Body() throws Exception {
        // This text does not parse as an app header, and the loader answers 401.
        assertThat(load(service, "not base64 json", "T1")).isNull();
        assertThat(response.getStatus()).isEqualTo(401);
        assertThat(bodyCode()).isEqualTo(401);
    }
}
