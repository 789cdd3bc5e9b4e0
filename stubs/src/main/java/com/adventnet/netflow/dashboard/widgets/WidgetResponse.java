/* Stand-in for the host product's (OpManager) dashboard WidgetResponse: the view the framework forwards to. */
package com.adventnet.netflow.dashboard.widgets;

public class WidgetResponse {

    public String forward;
}
