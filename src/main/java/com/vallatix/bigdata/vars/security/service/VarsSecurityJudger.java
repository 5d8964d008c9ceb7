package com.vallatix.bigdata.vars.security.service;

/**
 * 安全判定器服务接口
 * 自定义安全服务接口
 */
public interface VarsSecurityJudger {

  /**
   * 后端服务是否支持安全[安全模式]
   * true 安全模式运行
   * false 非安全模式运行
   */
  boolean supportSecurity();

  /**
   * cookie sign模式
   */
  boolean useCookie();
}
