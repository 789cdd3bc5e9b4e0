/* Stand-in for the host product's (OpManager) dashboard widget framework, the part that calls a widget's data
 * source: a request to /widgets names the data source class (parameter dataSource) and the widget (widgetID,
 * widgetName, timePeriod, showOnly, categoryID, associationID, dashboardID); the servlet fills WidgetParams from it,
 * calls generateReports and answers as JSON the view to forward to ("forward") and the request attributes the data
 * source set ("attributes"), which the host's view would show. register adds it, with sessions for the charts, to
 * the start's Jetty context. */
package com.adventnet.netflow.dashboard.widgets;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

public class WidgetServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");

    public static void register(ServletContextHandler context) {
        if (context.getSessionHandler() == null) {
            context.setSessionHandler(new SessionHandler());
        }
        context.addServlet(new ServletHolder(new WidgetServlet()), "/widgets");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WidgetParams params = new WidgetParams();
        params.request = request;
        params.widgetID = Long.parseLong(request.getParameter("widgetID"));
        params.widgetName = request.getParameter("widgetName");
        params.timePeriod = request.getParameter("timePeriod");
        params.showOnly = Integer.parseInt(value(request, "showOnly", "10"));
        params.categoryID = Integer.parseInt(value(request, "categoryID", "0"));
        params.associationID = Long.parseLong(value(request, "associationID", "0"));
        params.dashboardID = Long.parseLong(value(request, "dashboardID", "0"));
        Set<String> before = new HashSet<String>(Collections.list(request.getAttributeNames()));
        JSONObject answer = new JSONObject();
        try {
            WidgetDataSource source = Class.forName(request.getParameter("dataSource")).asSubclass(WidgetDataSource.class).getDeclaredConstructor().newInstance();
            WidgetResponse widgetResponse = source.generateReports(params);
            answer.put("forward", widgetResponse == null ? JSONObject.NULL : widgetResponse.forward);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Widget " + params.widgetID + " failed", e);
            throw new IOException("Widget " + params.widgetID + " failed", e);
        }
        JSONObject attributes = new JSONObject();
        for (String name : Collections.list(request.getAttributeNames())) {
            if (!before.contains(name)) {
                attributes.put(name, JSONObject.wrap(request.getAttribute(name)));
            }
        }
        answer.put("attributes", attributes);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(answer.toString());
    }

    private static String value(HttpServletRequest request, String name, String dflt) {
        String value = request.getParameter(name);
        return value == null ? dflt : value;
    }
}
