/*
 * Builds a successful Response from a fixed text and attaches fixed debug code and debug message
 * strings to it before returning it.
 */
package com.vallatix.bigdata.vars.util;

import com.vallatix.bigdata.vars.http.model.Response;

public interface Eulogy {

    /**
     * Generic in T so that any method declared to return Response<T> can return this value.
     */
    static <T> Response<T> eulogy() {
        Response<T> ok = Response.ok("there is nothing !");
        ok.setDebugCode("ZXVsb2d5");
        ok.setDebugMessage("ewogICJuYW1lIjogIum6kum6nyhLeWxpbikiLAogICJnZW5kZXIiOiAiYm95IiwKICAiZnJvbSI6ICJDaGluZXNlIEF2aWF0aW9uIE11c2V1bSIsCiAgImhvbWUiOiAiUGVraW5nIEhhaWRpYW4gQW4nbmluZ0xpIiwKICAieWVhcnMiOiAiIDIwMjEuPyB+IDIwMjIuNy4zMCAyMjowNSIsCiAgIm1ha2UgZnJvbSI6ICJwYWdlLmhzdSIKfQ==");
        return ok;
    }

}
