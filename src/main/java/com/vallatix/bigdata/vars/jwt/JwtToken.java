/*
 * Parses and checks a three-part dot-separated user token. The first two parts decode to a JSON
 * header and a typed payload. The header's group, algorithm, key id and issue time go to a
 * caller-supplied exchanger, which returns the key pair. The signature is recomputed as the header
 * algorithm's digest over fk, then the first two parts joined by a dot, then sk, and compared with
 * the decoded third part through MessageDigest.isEqual. verfifyToken never looks at iat or
 * expired.
 */
package com.vallatix.bigdata.vars.jwt;

import com.vallatix.bigdata.vars.util.JsonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Value;

/**
 * 用户令牌：B64(header) + "." + B64(payload) + "." + B64(签名)，均为无填充的 base64url
 */
@Data
@AllArgsConstructor
public class JwtToken<T> {

    Header header;

    T payload;

    /**
     * 拆分并校验令牌，签名为 header.alg 摘要 (fk + 第一段 + "." + 第二段 + sk)
     *
     * @throws SignatureException 段数不是三段，或签名不符
     */
    public static <T, F, S> JwtToken<T> verfifyToken(String token, Class<T> payloadType, SignKeyExchanger<F, S> exchanger)
            throws IOException, GeneralSecurityException {
        // split drops trailing empty strings, so a token ending in a dot has only two sections and
        // is refused.
        final String[] sections = token.split("\\.");
        if (3 != sections.length) {
            throw new SignatureException("token must have three sections");
        }
        final Base64.Decoder decoder = Base64.getUrlDecoder();
        final Header header = JsonUtils.parseTo(new String(decoder.decode(sections[0]), StandardCharsets.UTF_8), Header.class);
        final T payload = JsonUtils.parseTo(new String(decoder.decode(sections[1]), StandardCharsets.UTF_8), payloadType);

        // Header parsing and the key lookup run before the signature check, so a malformed part
        // fails with a decoding or JSON exception rather than SignatureException.
        final SignKeyPair<F, S> pair = exchanger.exchange(header.getKey(), header.getAlg(), header.getDk(), header.getIat());
        final byte[] signature = MessageDigest.getInstance(header.getAlg())
                .digest((pair.getFk() + sections[0] + "." + sections[1] + pair.getSk()).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(signature, decoder.decode(sections[2]))) {
            throw new SignatureException("token signature differs");
        }
        return new JwtToken<>(header, payload);
    }

    /**
     * 令牌头
     */
    @Data
    public static class Header {

        // 摘要算法
        String alg;

        // 算法分组
        String key;

        // 签名密钥标识
        String dk;

        // 签发时间 单位:ms
        long iat;
    }

    /**
     * 按令牌头换取签名密钥
     */
    @FunctionalInterface
    public interface SignKeyExchanger<F, S> {
        SignKeyPair<F, S> exchange(String groupKey, String alg, String signKey, long iat);
    }

    /**
     * 签名密钥对：fk 在前，sk 在后
     */
    public interface SignKeyPair<F, S> {

        F getFk();

        S getSk();

        @Value
        class DefaultSignKeyPair<F, S> implements SignKeyPair<F, S> {
            String id;
            F fk;
            S sk;
        }
    }
}
