/*
 * A generic JSON reply body whose factories fill only code and message from an HTTP status; data
 * and the two debug fields stay null until set through the Lombok setters.
 */
package com.vallatix.bigdata.vars.http.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;

/**
 * 接口统一的JSON应答体
 */
@Data
@NoArgsConstructor
public class Response<T> {

    // HTTP状态码
    int code;

    // 提示信息
    String message;

    // 数据
    T data;

    // 调试码
    String debugCode;

    // 调试信息
    String debugMessage;

    /**
     * The message is the status's reason phrase.
     */
    public static <T> Response<T> response(HttpStatus status) {
        // For example, HttpStatus.NOT_FOUND gives code 404 and message Not Found.
        return response(status, status.getReasonPhrase());
    }

    public static <T> Response<T> response(HttpStatus status, String message) {
        Response<T> response = new Response<>();
        response.setCode(status.value());
        response.setMessage(message);
        return response;
    }

    public static <T> Response<T> ok(String message) {
        return response(HttpStatus.OK, message);
    }
}
