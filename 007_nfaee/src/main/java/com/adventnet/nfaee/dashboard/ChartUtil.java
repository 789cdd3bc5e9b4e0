/*
 * Builds a 3D pie chart of per-entity traffic from report rows and saves it as a PNG for a web
 * session. getGraph calls getDashboardPieChart, which adds up a numeric column and labels each
 * slice by joining the chosen columns with "-", then passes the dataset to a lazily created
 * ReportDetailsBean. The image goes to the temp directory, is handed to the bean's
 * registerChartForDeletion with the session, and an image map is built from the render info. One
 * lazily created instance is shared through getInstance.
 */
package com.adventnet.nfaee.dashboard;

import com.adventnet.netflow.beans.ReportDetailsBean;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.PieDataset;

public class ChartUtil{
	private static ChartUtil chart = null;
	private ChartUtil(){}

	public static ChartUtil getInstance(){
		if ( chart == null )
		{
			chart = new ChartUtil();
		}
		return chart;
	}

	private ReportDetailsBean reportDetailsBean=null;
	public ReportDetailsBean getBeans(){
		if(reportDetailsBean==null)
		{
			reportDetailsBean = new ReportDetailsBean();
		}
		return reportDetailsBean;
	}
	private class PieToolTipImpl implements PieToolTipGenerator{
		float totalTraff=0;
		/**
		 * Shows a slice as a whole percentage of totalTraff: a value of 25 out of 200 gives
		 * 25*100/200 = 12.5, which rounds to "key = 13%".
		 */
		public String generateToolTip(PieDataset result, java.lang.Comparable key) {
			String entity = (String)key;
			double value = ((Double)result.getValue(key)).doubleValue();
			return entity+" = "+(int)Math.round((value*100)/totalTraff)+"%";
		}		
	}
	public static final java.awt.Color COL_ARY[] = {new Color(222, 90, 85),new Color(233, 210, 82),new Color(105, 187, 41), new Color(215, 124, 69), new Color(226, 124, 86), new Color(105, 209, 200),
    new Color(119, 210, 107), new Color(197, 210, 105), new Color(211, 150, 106), new Color(210, 106, 107), new Color(211, 150, 106)};
	
	public JFreeChart getDashboardPieChart(Vector resultVect, HttpSession session, String appName,int octetPosition, int[] entityPositions){
		DefaultPieDataset result = new DefaultPieDataset();
		double topNTraff=0;
		float totalTraffic=0;
		double traffindapp=0;
		String entity="";
		Vector contentVect=null;
		for(int i=0; i<resultVect.size();i++){
			contentVect=(Vector)resultVect.get(i);
			// The octet column must hold a numeric string; a parse failure throws
			// NumberFormatException, which getGraph catches before returning null.
			traffindapp= Double.parseDouble((String)contentVect.get(octetPosition));
			totalTraffic=(float)(totalTraffic+traffindapp);
			// Positions {0,2} on the row ["a","x","b"] give the label "a-b"; a row with a label
			// already seen replaces that slice's value, while totalTraffic still adds every row.
			entity=(String)contentVect.get(entityPositions[0]);
			for(int indPos=1; indPos<entityPositions.length; indPos++){
				entity=entity+"-"+(String)contentVect.get(entityPositions[indPos]);
			}
			result.setValue(entity,traffindapp);
		}
		
		PieToolTipImpl ttp = new PieToolTipImpl();
		// The tooltip divides by this total, so it must be set before the chart is rendered.
		ttp.totalTraff = totalTraffic;
		return getBeans().get3DPieChart(result,null,ttp,null,appName,ReportDetailsBean.COL_ARY,null,"-1",false,"");
	}
	
	public String[] getGraph(String appName, Vector resultVect, HttpServletRequest request, int height, int width,int octetPosition, int[] entityPositions){
		String filePNGName="";
		String useMap="";
		try{

		org.jfree.chart.JFreeChart chart = getDashboardPieChart(resultVect,request.getSession(true),appName,octetPosition,entityPositions);
		
		// The current time in milliseconds makes each chart's temp file prefix distinct.
		String filenamePrefix = "pieChart"+String.valueOf(System.currentTimeMillis());
	    org.jfree.chart.servlet.ServletUtilities.setTempFilePrefix(filenamePrefix);
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		filePNGName = ServletUtilities.saveChartAsPNG(chart, width, height, info, request.getSession());
		getBeans().registerChartForDeletion(new File(System.getProperty("java.io.tmpdir"), filePNGName),request.getSession());
		useMap = ChartUtilities.getImageMap(filePNGName, info);
		}catch(Exception ee){
			ee.printStackTrace();
			return null;
		}
		// Returns the PNG file name, the DisplayChart URL under the context path and the image
		// map; any exception above yields null instead.
		return new String[] {filePNGName, request.getContextPath() + "/servlet/DisplayChart?filename="+filePNGName,useMap};
	}
}
