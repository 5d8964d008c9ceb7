/*
 * Holds the configured algorithm settings and acts as the JWT sign-key exchanger. exchange looks
 * up one setting by group key, algorithm and key id, then builds a key pair whose id is
 * "key/alg/dk". That pair carries fk and either sk as stored or a form of sk derived from the
 * token's iat. When no setting matches, an IllegalArgumentException is thrown instead of a key
 * pair is returned.
 */
package com.vallatix.bigdata.vars.security.props;

import com.vallatix.bigdata.vars.jwt.JwtToken;
import com.vallatix.bigdata.vars.security.vos.SecurityAlgorithmSetting;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.codec.binary.Base64;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 签名配置
 */
@Data
public class SecurityAlgoritmProps implements JwtToken.SignKeyExchanger<String, String> {

  /**
   * 默认算法标识KEY
   */
  static final String KEY_DEFAULT = "default";

  /**
   * 算法配置列表
   */
  private List<SecurityAlgorithmSetting> algs;

  /**
   * Narrows in three tiers, all case-insensitive and all requiring the same alg: first key and dk
   * both match, then key alone, then a setting whose key is "default"; within a tier the first
   * setting in list order wins.
   */
  public SecurityAlgorithmSetting findAlgorithmSetting(final String groupKey,
                                                       final String alg,
                                                       final String signKey) {

    List<SecurityAlgorithmSetting> allHits = new ArrayList<>();
    // A null or empty list skips every tier and ends in the exception below.
    if (null != this.algs && !this.algs.isEmpty()) {
      allHits = this.algs.stream().filter(k -> StringUtils.hasText(k.getAlg()) && alg.equalsIgnoreCase(k.getAlg()))
          .filter(k -> StringUtils.hasText(k.getKey()) && groupKey.equalsIgnoreCase(k.getKey()))
          .filter(k -> StringUtils.hasText(k.getDk()) && signKey.equalsIgnoreCase(k.getDk()))
          .collect(Collectors.toList());

      if (CollectionUtils.isEmpty(allHits)) {
        allHits = this.algs.stream().filter(k -> StringUtils.hasText(k.getAlg()) && alg.equalsIgnoreCase(k.getAlg()))
            .filter(k -> StringUtils.hasText(k.getKey()) && groupKey.equalsIgnoreCase(k.getKey()))
            .collect(Collectors.toList());
      }

      if (CollectionUtils.isEmpty(allHits)) {
        allHits = this.algs.stream().filter(k -> StringUtils.hasText(k.getAlg()) && alg.equalsIgnoreCase(k.getAlg()))
            .filter(k -> StringUtils.hasText(k.getKey()) && KEY_DEFAULT.equalsIgnoreCase(k.getKey()))
            .collect(Collectors.toList());
      }
    }

    if (CollectionUtils.isEmpty(allHits)) {
      // 无匹配的签名配置：不签名，令牌校验失败
      throw new IllegalArgumentException(String.format("no signing setting for %s/%s/%s", groupKey, alg, signKey));
    }

    return allHits.get(0);
  }

  /**
   * Adds up the character codes of iat's decimal digits; for iat 123 the sum is 49+50+51 = 150.
   */
  int getSum(final long iat) {
    final String iatStr = String.valueOf(iat);
    final char[] iatSum = new char[iatStr.length()];
    iatStr.getChars(0, iatStr.length(), iatSum, 0);
    int sum = 0;
    for (final char c : iatSum) {
      sum += c;
    }
    return Math.abs(sum);
  }

  @Override
  public JwtToken.SignKeyPair<String, String> exchange(final String groupKey,
                                                       final String alg,
                                                       final String signKey,
                                                       final long iat) {

    final SecurityAlgorithmSetting setting = findAlgorithmSetting(groupKey, alg, signKey);
    // An empty mode or "0" returns sk unchanged below; any other mode must parse as an integer, or
    // parseInt throws.
    if (StringUtils.hasText(setting.getMode()) && !Objects.equals("0", setting.getMode())) {
      final String targetStr = setting.getSk();
      final int len = targetStr.length();
      // Example: digit sum 150 and mode "4" give 150 % 4 = 2, so each character of sk is shifted
      // right by 2 bits, turning 'A' (65) into 16; the shifted string is then UTF-8 encoded and
      // Base64 encoded.
      final int mobBit = Math.abs(getSum(iat) % Integer.parseInt(setting.getMode()));
      final char[] tchars = new char[len];
      targetStr.getChars(0, len, tchars, 0);

      for (int j = 0; j < tchars.length; j++) {
        tchars[j] >>= mobBit;
      }

      return new JwtToken.SignKeyPair.DefaultSignKeyPair(String.format("%s/%s/%s",
          setting.getKey(),
          setting.getAlg(),
          setting.getDk()),
          setting.getFk(),
          Base64.encodeBase64String(new String(tchars).getBytes(StandardCharsets.UTF_8)));
    }

    return new JwtToken.SignKeyPair.DefaultSignKeyPair(String.format("%s/%s/%s",
        setting.getKey(),
        setting.getAlg(),
        setting.getDk()),
        setting.getFk(),
        setting.getSk());
  }
}
