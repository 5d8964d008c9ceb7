/*
 * Lists permission kinds, each with a name string, an integer code and a short secKey, and maps a
 * code or a name back to its constant, answering DEFAULT when nothing matches.
 */
package com.vallatix.bigdata.vars.security.consts;

import java.util.Objects;

public enum PermissionType {
    DEFAULT("DEFAULT", 0, "DE"),
    MENU("MENU", 1, "ME"),
    OPERATION("OPERATION", 2, "OP"),
    SYSTEM("SYSTEM", 3, "SY"),
    ROLE("ROLE", 4, "ROLE"),
    RESOURCE("RESOURCE", 5, "RESOURCE");

    final String name;
    final int code;
    final String secKey;

    /**
     * Linear scan in declaration order; an unknown code such as 9 yields DEFAULT, the same result
     * as code 0.
     */
    public static PermissionType findByCode(final int code) {
        for(final PermissionType value: PermissionType.values()) {
            if(code == value.getCode()) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Case-sensitive match on the name field, so "menu" or a null name yields DEFAULT.
     */
    public static PermissionType findByName(final String name){
        for(final PermissionType value: PermissionType.values()) {
            if(Objects.equals(name, value.name)) {
                return value;
            }
        }
        return DEFAULT;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getSecKey() {
        return secKey;
    }

    PermissionType(final String name, final int code, final String secKey) {
        this.name = name;
        this.code = code;
        this.secKey = secKey;
    }
}
