package com.vallatix.bigdata.vars.security.vos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户令牌(JWT)的载荷
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo {

    // ID
    int id;

    // 名称
    String name;

    // 有效时长，自令牌头的 iat 起算 单位:ms
    long expired;
}
