/*
 * Builds the data for three top-N widgets: 40014 ranks applications, 40015 protocols and 40016 QoS
 * values, each fetched from TopDashInfo. When rows come back, a bar chart image is first rendered
 * from them. Each row is then extended in place with a QoS label where it applies, a formatted
 * traffic size and an RGB colour, and ChartUtil draws a graph from the extended rows. All results
 * go into the map the request holds as TopHash, and the response always forwards to topNStats.
 */
package com.adventnet.nfaee.dashboard;

import com.adventnet.netflow.beans.ReportDetailsBean;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.dashboard.widgets.WidgetDataSource;
import com.adventnet.netflow.dashboard.widgets.WidgetParams;
import com.adventnet.netflow.dashboard.widgets.WidgetResponse;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Widget data source for the top applications, protocols and QoS values.
 */
public class TopStats implements WidgetDataSource{

    private ReportDetailsBean reportDetailsBean = null;

    public ReportDetailsBean getBeans(){
        if(this.reportDetailsBean == null){
            this.reportDetailsBean = new ReportDetailsBean();
        }
        return this.reportDetailsBean;
    }
        /**
         * Builds the report data for the widget.
         * @param params WidgetParams
         * @return WidgetResponse
         * @throws java.lang.Exception
         */
        @SuppressWarnings("unchecked")
        public WidgetResponse generateReports(WidgetParams params) throws Exception {
            HttpServletRequest requests = params.request;
            WidgetResponse wResponse = new WidgetResponse();
            String appName = "";
            String timeRange= params.timePeriod;
            String filePNGName =  null;
            short displayRange = (short)params.showOnly;
            long widgetID = params.widgetID;
            Vector resVec = null;        
            HashMap hash = new HashMap();
            // The map is attached before it is filled, so the entries put below are the ones the
            // view reads through the same reference.
            params.request.setAttribute("TopHash", hash);
    
            String showType = "pie";
            // String.valueOf maps a missing parameter to the text null, so an absent showType
            // keeps the pie default.
            if(!"null".equalsIgnoreCase(String.valueOf(params.request.getParameter("showType"))))
            {
                showType =  params.request.getParameter("showType");
            }
        
        if(widgetID == 40014){
            appName = "AcrossApp";
            resVec = TopDashInfo.getInstance().getTopAppInfo(timeRange,displayRange);
            
        }
        else if(widgetID == 40015){
            appName = "AcrossProt";            
            resVec = TopDashInfo.getInstance().getTopProtInfo(timeRange,displayRange);
            
        }
        else if(widgetID == 40016){
            appName = "AcrossQoS";            
            resVec = TopDashInfo.getInstance().getTopQoSInfo(timeRange,displayRange);            
          
        }
        wResponse.forward = "topNStats";
        String chart[] = null;       
        if(resVec != null)
        {
            if(resVec.size()>0)
            {
                // The bar chart is built from the rows before the loop below inserts columns into
                // them.
                filePNGName = this.getBeans().getAppBarChart(resVec, requests.getSession(true), "devSnapShot", 450, 200);
                for(int i = 0; i < resVec.size();i++)
                {
                    Color bgColor = (Color)ReportDetailsBean.COL_ARY[i];
                    Vector inVec = (Vector)resVec.get(i);
                    if(widgetID == 40016)
                    {
                        // For QoS rows, a known DSCP code at index 1 gets its name inserted at
                        // index 1, which pushes the code itself to index 2.
                        if(NetFlowUtil.dscpMapHash.containsKey(inVec.get(1)))
                        {
                            String entity1 = (String)(NetFlowUtil.dscpMapHash.get(inVec.get(1)));
                            inVec.add(1, entity1);
                        }
                    }                
                    // Index 0 must be a numeric string. For example, 1024 parses to 1024.0, and
                    // its formatted size is inserted at index 2, after any QoS name.
                    String traffic = ReportDetailsUtil.getInstance().getKiloMegaBytes(Double.parseDouble( (String)inVec.get(0) ));
                    inVec.add(2, traffic);
                    // Red, green and blue follow at indexes 3 to 5, using the palette colour at
                    // the row's position.
                    inVec.add(3,bgColor.getRed());
                    inVec.add(4,bgColor.getGreen());
                    inVec.add(5,bgColor.getBlue());
                }          

                 Vector getHash = resVec;
                 chart = ChartUtil.getInstance().getGraph(appName, getHash, params.request, 200, 365, 0, new int[]{1, 2});
             }
        }
        
        // For an unmatched widget ID, entity is empty and the rows, image name and chart stay
        // null.
        hash.put("entity",appName);
        hash.put("ResultVector",resVec);
        hash.put("wID", params.widgetID);
        hash.put("wName", params.widgetName);
        hash.put("TimeRange",params.timePeriod);
        hash.put("associationID",params.associationID);
        hash.put("dashboardID",params.dashboardID);
        hash.put("appFileName", filePNGName);
        hash.put("showType",showType);
        hash.put("chart", chart);
        return wResponse;
 }
}
