/* Stand-in for the host product's (NetFlow Analyzer) API JsonResponse: writes a JSON answer to the response. */
package com.adventnet.netflow.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonResponse {

    /** Writes the JSON text as the response (the format argument is not used here). */
    public void sendApiResponse(HttpServletResponse response, String json, String format, HttpServletRequest request) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
