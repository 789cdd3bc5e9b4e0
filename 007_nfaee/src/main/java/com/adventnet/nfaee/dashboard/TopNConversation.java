/*
 * Builds the data for the across-devices conversation widget, ID 40013, by fetching top
 * conversation rows from TopDashInfo. Each row is extended in place with a DSCP label, a formatted
 * traffic size and an RGB colour, and the rows are then passed to ChartUtil for a chart. The
 * results are gathered into one map, stored as the request attribute AcrossConvHash, and the
 * response forwards to topNConversation. Any other widget ID skips the query and leaves the rows
 * and chart null.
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

/**
 * Widget data source for the top conversations across devices.
 */
public class TopNConversation implements WidgetDataSource{

    /**
     * Created lazily by getBeans on first call, then reused for this instance.
     */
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
        WidgetResponse wResponse = new WidgetResponse();
        
        String appName = "";
        HashMap TopHash = new HashMap();
        Vector resultVect = null;
        String timeRange= params.timePeriod;
        // The configured row count is narrowed to short, so values above 32767 wrap around.
        short topN = (short)params.showOnly;
        String getWhat = "ipaddress";
        
        String showType = "pie";
        // String.valueOf turns a missing parameter into the text null, so an absent showType, or a
        // literal null in any case, keeps the pie default.
        if(!"null".equalsIgnoreCase(String.valueOf(params.request.getParameter("showType"))))
        {
            showType =  params.request.getParameter("showType");
        }     
        String chart[] = null;        
        
       if(params.widgetID == 40013){   
           appName = "AcrossConv";
           resultVect = TopDashInfo.getInstance().getTopConvInfo(timeRange, topN, getWhat);
                  
    
        if(resultVect != null)
        {
            if(resultVect.size()>0)
            { 
                int size = resultVect.size();
                for(int inn =0; inn < size; inn++){
                    // The palette colour is picked by the row's position, so row 0 gets the first
                    // colour.
                    Color bgColor = (Color)ReportDetailsBean.COL_ARY[inn];
                    Vector indVect = (Vector)resultVect.get(inn);
                    // Column 4 holds a DSCP code; when NetFlowUtil knows a name for it, the name
                    // replaces the code in place, otherwise the raw code stays.
                    String dscpPoint = (String)indVect.get(4);          
                    if(NetFlowUtil.dscpMapHash.containsKey(dscpPoint))
                    {
                        indVect.set(4, NetFlowUtil.dscpMapHash.get(dscpPoint));
                    }            
                    // Column 5 must be a numeric string. For example, 2048 parses to 2048.0, and
                    // its formatted size is inserted at index 6, which needs at least six elements
                    // and shifts later ones right.
                    indVect.add(6, ReportDetailsUtil.getInstance().getKiloMegaBytes( Double.parseDouble((String)indVect.get(5)) ));
                    indVect.add(7,bgColor.getRed() );
                    indVect.add(8,bgColor.getGreen() );
                    indVect.add(9,bgColor.getBlue() );
                }

                 Vector getHash = resultVect;

                 chart = ChartUtil.getInstance().getGraph(appName, getHash, params.request, 200, 365, 5, new int[]{0, 1, 2, 3, 4});

            }
        }
       }       
        try{    
                // The rows are stored under the entity name, so the view finds them through the
                // value under entity.
                TopHash.put("entity", appName);	
		TopHash.put(appName, resultVect);			
		TopHash.put("category", new Integer(params.categoryID));
		TopHash.put("wID", params.widgetID);
		TopHash.put("wName", params.widgetName);         
                TopHash.put("associationID",params.associationID);
                TopHash.put("dashboardID",params.dashboardID);                           
                TopHash.put("timeRange", timeRange);
                TopHash.put("getWhat", getWhat);
                TopHash.put("showType",showType);
                TopHash.put("chart", chart);        
                params.request.setAttribute("AcrossConvHash",TopHash);
                wResponse.forward = "topNConversation";
        }
            catch(Exception ee)
            {
                // If filling the map throws, the request gets only the widget's identifying values
                // and forwards to its configuration page.
                params.request.setAttribute("wID", params.widgetID);
                params.request.setAttribute("wName", params.widgetName);	
                params.request.setAttribute("associationID",params.associationID);
                params.request.setAttribute("category", new Integer(params.categoryID));
                wResponse.forward = "configureWidget";
            }         
        return wResponse;
    }            
}
