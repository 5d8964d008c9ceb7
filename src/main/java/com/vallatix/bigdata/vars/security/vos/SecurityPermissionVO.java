package com.vallatix.bigdata.vars.security.vos;

import com.vallatix.bigdata.vars.security.consts.PermissionType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 权限
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecurityPermissionVO {

    // 权限编码
    String code;

    // 权限类型
    PermissionType type;
}
