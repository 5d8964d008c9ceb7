/*
 * Adapts a permission record to Spring Security's GrantedAuthority by deriving the authority
 * string from its code, which is prefixed with the permission type's key unless it already starts
 * with OP_ or ME_.
 */
package com.vallatix.bigdata.vars.security.vos;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;

/**
 *
 * 授权
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SecurityGrantedAuthority implements GrantedAuthority {

    SecurityPermissionVO securityPermissionVO;

    @Override
    @JsonIgnore
    public String getAuthority() {
        if (securityPermissionVO.getCode().startsWith("OP_") || securityPermissionVO.getCode().startsWith("ME_")) {
            return securityPermissionVO.getCode();
        } else {
            // For example, a type key of X and a code Y give "X_Y"; a null permission or code
            // throws NullPointerException above.
            return String.format("%s_%s", securityPermissionVO.getType().getSecKey(), securityPermissionVO.getCode());
        }
    }
}
