/*
 * Reads the Spring Security principal and answers identity questions about it. VarsSecurityJudger
 * decides between security mode and a fallback to the anonymous user from
 * VarsSecurityPersistenceService. Only a UserSecurityDetails principal is recognised, and any
 * other principal leads to null or false. Both collaborators are set through the Lombok builder
 * and are used by every method except resolveUserDetails(Authentication).
 */
package com.vallatix.bigdata.vars.security.service.impl;

import com.vallatix.bigdata.vars.security.service.VarsSecurityJudger;
import com.vallatix.bigdata.vars.security.service.VarsSecurityPersistenceService;
import com.vallatix.bigdata.vars.security.service.VarsSecurityUtilService;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

import lombok.Builder;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 自定义安全服务接口
 */
@Builder
@Scope("prototype")
public class VarsSecurityUtilServiceImpl implements VarsSecurityUtilService {

  VarsSecurityJudger securityJudger;

  VarsSecurityPersistenceService securityPersistenceService;

  /**
   * 获取当前用户信息
   */
  @Override
  public UserSecurityDetails resolveUserDetails(final Authentication authentication) {
    if (null != authentication && null != authentication.getPrincipal() && authentication.getPrincipal() instanceof UserSecurityDetails) {
      return (UserSecurityDetails) authentication.getPrincipal();
    }
    return null;
  }

  /**
   * 判定当前登录用户是否与用户ID一致
   */
  @Override
  public boolean userMatched(final Integer userId, final Authentication authentication) {
    // A null, zero or negative userId is rejected before the principal is looked at.
    if (null != userId && 0 < userId && null != authentication && null != authentication.getPrincipal()
        && authentication.getPrincipal() instanceof UserSecurityDetails) {

      UserSecurityDetails usd = (UserSecurityDetails) authentication.getPrincipal();

      if (this.securityJudger.supportSecurity()) {
        // Security mode needs both flags set and equal ids: principal 7 with both flags true
        // matches userId 7, while details rebuilt from a bare JWT, whose flags are false, do not
        // match.
        return usd.isValidation() && usd.isConsensus() && usd.getId() == userId;
      } else {
        // Without security mode the passed id is not compared: the result is true only when the
        // principal carries the anonymous id -1.
        return usd.getId() == this.securityPersistenceService.mockAnonymousUser().getId();
      }
    }
    return false;
  }

  /**
   * 解析用户信息，验证失败或者验证信息不存在时返回null
   */
  @Override
  public UserSecurityDetails resolveUserDetails() {
    UserSecurityDetails usd = null;
    final SecurityContext context = SecurityContextHolder.getContext();
    if (null != context && null != context.getAuthentication()) {
      usd = resolveUserDetails(context.getAuthentication());
    }

    // In security mode a missing principal stays null rather than becoming the anonymous user.
    if (null == usd && !this.securityJudger.supportSecurity()) {
      // 如果当前服务不需要安全
      usd = this.securityPersistenceService.mockAnonymousUser();
    }

    return usd;
  }

  /**
   * 判定当前登录用户是否匿名
   */
  @Override
  public boolean isAnonymousUser(final Authentication authentication) {

    if (null != authentication && null != authentication.getPrincipal() && authentication.getPrincipal() instanceof UserSecurityDetails) {
      UserSecurityDetails usd = (UserSecurityDetails) authentication.getPrincipal();

      // In security mode this answers false, even for a principal with id -1.
      if (!this.securityJudger.supportSecurity()) {
        // 如果当前服务不需要安全
        return usd.getId() == this.securityPersistenceService.mockAnonymousUser().getId();
      }
    }
    return false;
  }

}
