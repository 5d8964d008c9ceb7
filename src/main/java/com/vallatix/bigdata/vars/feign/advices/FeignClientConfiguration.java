/*
 * When Feign is on the classpath, registers two beans, each only if none is already defined: a
 * message-converter holder and an error decoder. The decoder reads a failed response's body and
 * builds the Response it carries. It uses the body parsed as JSON when that works, and otherwise a
 * default Response for the HTTP status. The result goes into a FeignDumplingsResponseException.
 */
package com.vallatix.bigdata.vars.feign.advices;

import com.vallatix.bigdata.vars.http.model.Response;
import com.vallatix.bigdata.vars.util.JsonUtils;

import feign.Feign;
import feign.Util;
import feign.codec.ErrorDecoder;

import io.vavr.control.Try;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass(Feign.class)
public class FeignClientConfiguration {

    @Bean
    @ConditionalOnMissingBean(HttpMessageConverters.class)
    public HttpMessageConverters messageConverters(ObjectProvider<HttpMessageConverter<?>> converters) {
        // orderedStream yields every converter bean in the context, in its Ordered/@Order
        // sequence.
        return new HttpMessageConverters(converters.orderedStream()
                .collect(Collectors.toList()));
    }


    @Bean
    @ConditionalOnMissingBean(ErrorDecoder.class)
    public ErrorDecoder errorDecoder() {
        return (methodKey, response) -> {
            final int httpStatus = response.status();
            // A missing body and a read failure both give an empty array, so reading the body
            // never throws out of the decoder.
            byte[] body = null == response.body() ? new byte[]{}
                    : Try.of(() -> Util.toByteArray(response.body().asInputStream()))
                    .getOrElse(new byte[]{});
            HttpStatus resolve = HttpStatus.resolve(httpStatus);
            // Codes HttpStatus does not know, such as 599, fall back to 500.
            resolve = null == resolve ? HttpStatus.INTERNAL_SERVER_ERROR : resolve;
            Response<Object> varResponse = Response.response(resolve);
            // Decoded with the platform default charset.
            final var orginalBody = 0 >= body.length ? "" : new String(body);
            if (StringUtils.hasText(orginalBody)) {
                // Bodies that are not valid Response JSON parse to null and leave the status-based
                // response in place.
                Response fromResponse = Try.of(() -> JsonUtils.parseTo(orginalBody, Response.class)).getOrNull();
                varResponse = null == fromResponse ? varResponse : fromResponse;
            }
            return new FeignDumplingsResponseException(varResponse, orginalBody);
        };
    }

    /**
     * Exception the decoder returns rather than throws; Feign throws it to the client caller. It
     * keeps both the resolved Response and the raw body text.
     */
    public static class FeignDumplingsResponseException extends Exception {
        Response<?> response;
        String orginalBody;

        public FeignDumplingsResponseException(Response<?> response, String orginalBody) {
            this.response = response;
            this.orginalBody = orginalBody;
        }

        public Response<?> getResponse() {
            return this.response;
        }

    }
}
