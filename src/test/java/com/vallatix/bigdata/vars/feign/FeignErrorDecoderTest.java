/*
 * Exercises the library's Feign error decoder and FeignDumplingsResponseRunner against a loopback
 * HTTP server that replies with whatever status and body the test requests. An error body that
 * parses as a Response comes back as that Response. Any other body yields only the status code and
 * its reason. unpackageException finds a Response through a wrapping exception and gives null when
 * there is none. of falls back to code 417 when nothing in the thrown chain holds a Response.
 */
package com.vallatix.bigdata.vars.feign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.sun.net.httpserver.HttpServer;
import com.vallatix.bigdata.vars.feign.advices.FeignClientConfiguration;
import com.vallatix.bigdata.vars.http.model.Response;
import com.vallatix.bigdata.vars.util.FeignDumplingsResponseRunner;

import feign.Feign;
import feign.Param;
import feign.RequestLine;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A real Feign client with the library's error decoder against a small HTTP server on loopback,
 * which answers GET /{status} with that status and the request's "body" query as its body.
 */
class FeignErrorDecoderTest {

    interface Remote {
        @RequestLine("GET /{status}?body={body}")
        Response<Object> call(@Param("status") int status, @Param("body") String body);
    }

    static HttpServer server;
    static Remote remote;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which the client reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Everything after body= becomes the reply body; the pattern also accepts body with no
            // equals sign.
            byte[] body = (null == query ? "" : query.replaceFirst("^body=?", "")).getBytes(StandardCharsets.UTF_8);
            // The path without its slash is the status, so /409 answers 409. A length of -1 tells
            // HttpServer there is no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), 0 == body.length ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        remote = Feign.builder()
                .errorDecoder(new FeignClientConfiguration().errorDecoder())
                .target(Remote.class, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void errorReplyCarryingAResponseGivesThatResponse() {
        Response<Object> response = FeignDumplingsResponseRunner.of(() -> remote.call(409, "{\"code\":409,\"message\":\"taken\",\"debugCode\":\"D1\"}"));
        assertThat(response.getCode()).isEqualTo(409);
        assertThat(response.getMessage()).isEqualTo("taken");
        assertThat(response.getDebugCode()).isEqualTo("D1");
    }

    @Test
    void errorReplyWithoutAResponseGivesItsStatusOnly() {
        Response<Object> plain = FeignDumplingsResponseRunner.of(() -> remote.call(502, "upstream down"));
        assertThat(plain.getCode()).isEqualTo(502);
        assertThat(plain.getMessage()).isEqualTo("Bad Gateway");
        // 599 is not a standard status; the test expects code 500 for it.
        Response<Object> unknown = FeignDumplingsResponseRunner.of(() -> remote.call(599, ""));
        assertThat(unknown.getCode()).isEqualTo(500);
    }

    @Test
    void unpackageFindsTheResponseDownTheCauseChainAndOfFallsBackTo417() {
        Throwable thrown = catchThrowable(() -> remote.call(404, ""));
        // The Feign exception is wrapped once so the Response has to be found through the cause
        // chain; an exception with no Response in it gives null.
        assertThat(FeignDumplingsResponseRunner.unpackageException(new IllegalStateException(thrown)).getCode()).isEqualTo(404);
        assertThat(FeignDumplingsResponseRunner.unpackageException(new IllegalStateException())).isNull();
        assertThat(FeignDumplingsResponseRunner.of(() -> {
            throw new IllegalStateException();
        }).getCode()).isEqualTo(417);
    }
}
