package com.vallatix.bigdata.vars.security.vos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 授权算法配置
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecurityAlgorithmSetting {

    // 密码算法
    String alg;

    // 密钥
    String key;

    // 模式
    String mode;

    // DK
    String dk;

    // FK
    String fk;

    //SK
    String sk;
}
