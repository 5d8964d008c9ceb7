/*
 * Checks the security layer's user lookup, signing-key selection and authority naming, some tests
 * inside Spring contexts and some on plain objects. Context tests start a fresh context from the
 * shared runner and fetch the persistence or util service. They then check that a cached user
 * survives a round trip through Redis, and that uncached tokens built by Tokens load only when
 * intact and unexpired. The key-exchange and permission tests build props or value objects
 * directly and need no context. Authentication placed in the thread-bound security context is
 * cleared after every test so it can't reach the next one.
 */
package com.vallatix.bigdata.vars.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vallatix.bigdata.vars.Tokens;
import com.vallatix.bigdata.vars.security.configurations.BaseSercurityConfiguration;
import com.vallatix.bigdata.vars.security.consts.PermissionType;
import com.vallatix.bigdata.vars.security.props.SecurityAlgoritmProps;
import com.vallatix.bigdata.vars.security.service.VarsSecurityPersistenceService;
import com.vallatix.bigdata.vars.security.service.VarsSecurityUtilService;
import com.vallatix.bigdata.vars.security.vos.SecurityAlgorithmSetting;
import com.vallatix.bigdata.vars.security.vos.SecurityGrantedAuthority;
import com.vallatix.bigdata.vars.security.vos.SecurityPermissionVO;
import com.vallatix.bigdata.vars.security.vos.SecurityRoleVO;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class UserTokenTest {

    /**
     * Each run starts a new context with Redis auto-configuration, the security configuration, the
     * shared token settings, a 600-second auth expiry and protection on; the runner is immutable,
     * so later tests can derive variants from it.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, BaseSercurityConfiguration.class))
            .withPropertyValues(Tokens.SETTING)
            .withPropertyValues("vars.security.auth.expired.seconds=600", "vars.security.protect=true");

    /**
     * SecurityContextHolder keeps authentication per thread by default, so without this a test
     * that sets it would leave it for later tests on the same thread.
     */
    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    /**
     * The validation argument sets both validation and consensus; the single ADMIN permission of
     * type ROLE surfaces as authority "ROLE_ADMIN" once loaded.
     */
    static UserSecurityDetails user(int id, boolean validation) {
        return UserSecurityDetails.builder().id(id).name("alice").validation(validation).consensus(validation)
                .roles(List.of(SecurityRoleVO.builder().code("R1").name("admin").build()))
                .authorities(List.of(new SecurityGrantedAuthority(new SecurityPermissionVO("ADMIN", PermissionType.ROLE))))
                .build();
    }

    @Test
    void cachedUserComesBackFromRedisWithAuthoritiesAndRenewedExpiry() {
        runner.run(context -> {
            var service = context.getBean(VarsSecurityPersistenceService.class);
            var redis = context.getBean(StringRedisTemplate.class);
            // Three dot-separated parts; the key checked below, VARS:UDS:ABCDEFGHIJKL, carries the
            // first 12 characters of the last part.
            String token = "head.body.ABCDEFGHIJKLmore";
            service.saveUserDetails(token, user(7, true), 5_000);
            UserSecurityDetails loaded = service.loadUserDetails(token);
            assertThat(loaded.getId()).isEqualTo(7);
            assertThat(loaded.getRoles()).extracting(SecurityRoleVO::getCode).containsExactly("R1");
            assertThat(loaded.getAuthorities()).extracting("authority").containsExactly("ROLE_ADMIN");
            // getExpire reports seconds left; more than 500 is expected after the load, in line
            // with the 600-second expiry set on the runner.
            assertThat(redis.getExpire("VARS:UDS:ABCDEFGHIJKL")).isGreaterThan(500);
            service.remove(token);
            assertThat(redis.hasKey("VARS:UDS:ABCDEFGHIJKL")).isFalse();
            // The mock anonymous user has id -1, the same id the util service returns when
            // protection is off.
            assertThat(service.mockAnonymousUser().getId()).isEqualTo(-1);
        });
    }

    @Test
    void uncachedTokenIsVerifiedAsJwt() {
        runner.run(context -> {
            var service = context.getBean(VarsSecurityPersistenceService.class);
            UserSecurityDetails user = service.loadUserDetails(Tokens.user(7, "alice"));
            assertThat(user.getId()).isEqualTo(7);
            assertThat(user.getName()).isEqualTo("alice");
            // Issued 61 seconds ago with a 60,000 ms lifetime, so it lapsed one second before the
            // load and must give null.
            assertThat(service.loadUserDetails(Tokens.user(7, "alice", System.currentTimeMillis() - 61_000, 60_000, "S1"))).isNull();
            // Only the last argument changes, to "WRONG", on an otherwise current token, and
            // loading must give null.
            assertThat(service.loadUserDetails(Tokens.user(7, "alice", System.currentTimeMillis(), 60_000, "WRONG"))).isNull();
            String token = Tokens.user(7, "alice");
            // Cutting up to the first dot drops the first part and leaves two, which must not
            // load.
            assertThat(service.loadUserDetails(token.substring(token.indexOf('.') + 1))).isNull();
        });
    }

    @Test
    void exchangeFindsTheSettingByGroupAlgAndDkThenFallsBack() {
        var props = new SecurityAlgoritmProps();
        props.setAlgs(List.of(
                new SecurityAlgorithmSetting("MD5", "g1", null, "d1", "A", "B"),
                new SecurityAlgorithmSetting("MD5", "g1", "0", "d2", "C", "D"),
                new SecurityAlgorithmSetting("MD5", "default", null, "d9", "E", "F"),
                new SecurityAlgorithmSetting("SHA-256", "g2", "2", "d1", "G", "ab")));
        // Group, algorithm and dk all match the second g1 setting exactly.
        assertThat(props.exchange("g1", "MD5", "d2", 1).getSk()).isEqualTo("D");
        // Lowercase "md5" still matches MD5, and the unknown dk "dx" falls back within g1 to the
        // first setting.
        assertThat(props.exchange("g1", "md5", "dx", 1).getSk()).isEqualTo("B");
        // Unknown group "gx" falls back to the "default" group's MD5 setting.
        assertThat(props.exchange("gx", "MD5", "d1", 1).getSk()).isEqualTo("F");
        // No setting of that algorithm, or none at all: no key, so the token can't verify.
        assertThatThrownBy(() -> props.exchange("gx", "SHA-1", "d1", 1)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new SecurityAlgoritmProps().exchange("default", "MD5", "k1", 1)).isInstanceOf(IllegalArgumentException.class);
        // iat 1: digit sum 49, 49 % 2 = 1, so "ab" shifts right by one to "01", sent as Base64.
        assertThat(props.exchange("g2", "SHA-256", "d1", 1).getSk()).isEqualTo("MDE=");
    }

    @Test
    void utilServiceReadsTheContextWithSecurityOnAndOff() {
        runner.run(context -> {
            var util = context.getBean(VarsSecurityUtilService.class);
            // With protection on and nothing in the context, there is no user at all.
            assertThat(util.resolveUserDetails()).isNull();
            var auth = new UsernamePasswordAuthenticationToken(user(7, true), null);
            SecurityContextHolder.getContext().setAuthentication(auth);
            assertThat(util.resolveUserDetails().getId()).isEqualTo(7);
            // A match needs the same id and set validation flags: id 8 fails, and so does id 7
            // built with validation false.
            assertThat(util.userMatched(7, auth)).isTrue();
            assertThat(util.userMatched(8, auth)).isFalse();
            assertThat(util.userMatched(7, new UsernamePasswordAuthenticationToken(user(7, false), null))).isFalse();
            assertThat(util.isAnonymousUser(auth)).isFalse();
        });
        // withPropertyValues returns a new runner whose protect=false follows the shared true, so
        // this context runs unprotected.
        runner.withPropertyValues("vars.security.protect=false").run(context -> {
            var util = context.getBean(VarsSecurityUtilService.class);
            // The first run set authentication on this same thread, and @AfterEach runs only after
            // the whole test, so it is cleared here.
            SecurityContextHolder.clearContext();
            UserSecurityDetails anonymous = util.resolveUserDetails();
            assertThat(anonymous.getId()).isEqualTo(-1);
            var auth = new UsernamePasswordAuthenticationToken(anonymous, null);
            assertThat(util.isAnonymousUser(auth)).isTrue();
            // With protection off, id 7 matches even though the principal is the id -1 anonymous
            // user.
            assertThat(util.userMatched(7, auth)).isTrue();
        });
    }

    @Test
    void authorityNamesAndPermissionTypeLookups() {
        // A name already starting with "OP_" is kept as is, while "EDIT" of type MENU gets the
        // "ME_" prefix.
        assertThat(new SecurityGrantedAuthority(new SecurityPermissionVO("OP_EDIT", PermissionType.MENU)).getAuthority()).isEqualTo("OP_EDIT");
        assertThat(new SecurityGrantedAuthority(new SecurityPermissionVO("EDIT", PermissionType.MENU)).getAuthority()).isEqualTo("ME_EDIT");
        // Unknown codes and names both fall back to DEFAULT instead of failing.
        assertThat(PermissionType.findByCode(2)).isEqualTo(PermissionType.OPERATION);
        assertThat(PermissionType.findByCode(99)).isEqualTo(PermissionType.DEFAULT);
        assertThat(PermissionType.findByName("SYSTEM")).isEqualTo(PermissionType.SYSTEM);
        assertThat(PermissionType.findByName("nope")).isEqualTo(PermissionType.DEFAULT);
    }
}
