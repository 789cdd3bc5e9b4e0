/* Stand-in for the host product's (OpManager) dashboard WidgetDataSource: a widget's data provider; the host's
 * widget framework calls generateReports and forwards to the view named in the response. */
package com.adventnet.netflow.dashboard.widgets;

public interface WidgetDataSource {

    WidgetResponse generateReports(WidgetParams params) throws Exception;
}
