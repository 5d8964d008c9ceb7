/*
 * Builds test credentials the way the library reads them. A user token has a header naming MD5,
 * group default and key k1, and is signed with F1 in front and the given sk behind. An app header
 * is standard Base64 JSON, signed with the MD5 hex of id/name/token. SETTING supplies the matching
 * property values.
 */
package com.vallatix.bigdata.vars;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Test helper: mints user tokens and app headers in the formats the library reads.
 */
public final class Tokens {

    /** The algorithm setting the tests configure: MD5, group default, dk k1. */
    public static final String[] SETTING = {
            "vars.security.algsetting.algs[0].alg=MD5", "vars.security.algsetting.algs[0].key=default",
            "vars.security.algsetting.algs[0].dk=k1", "vars.security.algsetting.algs[0].fk=F1",
            "vars.security.algsetting.algs[0].sk=S1"};

    private Tokens() {
    }

    static String b64(String text) {
        return b64(text.getBytes(StandardCharsets.UTF_8));
    }

    static String b64(byte[] bytes) {
        // URL-safe and unpadded, matching the decoder JwtToken uses.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static String user(int id, String name, long iat, long expired, String sk) throws Exception {
        String head = b64("{\"alg\":\"MD5\",\"key\":\"default\",\"dk\":\"k1\",\"iat\":" + iat + "}");
        String body = b64("{\"id\":" + id + ",\"name\":\"" + name + "\",\"expired\":" + expired + "}");
        byte[] sign = MessageDigest.getInstance("MD5").digest(("F1" + head + "." + body + sk).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64(sign);
    }

    public static String user(int id, String name) throws Exception {
        // Issued now and valid for 60000 ms, signed with sk S1 to match SETTING.
        return user(id, name, System.currentTimeMillis(), 60_000, "S1");
    }

    public static String app(int id, String name, String token) {
        String sign = DigestUtils.md5Hex(id + "/" + name + "/" + token);
        String json = "{\"id\":" + id + ",\"name\":\"" + name + "\",\"sign\":\"" + sign + "\"}";
        // Standard, padded Base64 here, unlike the URL-safe token parts.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
