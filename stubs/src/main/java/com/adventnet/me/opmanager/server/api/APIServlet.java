/* Stand-in for the host product's (OpManager) own web API under /api/json/...: the configuration a collector
   replays from its Central Server and the requests a Central Server proxies reach it. It records each request it
   gets (method, path, parameters, headers) and answers with what it received, as JSON. */
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIServlet extends HttpServlet {

    private static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();

    /** The requests received so far, oldest first. */
    public static List<JSONObject> getReceivedRequests() {
        return Collections.unmodifiableList(RECEIVED);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject received = new JSONObject();
        received.put("method", request.getMethod());
        received.put("path", request.getRequestURI());
        JSONObject params = new JSONObject();
        for (String name : request.getParameterMap().keySet()) {
            params.put(name, new JSONArray(request.getParameterValues(name)));
        }
        received.put("parameters", params);
        JSONObject headers = new JSONObject();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, request.getHeader(name));
        }
        received.put("headers", headers);
        RECEIVED.add(received);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(received.toString());
    }
}
