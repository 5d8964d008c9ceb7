/*
 * Stores user details in Redis per token and, when no entry exists, rebuilds them by verifying the
 * JWT through SecurityAlgoritmProps. Every operation splits the token on dots and keys Redis by
 * "VARS:UDS:" plus the first 12 characters of the third section. A token with fewer than three
 * sections or a shorter third section makes load return null, and makes save and remove do
 * nothing. Instances are assembled with the Lombok builder.
 */
package com.vallatix.bigdata.vars.security.service.impl;

import com.vallatix.bigdata.vars.jwt.JwtToken;
import com.vallatix.bigdata.vars.security.props.SecurityAlgoritmProps;
import com.vallatix.bigdata.vars.security.service.VarsSecurityPersistenceService;
import com.vallatix.bigdata.vars.security.vos.UserInfo;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

@Builder
public class VarsSecurityPersistenceServiceImpl implements VarsSecurityPersistenceService {

  private static final Logger log = LoggerFactory.getLogger(VarsSecurityPersistenceServiceImpl.class);

  /**
   * key prefix
   */
  private static final String RK_USERDETAILS = "VARS:UDS:%s";

  /**
   * redis key中截取的签名段长度
   */
  private static final int RK_LENGTH = 12;

  /**
   * jwt认证过期时长 单位:s
   */
  int authExpiredSeconds;

  /**
   * 是否需要安静的服务[日志级别]
   */
  boolean logSilent;

  /**
   * 算法配置
   */
  SecurityAlgoritmProps securityAlgoritmProps;

  /**
   * redis template
   */
  RedisTemplate<String, UserSecurityDetails> userDetailsRedisTemplate;

  @Override
  public UserSecurityDetails loadUserDetails(final String token) {

    // Example: token "h.p.abcdefghijklmnop" maps to key "VARS:UDS:abcdefghijkl"; tokens whose
    // third sections share those 12 characters share one entry.
    final String[] sections = token.split("\\.");
    if (3 <= sections.length && RK_LENGTH <= sections[2].length()) {

      String redisKey = String.format(RK_USERDETAILS, sections[2].substring(0, RK_LENGTH));

      // hasKey returns a Boolean, so comparing with true treats a null answer as a miss. On a hit
      // the expiry is reset to authExpiredSeconds, multiplied by 1000L so the product is a long;
      // 1800 s becomes 1,800,000 ms.
      if (Objects.equals(true, this.userDetailsRedisTemplate.hasKey(redisKey))) {
        // 缓存未过期 延长过期时间
        this.userDetailsRedisTemplate.expire(redisKey,
            this.authExpiredSeconds * 1000L,
            TimeUnit.MILLISECONDS);

        return this.userDetailsRedisTemplate.opsForValue().get(redisKey);
      }

      try {
        // Any exception thrown during verification lands in the catch below, which logs unless
        // logSilent is set and returns null.
        final JwtToken<UserInfo> userInfoJwtToken = JwtToken.verfifyToken(token,
            UserInfo.class,
            this.securityAlgoritmProps);
        UserInfo authPayload = userInfoJwtToken.getPayload();

        // iat plus the payload's expired is compared as a millisecond deadline: iat 1,000,000 and
        // expired 60,000 stop being accepted after 1,060,000.
        if (null == authPayload || System.currentTimeMillis() > userInfoJwtToken.getHeader().getIat() + authPayload.getExpired()) {
          return null;
        }

        final UserSecurityDetails userSecurityDetails = new UserSecurityDetails();
        userSecurityDetails.setId(authPayload.getId());
        userSecurityDetails.setName(authPayload.getName());
        // Details rebuilt from the JWT carry validation and consensus false, so userMatched in
        // security mode rejects them; they are not written back to Redis here.
        userSecurityDetails.setValidation(false);
        userSecurityDetails.setConsensus(false);

        return userSecurityDetails;
      } catch (Exception e) {
        if (!this.logSilent) {
          log.warn("loadUserDetails-token resolve error!", e);
        }
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public void saveUserDetails(final String token,
                              final UserSecurityDetails userSecurityDetails,
                              final long expired) {

    final String[] sections = token.split("\\.");
    if (3 <= sections.length && RK_LENGTH <= sections[2].length()) {
      String redisKey = String.format(RK_USERDETAILS, sections[2].substring(0, RK_LENGTH));

      // expired is taken as milliseconds, unlike authExpiredSeconds.
      this.userDetailsRedisTemplate.opsForValue().set(redisKey,
          userSecurityDetails,
          expired,
          TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void remove(final String token) {
    final String[] sections = token.split("\\.");
    if (3 <= sections.length && RK_LENGTH <= sections[2].length()) {
      String redisKey = String.format(RK_USERDETAILS, sections[2].substring(0, RK_LENGTH));
      this.userDetailsRedisTemplate.delete(redisKey);
    }
  }

  /**
   * Builds a fresh instance with id -1 on each call; VarsSecurityUtilServiceImpl compares
   * principal ids against this id.
   */
  @Override
  public UserSecurityDetails mockAnonymousUser(){
    final UserSecurityDetails userSecurityDetails = new UserSecurityDetails();
    userSecurityDetails.setId(-1);
    userSecurityDetails.setName("匿名者");
    userSecurityDetails.setValidation(false);
    userSecurityDetails.setConsensus(false);

    return userSecurityDetails;
  }

}
