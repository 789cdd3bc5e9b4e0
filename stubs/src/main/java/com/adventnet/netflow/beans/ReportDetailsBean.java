/* Stand-in for the host product's (NetFlow Analyzer) ReportDetailsBean: report charts drawn with jfreechart and
 * saved as PNG files in the temporary directory (removed with the session), and per device flow details computed
 * from SrcIf10Min / NetFlow_Interface. */
package com.adventnet.netflow.beans;

import com.adventnet.netflow.utils.DBQueryUtil;

import java.awt.Color;
import java.awt.Paint;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.servlet.ChartDeleter;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.PieDataset;

public class ReportDetailsBean {

    /** Colours of the chart sections, in order. */
    public static final Color[] COL_ARY = {new Color(65, 105, 225), new Color(255, 140, 0), new Color(46, 139, 87),
        new Color(220, 20, 60), new Color(147, 112, 219), new Color(0, 191, 255), new Color(218, 165, 32),
        new Color(255, 105, 180), new Color(128, 128, 0), new Color(70, 130, 180), new Color(210, 105, 30),
        new Color(60, 179, 113), new Color(199, 21, 133), new Color(112, 128, 144), new Color(244, 164, 96)};

    /** A 3D pie chart of the dataset, sections coloured in turn from colors. */
    public JFreeChart get3DPieChart(PieDataset dataset, String subTitle, PieToolTipGenerator toolTips, String urlPrefix, String title,
            Paint[] colors, String unit, String deviceID, boolean legend, String timeZone) {
        JFreeChart chart = ChartFactory.createPieChart3D(title, dataset, legend, toolTips != null, false);
        PiePlot plot = (PiePlot) chart.getPlot();
        for (int i = 0; colors != null && i < dataset.getItemCount(); i++) {
            plot.setSectionPaint(i, colors[i % colors.length]);
        }
        if (toolTips != null) {
            plot.setToolTipGenerator(toolTips);
        }
        return chart;
    }

    /** A bar chart of rows {octets, name}, saved as PNG; returns the file name in the temporary directory. */
    public String getAppBarChart(Vector rows, HttpSession session, String chartName, int width, int height) throws IOException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (Object r : rows) {
            Vector row = (Vector) r;
            dataset.addValue(Double.parseDouble(String.valueOf(row.get(0))), "Traffic", String.valueOf(row.get(1)));
        }
        JFreeChart chart = ChartFactory.createBarChart(null, null, "Bytes", dataset, PlotOrientation.VERTICAL, false, true, false);
        return ServletUtilities.saveChartAsPNG(chart, width, height, session);
    }

    /** Deletes the chart file when the session ends. */
    public void registerChartForDeletion(File chart, HttpSession session) {
        if (session == null) {
            return;
        }
        ChartDeleter deleter = (ChartDeleter) session.getAttribute("JFreeChart_Deleter");
        if (deleter == null) {
            deleter = new ChartDeleter();
            session.setAttribute("JFreeChart_Deleter", deleter);
        }
        deleter.addChart(chart.getName());
    }

    /** {router id, from, to, packets} of the device's interfaces (interfaceID 0: all) in the period. */
    public ArrayList getFlowDetails(int routerID, int interfaceID, long[] period, int type) {
        LinkedList<Object> values = GenerateQuery.period(period[0], period[1]);
        values.add(routerID);
        String sql = "select sum(s.PACKETS) from SrcIf10Min s inner join NetFlow_Interface i on i.INTERFACE_ID=s.SRC_IF"
                + " where s.COLLECTION_TIME >= ? and s.COLLECTION_TIME < ? and i.ROUTER_ID=?";
        if (interfaceID != 0) {
            sql += " and i.INTERFACE_ID=?";
            values.add(interfaceID);
        }
        ArrayList<Object> details = new ArrayList<Object>();
        details.add(routerID);
        details.add(period[0]);
        details.add(period[1]);
        details.add(DBQueryUtil.getInstance().getLong(sql, values));
        return details;
    }
}
