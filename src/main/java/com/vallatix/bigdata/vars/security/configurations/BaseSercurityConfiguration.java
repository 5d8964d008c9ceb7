/*
 * Wires the core security services: a judger, a Redis template for user details, algorithm
 * settings bound from properties, a persistence service built from those, and a utility service
 * that combines the judger and the persistence service. Each service bean yields to an existing
 * bean of its type. The persistence and utility beans are created only when their dependency beans
 * exist, so with no RedisTemplate bean neither of them is registered. The expiry and log-silence
 * values are read from properties and passed only to the persistence service.
 */
package com.vallatix.bigdata.vars.security.configurations;

import com.vallatix.bigdata.vars.security.props.SecurityAlgoritmProps;
import com.vallatix.bigdata.vars.security.service.VarsSecurityJudger;
import com.vallatix.bigdata.vars.security.service.VarsSecurityPersistenceService;
import com.vallatix.bigdata.vars.security.service.VarsSecurityUtilService;
import com.vallatix.bigdata.vars.security.service.impl.VarsSecurityJudgerImpl;
import com.vallatix.bigdata.vars.security.service.impl.VarsSecurityPersistenceServiceImpl;
import com.vallatix.bigdata.vars.security.service.impl.VarsSecurityUtilServiceImpl;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 权限验证相关配置
 *
 */
@Configuration
public class BaseSercurityConfiguration {

    /**
     * Lifetime in seconds for stored authentication, default 1800 (30 minutes), passed unchanged
     * to the persistence service.
     */
    @Value("${vars.security.auth.expired.seconds:1800}")
    int authExpiredSeconds;

    /**
     * Defaults to false and is passed to the persistence service as logSilent.
     */
    @Value("${vars.security.auth.log.slient:false}")
    boolean authLogSlient;

    @Bean
    @ConditionalOnMissingBean(VarsSecurityJudger.class)
    VarsSecurityJudger varsSecurityJudger() {
        return new VarsSecurityJudgerImpl();
    }

    /**
     * Keys and hash keys are stored as plain strings, while values and hash values are stored as
     * JSON of UserSecurityDetails, so other readers of these entries must use the same formats.
     * This bean has no missing-bean condition, so it is registered whenever the connection factory
     * class is present.
     */
    @ConditionalOnClass(RedisConnectionFactory.class)
    @Bean
    RedisTemplate<String, UserSecurityDetails> userDetailsRedisTemplate(
            RedisConnectionFactory redisConnectionFactory) {
         RedisTemplate<String, UserSecurityDetails> template = new RedisTemplate<>();
        template.setConnectionFactory(redisConnectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new Jackson2JsonRedisSerializer<>(UserSecurityDetails.class));
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(new Jackson2JsonRedisSerializer<>(UserSecurityDetails.class));
        return template;
    }


    /**
     * Properties under vars.security.algsetting are bound onto the new instance after it is
     * returned.
     */
    @Bean
    @ConditionalOnMissingBean(SecurityAlgoritmProps.class)
    @ConfigurationProperties(prefix = "vars.security.algsetting")
    SecurityAlgoritmProps securityAlgoritmProps() {
        return new SecurityAlgoritmProps();
    }


    /**
     * Any RedisTemplate bean satisfies the condition, but the qualifier injects only the bean
     * named userDetailsRedisTemplate.
     */
    @Bean
    @ConditionalOnMissingBean(VarsSecurityPersistenceService.class)
    @ConditionalOnBean({SecurityAlgoritmProps.class, RedisTemplate.class})
    VarsSecurityPersistenceService varsSecurityPersistenceService(SecurityAlgoritmProps securityAlgoritmProps,
                                                                  @Qualifier("userDetailsRedisTemplate") RedisTemplate<String, UserSecurityDetails> userDetailsRedisTemplate
    ) {
        return VarsSecurityPersistenceServiceImpl.builder()
                .securityAlgoritmProps(securityAlgoritmProps)
                .userDetailsRedisTemplate(userDetailsRedisTemplate)
                .authExpiredSeconds(authExpiredSeconds)
                .logSilent(authLogSlient).build();
    }


    /**
     * Created only when both a judger and a persistence service bean exist, and it receives
     * exactly those two.
     */
    @Bean
    @Qualifier("varsSecurityUtilService")
    @ConditionalOnMissingBean(VarsSecurityUtilService.class)
    @ConditionalOnBean({VarsSecurityJudger.class, VarsSecurityPersistenceService.class})
    VarsSecurityUtilService varsSecurityUtilService(VarsSecurityJudger varsSecurityJudger,
                                                    VarsSecurityPersistenceService varsSecurityPersistenceService) {
        return VarsSecurityUtilServiceImpl.builder()
                .securityJudger(varsSecurityJudger)
                .securityPersistenceService(varsSecurityPersistenceService)
                .build();
    }

}
