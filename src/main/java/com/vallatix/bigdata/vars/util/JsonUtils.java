/*
 * Reads and writes JSON through one shared ObjectMapper; any failure surfaces as
 * JsonProcessingException.
 */
package com.vallatix.bigdata.vars.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON读写，使用同一个默认配置的 ObjectMapper，未知字段会导致解析失败
 */
public final class JsonUtils {

    /**
     * Built once with default settings, and nothing in this class changes it afterwards.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static String toJsonString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T parseTo(String json, Class<T> type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }
}
