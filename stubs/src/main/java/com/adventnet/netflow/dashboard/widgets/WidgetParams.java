/* Stand-in for the host product's (OpManager) dashboard WidgetParams: what the widget framework passes to a
 * widget data source. */
package com.adventnet.netflow.dashboard.widgets;

import javax.servlet.http.HttpServletRequest;

public class WidgetParams {

    public HttpServletRequest request;
    public String timePeriod;
    public int showOnly;
    public long widgetID;
    public String widgetName;
    public int categoryID;
    public long associationID;
    public long dashboardID;
}
