/*
 * Reports two flags injected from Spring properties: vars.security.protect for security mode and
 * vars.security.cookie for cookie signing. Each is false when its property is unset, and prototype
 * scope gives every lookup its own instance.
 */
package com.vallatix.bigdata.vars.security.service.impl;

import com.vallatix.bigdata.vars.security.service.VarsSecurityJudger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;

@Scope("prototype")
public class VarsSecurityJudgerImpl implements VarsSecurityJudger {

  /**
   * 后端服务是否支持安全[安全模式]
   * true 安全模式运行
   * false 非安全模式运行
   */
  @Value("${vars.security.protect:false}")
  private boolean securityEnable;

  /**
   * cookie sign模式
   */
  @Value("${vars.security.cookie:false}")
  private boolean cookieEnable;


  @Override
  public boolean supportSecurity() {
    return this.securityEnable;
  }

  @Override
  public boolean useCookie() {
    return this.cookieEnable;
  }
}
