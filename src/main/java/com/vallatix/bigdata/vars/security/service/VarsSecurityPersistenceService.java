package com.vallatix.bigdata.vars.security.service;

import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

/**
 * 用户token验证持久层
 * 自定义安全服务接口
 */
public interface VarsSecurityPersistenceService {
  /**
   * 加载用户信息
   *
   * @param token 用户验证TOKEN JWT
   */
  UserSecurityDetails loadUserDetails(final String token);

  /**
   * 用户信息持久化
   *
   * @param token 用户验证TOKEN JWT
   */
  void saveUserDetails(final String token,
                       final UserSecurityDetails userSecurityDetails,
                       final long expired);

  /**
   * 用户信息销毁
   *
   * @param token 用户验证TOKEN JWT
   */
  void remove(final String token);

  /**
   * 模拟匿名用户
   */
  UserSecurityDetails mockAnonymousUser();

}
