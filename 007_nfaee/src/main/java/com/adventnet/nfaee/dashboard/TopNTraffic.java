/*
 * Builds the data for twelve top-traffic widgets, IDs 40001 to 40012, in four groups of three:
 * octet volume, speed, utilization and packet counts. Within each group the first ID queries
 * TopDashInfo with direction 0, the second with 1 and the third with the default 2. Each group
 * sets the category label for the view, and only the volume group converts its rows with calc_MB.
 * The results go into a table stored as request attribute topNTraffic, and the response forwards
 * to topNTraffic.
 */
package com.adventnet.nfaee.dashboard;

import com.adventnet.netflow.dashboard.widgets.WidgetDataSource;
import com.adventnet.netflow.dashboard.widgets.WidgetParams;
import com.adventnet.netflow.dashboard.widgets.WidgetResponse;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Widget data source for the top traffic by volume, speed, utilization or packets.
 */
public class TopNTraffic implements WidgetDataSource{

 /**
 * Builds the report data for the widget.
 * @param params WidgetParams
 * @return WidgetResponse
 * @throws java.lang.Exception
 */
    @SuppressWarnings("unchecked")
 public WidgetResponse generateReports(WidgetParams params) throws Exception {
 	
        WidgetResponse wResponse = new WidgetResponse();
        String timeRange= params.timePeriod;
	// This default is kept by the third widget of each group; the first and second overwrite it.
	Short direction = new Short((short) 2); 
	short topN = (short)params.showOnly;
        // Starts as an empty vector, so an unmatched widget ID stores an empty result and no
        // category key.
        Vector rest = new Vector();
        // Hashtable rejects null values, so a null widget parameter throws here, outside the try
        // block below.
        Hashtable<String, Object> topNDetails = new Hashtable<String,Object>();
        topNDetails.put("group", params.categoryID);
        topNDetails.put("wID", params.widgetID);
        topNDetails.put("wName", params.widgetName);	
        topNDetails.put("associationID",params.associationID);
        topNDetails.put("dashboardID", params.dashboardID);
        topNDetails.put("timeFrame", timeRange);
        try{
           switch (((int) params.widgetID))
            {
		case 40001:
		direction = new Short((short) 0); 
		rest = TopDashInfo.getInstance().getTopTrafficOctet(timeRange, direction, topN);
                // calc_MB works on the returned rows before they are stored; the speed,
                // utilization and packet cases skip it.
                TopDashInfo.getInstance().calc_MB(rest);                
                topNDetails.put("category", "volume");
		break;

		case 40002:
		direction = new Short((short) 1); 
		rest = TopDashInfo.getInstance().getTopTrafficOctet(timeRange, direction, topN);
                TopDashInfo.getInstance().calc_MB(rest);
                topNDetails.put("category", "volume");
		break;

		case 40003:
		rest = TopDashInfo.getInstance().getTopTrafficOctet(timeRange, direction, topN);
                TopDashInfo.getInstance().calc_MB(rest);
                topNDetails.put("category", "volume");
		break;

		case 40004:
		direction = new Short((short) 0);
		rest = TopDashInfo.getInstance().getTopTrafficSpeed(timeRange, direction, topN);
                topNDetails.put("category", "speed");
		break;

		case 40005:
		// For example, widget 40005 sets direction 1, asks for speed and gets the category speed.
		direction = new Short((short) 1);
		rest = TopDashInfo.getInstance().getTopTrafficSpeed(timeRange, direction, topN);
                topNDetails.put("category", "speed");
		break;

		case 40006:
		rest = TopDashInfo.getInstance().getTopTrafficSpeed(timeRange, direction, topN);
                topNDetails.put("category", "speed");
		break;

		case 40007:
		direction = new Short((short) 0);
		rest = TopDashInfo.getInstance().getTopTrafficUtil(timeRange, direction, topN);
                topNDetails.put("category", "percentage");
		break;

		case 40008:
		direction = new Short((short) 1);
		rest = TopDashInfo.getInstance().getTopTrafficUtil(timeRange, direction, topN);
                topNDetails.put("category", "percentage");
		break;

		case 40009:
		rest = TopDashInfo.getInstance().getTopTrafficUtil(timeRange, direction, topN);
                topNDetails.put("category", "percentage");
		break;

		case 40010:
		direction = new Short((short) 0);
		rest = TopDashInfo.getInstance().getTopTrafficPacket(timeRange, direction, topN);
                topNDetails.put("category", "Packets");
		break;

		case 40011:
		direction = new Short((short) 1);
		rest = TopDashInfo.getInstance().getTopTrafficPacket(timeRange, direction, topN);
                topNDetails.put("category", "Packets");
		break;

		case 40012:
		rest = TopDashInfo.getInstance().getTopTrafficPacket(timeRange, direction, topN);
                topNDetails.put("category", "Packets");
		break;
            }
                // A null result is left out rather than put, since Hashtable would throw on it.
                if(rest != null)
                {
                topNDetails.put("rest_Vector", rest);
                }
                params.request.setAttribute("topNTraffic", topNDetails);
                wResponse.forward = "topNTraffic";           
 	} catch(Exception e)
 	{
 		// On failure the trace is printed, and the response is returned without its forward set
 		// here.
 		e.printStackTrace();
 	}
 	return wResponse;
 }
}
