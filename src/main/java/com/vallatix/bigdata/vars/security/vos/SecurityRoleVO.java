package com.vallatix.bigdata.vars.security.vos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角色
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecurityRoleVO {

    // 角色编码
    String code;

    // 角色名称
    String name;
}
