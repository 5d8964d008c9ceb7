package com.vallatix.bigdata.vars.security.consts;

public final class VarsSecurityConsts {

  /**
   * 前端与后端验证密钥 http headers方式
   */
  public static final String KEY_HEADER_AUTH = "METRICS-Auth";

  /**
   * 前端与后端验证密钥 cookies方式
   */
  public static final String KEY_COOKIES_AUTH = "METRICS-Auth";

  /**
   * Spring Security上下文KEY
   */
  public static final String KEY_SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

  /**
   * app服务验证HEADER KEY
   */
  public static final String KEY_HEADER_APP_AUTH = "METRICS-APP";

  /**
   * app服务验证HEADER Block KEY
   */
  public static final String KEY_HEADER_BLOCK_AUTH = "MBAU";

  /**
   * app服务验证HEADER APP KEY
   */
  public static final String KEY_HEADER_BLOCK_APP = "MBAP";

}
