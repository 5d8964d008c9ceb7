/*
 * Carries a user's or application's identity, roles and authorities as a Spring Security
 * UserDetails, with type 0 for users and 1 for applications. Authorities are gated on the
 * validation flag, every account-status check returns true, and the username is the name field.
 */
package com.vallatix.bigdata.vars.security.vos;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 用户安全细节
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSecurityDetails implements UserDetails {

    /**
     * 用户
     */
    public static final int TYPE_USER = 0;
    /**
     * 应用
     */
    public static final int TYPE_APP = 1;

    // ID
    int id;
    // 类型
    int type = TYPE_USER;
    // 名称
    String name;
    // 角色
    List<SecurityRoleVO> roles;
    // 权限
    List<SecurityGrantedAuthority> authorities;
    // 创建时间
    Long createMills;
    // 是否验证通过
    boolean validation = false;
    // 是否已经共识了
    boolean consensus = false;
    // 密码
    String password = "";
    // 令牌关键词
    String tokenKey = "";

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // The stored list is returned only when validation is true; otherwise an empty list is
        // returned, so an unvalidated principal has no authorities even when the list is filled.
        return validation ? authorities : Collections.emptyList();
    }

    @Override
    public String getPassword() {
        // Objects made through the Lombok builder skip the "" initializer, so this returns null
        // unless password was set explicitly.
        return password;
    }

    @Override
    @JsonIgnore
    public String getUsername() {
        return name;
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    @JsonIgnore
    public boolean isEnabled() {
        return true;
    }
}
