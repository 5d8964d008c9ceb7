/*
 * Runs a Feign call given as a lambda and turns any exception it throws into a Response instead of
 * letting it propagate. When the exception's direct cause is a FeignDumplingsResponseException,
 * the response it carries is returned; otherwise the result is a 417 Expectation Failed response.
 * unpackageException searches the whole cause chain instead of one level.
 */
package com.vallatix.bigdata.vars.util;

import com.vallatix.bigdata.vars.feign.advices.FeignClientConfiguration;
import com.vallatix.bigdata.vars.http.model.Response;

import org.slf4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * 用于包装 Feign Client ，执行、Feign Client 调用并获取到 Response<T> with HttpStatus 而不是抛出 Exception
 */
@FunctionalInterface
public interface FeignDumplingsResponseRunner {

    Response<?> runRet();

    /**
     * Only e.getCause() is inspected, one level deep, so an exception nested further down leads to
     * the 417 result.
     */
    static <T> Response<T> of(FeignDumplingsResponseRunner runner) {
        try {
            // The cast is unchecked; because of erasure a mismatched T only fails later, where the
            // body is read.
            return (Response<T>) runner.runRet();
        } catch (Exception e) {
            if (null != e.getCause()) {
                if (e.getCause() instanceof FeignClientConfiguration.FeignDumplingsResponseException) {
                    return (Response<T>) ((FeignClientConfiguration.FeignDumplingsResponseException) e.getCause()).getResponse();
                }
            }
            // 还是没拿到，那么无差别代表抛出 417
            return Response.response(HttpStatus.EXPECTATION_FAILED);
        }
    }

    /**
     * Same handling as the one-argument of, but the exception and its stack trace are logged at
     * warn level first.
     */
    static <T> Response<T> of(FeignDumplingsResponseRunner runner, Logger logger) {
        try {
            return (Response<T>) runner.runRet();
        } catch (Exception e) {
            logger.warn("FeignDumplingsResponseRunner.of error!", e);
            if (null != e.getCause()) {
                if (e.getCause() instanceof FeignClientConfiguration.FeignDumplingsResponseException) {
                    return (Response<T>) ((FeignClientConfiguration.FeignDumplingsResponseException) e.getCause()).getResponse();
                }
            }
            // 还是没拿到，那么无差别代表抛出 417
            return Response.response(HttpStatus.EXPECTATION_FAILED);
        }
    }

    /**
     * Recurses down getCause(): for a RuntimeException wrapping an IllegalStateException that
     * wraps the Feign exception, two recursive calls reach the carried response. Returns null when
     * no link in the chain matches.
     */
    static <T> Response<T> unpackageException(Throwable exception) {
        if (exception instanceof FeignClientConfiguration.FeignDumplingsResponseException) return (Response<T>) ((FeignClientConfiguration.FeignDumplingsResponseException) exception).getResponse();
        else if (null != exception.getCause()) return unpackageException(exception.getCause());
        else return null;
    }

}
