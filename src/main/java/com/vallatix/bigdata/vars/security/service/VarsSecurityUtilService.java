package com.vallatix.bigdata.vars.security.service;

import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

import org.springframework.security.core.Authentication;

/**
 * 安全服务工具服务工具接口
 * 自定义安全服务接口
 */
public interface VarsSecurityUtilService {

  /**
   * 解析用户信息，验证失败或者验证信息不存在时返回null
   */
  UserSecurityDetails resolveUserDetails(final Authentication authentication);

  /**
   * 判定用户ID与当前登录用户是否一致
   */
  boolean userMatched(final Integer userId, final Authentication authentication);

  /**
   * 解析用户信息，验证失败或者验证信息不存在时返回null
   */
  UserSecurityDetails resolveUserDetails();

  /**
   * 判定当前登录用户是否匿名
   */
  boolean isAnonymousUser(final Authentication authentication);

}
