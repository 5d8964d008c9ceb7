/*
 * Carries an app's id, name and signature, read from a header holding standard Base64 of its JSON.
 * The signature is checked by recomputing the MD5 hex of id/name/token with that app's token.
 */
package com.vallatix.bigdata.vars.security.vos;

import com.vallatix.bigdata.vars.util.JsonUtils;

import io.vavr.control.Try;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * 应用之间调用的签名信息，METRICS-APP 头为其JSON的Base64
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppRequestVO {

    // 应用ID
    int id;

    // 应用名称
    String name;

    // 签名 md5Hex(id/name/token)
    String sign;

    /**
     * Null for a blank header, or one that does not decode and parse.
     */
    public static AppRequestVO from(String header) {
        if (!StringUtils.hasText(header)) {
            return null;
        }
        // Any exception from decoding or parsing, including one for an unknown JSON field, becomes
        // null through Try.getOrNull.
        return Try.of(() -> JsonUtils.parseTo(new String(Base64.decodeBase64(header), StandardCharsets.UTF_8), AppRequestVO.class))
                .getOrNull();
    }

    /**
     * 用应用的 token 校验签名
     */
    public boolean validationSignKey(String token) {
        // For id 3, name billing and token secret3, the hashed text is 3/billing/secret3.
        return Objects.equals(DigestUtils.md5Hex(id + "/" + name + "/" + token), sign);
    }
}
