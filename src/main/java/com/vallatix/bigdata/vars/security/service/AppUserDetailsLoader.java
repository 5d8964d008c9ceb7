package com.vallatix.bigdata.vars.security.service;

import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * app接口用户信息加载特性接口
 * 自定义安全服务接口
 */
@FunctionalInterface
public interface AppUserDetailsLoader {
  /**
   * 加载用户信息
   */
  UserSecurityDetails loadAppUserDetail(final String token,
                                        final HttpServletRequest request,
                                        final HttpServletResponse response) throws IOException;
}
