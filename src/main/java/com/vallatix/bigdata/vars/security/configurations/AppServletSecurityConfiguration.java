/*
 * Builds the default loader that authenticates a calling application from its header data, used
 * only when servlet classes are present and no other loader bean exists. It parses the header into
 * a request object, then runs the replay check, token lookup, filling and signature validation in
 * that order, and stops at the first failure. On success it stores the request object through
 * HyperAttributes and returns app-type security details. On any failure it writes a JSON error
 * body with a matching status, adds a block header and returns null.
 */
package com.vallatix.bigdata.vars.security.configurations;

import com.vallatix.bigdata.vars.http.TraceId;
import com.vallatix.bigdata.vars.http.model.Response;
import com.vallatix.bigdata.vars.security.consts.VarsSecurityConsts;
import com.vallatix.bigdata.vars.security.service.AppRequestDuplicateChecker;
import com.vallatix.bigdata.vars.security.service.AppRequestFiller;
import com.vallatix.bigdata.vars.security.service.AppTokenProvider;
import com.vallatix.bigdata.vars.security.service.AppUserDetailsLoader;
import com.vallatix.bigdata.vars.security.vos.AppRequestVO;
import com.vallatix.bigdata.vars.security.vos.UserSecurityDetails;
import com.vallatix.bigdata.vars.util.HyperAttributes;
import com.vallatix.bigdata.vars.util.JsonUtils;

import java.util.Collections;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

/**
 * 〈用户身份数据解析配置〉
 *
 */
@Configuration
@ConditionalOnClass(HttpServletResponse.class)
public class AppServletSecurityConfiguration {
    /**
     * The three hooks come from the AppBaseSecurityConfiguration fallbacks unless the application
     * defines its own beans.
     */
    @Bean
    @ConditionalOnMissingBean(AppUserDetailsLoader.class)
    AppUserDetailsLoader appUserDetailsLoader(AppRequestDuplicateChecker duplicateChecker,
                                          AppTokenProvider tokenProvider,
                                          AppRequestFiller requestFiller) {

        return (headerAppInfo, request, response) -> {
            // With no response there is nowhere to write an error, so the loader returns null
            // before doing any check.
            if (null == response)
                return null;
            // Set before any branch, so every error body written below goes out as UTF-8 JSON.
            response.setHeader("Content-Type", "application/json;charset=UTF-8");
            AppRequestVO requestVO = AppRequestVO.from(headerAppInfo);

            // A null result means the header data could not be turned into a request object, which
            // leads to the 401 branch at the end.
            if (null != requestVO) {

                // The parsed object is checked together with the value of the TraceId.FLAG request
                // header. A true result skips all later steps and leads to the 429 branch.
                if (!duplicateChecker.duplcate(requestVO, request.getHeader(TraceId.FLAG))) {
                    String token = tokenProvider.fetchToken(requestVO.getId());
                    if (StringUtils.hasText(token)) {
                        // Runs only after a token was found and before validation, so anything it
                        // sets on the object is in place for the signature check.
                        requestFiller.fill(requestVO);
                        if (requestVO.validationSignKey(token)) {
                            HyperAttributes.put(VarsSecurityConsts.KEY_HEADER_APP_AUTH, requestVO, AppRequestVO.class);

                            // The app gets empty roles and authorities, is marked as validated,
                            // and is stamped with the current time in milliseconds.
                            return UserSecurityDetails.builder()
                                    .id(requestVO.getId())
                                    .name(requestVO.getName())
                                    .type(UserSecurityDetails.TYPE_APP)
                                    .consensus(true)
                                    .validation(true)
                                    .createMills(System.currentTimeMillis())
                                    .roles(Collections.emptyList())
                                    .authorities(Collections.emptyList())
                                    .build();
                        } else {
                            Response<Void> resp = Response.response(HttpStatus.BAD_REQUEST, "无效的应用认证信息!");
                            resp.setDebugMessage("验证不通过！");
                            response.setStatus(HttpStatus.BAD_REQUEST.value());
                            response.getWriter().write(JsonUtils.toJsonString(resp));
                        }

                    } else {
                        Response<Void> resp = Response.response(HttpStatus.UNAUTHORIZED, "无效的应用认证信息!");
                        resp.setDebugMessage("token不存在！");
                        response.setStatus(HttpStatus.UNAUTHORIZED.value());
                        response.getWriter().write(JsonUtils.toJsonString(resp));
                    }
                } else {
                    Response<Void> resp = Response.response(HttpStatus.TOO_MANY_REQUESTS, "无效的应用认证信息!");
                    resp.setDebugMessage("签名重放！");
                    response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
                    response.getWriter().write(JsonUtils.toJsonString(resp));
                }
            } else {
                Response<Void> resp = Response.response(HttpStatus.UNAUTHORIZED, "无效的应用认证信息!");
                resp.setDebugMessage("签名对象无法反序列化");
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                response.getWriter().write(JsonUtils.toJsonString(resp));
            }

            // Reached only from the failure branches, because the success path has already
            // returned. The header value is the current Date in string form.
            response.setHeader(VarsSecurityConsts.KEY_HEADER_BLOCK_APP, String.valueOf(new Date()));
            return null;
        };

    }

}
