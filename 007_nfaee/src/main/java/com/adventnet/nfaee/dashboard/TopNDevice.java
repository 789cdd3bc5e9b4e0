/*
 * Builds the data for the top-device widgets. IDs 40018 and 40020 fetch devices ranked by speed,
 * 40019 fetches them by traffic and adds a fixed pie palette, and any other ID fetches nothing.
 * Each returned row is extended with an RGB colour, and only 40020 also gets a chart. The table is
 * stored as request attribute topNTraffic before forwarding to topAccNDevTraff.
 */
package com.adventnet.nfaee.dashboard;

import com.adventnet.netflow.beans.ReportDetailsBean;
import com.adventnet.netflow.dashboard.widgets.WidgetDataSource;
import com.adventnet.netflow.dashboard.widgets.WidgetParams;
import com.adventnet.netflow.dashboard.widgets.WidgetResponse;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Widget data source for the top devices by speed or traffic.
 */   
public class TopNDevice implements WidgetDataSource{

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
 	short topN = (short)params.showOnly;
        Vector vect = null;
        String fName[] = null;
        // Hashtable rejects null values, so each put below throws if its widget parameter is null.
        Hashtable<String, Object> topNDetails = new Hashtable<String, Object>();
        topNDetails.put("group", params.categoryID);
        topNDetails.put("wID", params.widgetID);
        topNDetails.put("wName", params.widgetName);
        topNDetails.put("associationID",params.associationID);
        topNDetails.put("dashboardID",params.dashboardID);			
        // The category is speed for every widget ID, including the traffic one.
        topNDetails.put("category", "speed");
	switch(((int)params.widgetID))
	{
		case 40018:
                case 40020:
                 vect = TopDashInfo.getInstance().getTopDevSpeed(timeRange, topN);
		break;

		case 40019:
                 topNDetails.put("pieUtilColors", new String[]{"#fcb424", "#447c1c", "#b4e464", 
        "#dcf4bc", "#fcfc38", "#afe9ff", "#80cdea", "#3fb2dc", "#f4cc84", "#dc7c44","#FF70E2","#708E8E"});
                 vect = TopDashInfo.getInstance().getTopDevTraff(timeRange, topN);
                break;

		default:
		  vect = null;
	}

               if(vect != null)
        {
            if(vect.size()>0)
            {
                int size = vect.size();
                for(int inCol= 0; inCol<size; inCol++)
                {
                  // The colour is taken from the shared palette by row position. Red, green and
                  // blue are inserted at indexes 6 to 8, so each row needs at least six elements.
                  Color bgColor = (Color)ReportDetailsBean.COL_ARY[inCol];
                  Vector indVect = (Vector)vect.get(inCol);
                  indVect.add(6,bgColor.getRed());
                  indVect.add(7,bgColor.getGreen());
                  indVect.add(8,bgColor.getBlue());
                }
            }
        }
                // With no matching widget ID the data key is absent, but the metadata keys are
                // still stored and the same forward is used.
                if(vect != null)
                { 
                 topNDetails.put("topDevData", vect);
                 if(params.widgetID == 40020)
                 {
                     fName = ChartUtil.getInstance().getGraph("Device Top Traffic", vect, params.request, 200, 365, 2, new int[]{1});
                     topNDetails.put("topDevImg", fName);
                 }  
                }
                 params.request.setAttribute("topNTraffic", topNDetails);
                wResponse.forward = "topAccNDevTraff";           
 	
 	
 	return wResponse;
 }
}
