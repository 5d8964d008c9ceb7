/*
 * Single-method callback returning a token string for an integer user id.
 */
package com.vallatix.bigdata.vars.security.service;

/**
 * 当前用户的UserToken提供接口
 * 可通过自定义本接口来进行定制用户的UserToken存储策略
 */
@FunctionalInterface
public interface AppTokenProvider {
  public String fetchToken(final int userId);
}
