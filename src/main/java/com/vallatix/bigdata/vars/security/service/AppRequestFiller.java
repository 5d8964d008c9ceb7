/*
 * Single-method callback that receives an AppRequestVO and returns nothing.
 */
package com.vallatix.bigdata.vars.security.service;

import com.vallatix.bigdata.vars.security.vos.AppRequestVO;

/**
 * app接口token防重放特性接口
 * 自定义安全服务接口
 */
@FunctionalInterface
public interface AppRequestFiller {
  public void fill(final AppRequestVO appRequestVO);
}
