/*
 * Builds SQL for the dashboard's top-N widgets over summary tables, runs it through DBQueryUtil
 * and rewrites the returned rows into display values. Most queries first resolve a table through
 * TopDBoardUtil.getTableName with a widget key and a time frame, and a null table name comes back
 * as a null query and a null result. NetFlowUtil.dbType decides the dialect: 1 puts "Top n" after
 * select and orders by the expression, any other value orders by the alias and appends "limit n".
 * Interface traffic queries read thread-local credentials and, for non-administrator client
 * requests, join GroupRouterMap to keep only routers in the caller's groups. The single instance
 * comes from getInstance.
 */
package com.adventnet.nfaee.dashboard;

import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;

import java.util.Vector;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TopDashInfo {
  
    /**
     * Widget keys passed to TopDBoardUtil.getTableName to pick the summary table for a widget and
     * time frame.
     */
    public static final String TOP_APP = "TopApp";
    public static final String TOP_QOS = "TopQos";
    public static final String TOP_CONV = "TopConv";
    public static final String TOP_PROT = "TopProt";
    public static final String TOP_TRAFF_UTIL = "TopUtil";
    public static final String TOP_TRAFF_OCT = "TopOctet";
    public static final String TOP_TRAFF_PKT = "TopPacket";
    public static final String TOP_DEV_TRAFF = "TopDevTraff";
    public static final String INTF_LH_TRAFF = "IntfTraffLH";
    public static final String INTF_L6H_TRAFF = "IntfTraffL6H";
    public static final String INTF_L24_TRAFF = "IntfTraffL24H";
    public static final String AVC_APP = "AvcApp";
    public static final String ACROSS_APP = "AcrossApp";
    public static final String ACROSS_QOS = "AcrossQos";
    
    /**
     * Column count passed to DBQueryUtil.getResult for interface traffic rows, matching the six
     * leading columns (router id, interface id, display name, link name, in value, out value)
     * selected by getTraffQuery and getTraffQuery1.
     */
    private static final int NO_COL=6;
    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.nfaee"); 
    
    /**
     * Private so instances only come from getInstance.
     */
    private TopDashInfo() {
    }
    
	/**
	 * Returns rows of summed octets and protocol name, or null when no table is mapped for the
	 * time frame.
	 */
	public Vector getTopProtInfo(String timeFrame, int limitcount) {
	     String qry = getTopProt(timeFrame, limitcount);
	     if(qry==null){
		 return null;
	     }
	     int col_no=2;
	     return DBQueryUtil.getInstance().getResult(qry, col_no);
	  }
    
    public String getTopProt(String timeframe,int limitcount){
  		String tblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_PROT, timeframe);
  		if(tblNm == null){
  		    return null;
  		}
  		// With limitcount 5 and dbType 1 this gives "select  Top 5 SUM(OCTETS) as oct,
  		// PROTOCOLNAME from T group by PROTOCOLNAME order by  SUM(OCTETS) desc "; otherwise
  		// "select SUM(OCTETS) as oct, PROTOCOLNAME from T ... order by  oct desc limit 5".
  		return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+"SUM(OCTETS) as oct, PROTOCOLNAME from "+tblNm+" group by PROTOCOLNAME" +
  		" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
  	}   
    
    public Vector getTopQoSInfo(String timeFrame, short limitcount) {
        String qry = getTopQoS(timeFrame, limitcount);
        if(qry==null){
        return null;
        }
        int col_no=2;
        return DBQueryUtil.getInstance().getResult(qry, col_no);
    }
    
    /**
     * Same query shape as getTopProt, grouped by DSCP instead of protocol name.
     */
    public String getTopQoS(String timeframe, short limitcount) {
		String tblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_QOS, timeframe);
		if(tblNm == null){
		    return null;
		}
		return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+"SUM(OCTETS) as oct, DSCP from "+tblNm+" group by DSCP" +
		" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
	}
	
	public Vector getTopAppInfo(String timeFrame, short limitcount) {
	     String qry = getTopApp(timeFrame, limitcount);
	     if(qry==null){
		 return null;
	     }
	     int col_no=2;
	     return DBQueryUtil.getInstance().getResult(qry, col_no);
	  }
	 
	  /**
	   * Same query shape as getTopProt, grouped by APP_NAME.
	   */
	  public String getTopApp(String timeframe,short limitcount){
		String tblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_APP, timeframe);
		if(tblNm == null){
		    return null;
		}
		return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+"SUM(OCTETS) as oct,APP_NAME from "+tblNm+" group by APP_NAME"+
		" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
	   }
	  
	  /**
	   * Six columns per row: source, destination, application, protocol name, DSCP and summed
	   * octets.
	   */
	  public Vector getTopConvInfo(String timeFrame, short limitcount, String getWhat) {
		int col_no=6;
	    	String query = getTopConv(timeFrame, limitcount, getWhat);
	     if(query == null){
		 return null;
	    	}
	    	NFLOGGER.fine("DE Dash Conv Query :"+query);
	    	return DBQueryUtil.getInstance().getResult(query, col_no);
         }
	  
	  
	  public String getTopConv(String timeframe,short limitcount,String getWhat){
		String lookupTblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_CONV, timeframe);
		if(lookupTblNm == null){
		    return null;
		}
		// getWhat equal to "dnsname" in any case selects and groups by the DNS name columns; any
		// other value groups by the raw addresses and selects them through NetFlowUtil.INET_NTOA.
		// getWhat must be non-null. The ProtocolMap join on PROT_ID supplies PROTOCOLNAME.
		return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+""+(getWhat.equalsIgnoreCase("dnsname")?"SRC_DNS,DST_DNS,":NetFlowUtil.INET_NTOA+"(SRC_ADDR)," +
				NetFlowUtil.INET_NTOA+"(DST_ADDR),")+"APP_NAME,PROTOCOLNAME,DSCP,"+"SUM(OCTETS) as oct from "+lookupTblNm+" INNER JOIN ProtocolMap on "+lookupTblNm+".PROT_ID=ProtocolMap.PROT_ID  group by "+(getWhat.equalsIgnoreCase("dnsname")?"SRC_DNS,DST_DNS,":"SRC_ADDR,DST_ADDR,")+"APP_NAME,PROTOCOLNAME,DSCP" +
				" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
	  }
	     
	  /**
	   * Resolves the table through getCSAllIntfTraffTableName rather than a TOP_TRAFF_OCT lookup
	   * and builds the query with getTraffQuery1, so rows are not filtered by DIRECTION. Returns
	   * null for an unrecognised time frame or a non-administrator request without group roles.
	   */
	  public Vector getTopTrafficOctet(String timeframe, short direction, short limitcount) {
	   	String tblNm = getCSAllIntfTraffTableName(timeframe);
	   	NFLOGGER.finer("Across Inf tableName "+tblNm);
	    	if(tblNm == null){
		    return null;
	    	}
	    	// Order matters: index 0 and 1 are the in and out columns, index 2 the combined
	    	// expression used only when direction is 2.
	    	String[] col = {"IN_OCTETS","OUT_OCTETS","(IN_OCTETS+OUT_OCTETS)"};
	    	String qry = getTraffQuery1(tblNm, direction, col, limitcount);
	    	NFLOGGER.finer("Across Inf Query "+qry);
	    	if(qry == null){
		    return null;
	    	}
	    	return DBQueryUtil.getInstance().getResult(qry, NO_COL);

	 }

	 /**
	  * Replaces columns 4 and 5 (in and out values) of each row in place with byte sizes formatted
	  * by ReportDetailsUtil; both must hold numeric strings or parseDouble throws. A null list is
	  * ignored.
	  */
	 public void calc_MB(Vector result) {
		if(result==null){
		 return;
		}
		for(int i=0;i<result.size();i++){
		    Vector rest = new Vector();
		    rest = (Vector)result.get(i);
		    String temp,temp1;
		    temp = (String)rest.get(4);
			temp1 = (String)rest.get(5);
			rest.set(4,ReportDetailsUtil.getInstance().getKiloMegaBytes(Double.parseDouble(temp)));
			rest.set(5,ReportDetailsUtil.getInstance().getKiloMegaBytes(Double.parseDouble(temp1)));
		  } 
	  	}	
		
     /**
      * Converts the octet rows to formatted rates in place; a null result passes through
      * unchanged.
      */
     public Vector getTopTrafficSpeed(String timeframe, short direction, short limit) {
	   	Vector vect = getTopTrafficOctet(timeframe, direction, limit);
	 	calSpeed(vect, timeframe);
	   	return vect;
	 }
	 /**
	  * Picks the divisor in seconds: 86400 for "last24hour" or "Daily", 21600 for "last6hour" or
	  * "6Hour", and 3600 for any other time frame, including "Hourly".
	  */
	 private void calSpeed(Vector vect, String timeFrame) {
		if(vect==null){
		    return;
		}
		long diffVal=3600;
		if("last24hour".equalsIgnoreCase(timeFrame) || "Daily".equalsIgnoreCase(timeFrame)){
		    diffVal *= 24;
		}else if("last6hour".equalsIgnoreCase(timeFrame) || "6Hour".equalsIgnoreCase(timeFrame)){
		    diffVal *= 6;
		}
		for(int i=0;i<vect.size();i++){
		    setCalSped((Vector)vect.get(i),diffVal);
	    	}
	 }
	 /**
	  * Octets times 8 over seconds gives bits per second: 450,000,000 octets over 3600 s is
	  * 1,000,000. The Double stored here is what calc_KB casts, so calc_KB must run after this
	  * conversion.
	  */
	 private void setCalSped(Vector rest,long time) {
		String temp,temp1;
		temp = (String)rest.get(4);
		temp1 = (String)rest.get(5);
		rest.set(4,Double.parseDouble(temp)*8/time);
		rest.set(5,Double.parseDouble(temp1)*8/time);
		calc_KB(rest);
	 }
	 /**
	  * Expects Double values in columns 4 and 5, as left by setCalSped, and swaps them for
	  * per-second strings from ReportDetailsUtil.
	  */
	 private void calc_KB(Vector rest) {
		rest.set(4,ReportDetailsUtil.getInstance()
			.getKiloMegaBytesPS((Double)rest.get(4)));
		rest.set(5,ReportDetailsUtil.getInstance()
			.getKiloMegaBytesPS((Double)rest.get(5)));
	}
	 
	 /**
	  * Unlike the octet query, getTraffQuery filters rows by DIRECTION; each returned row then
	  * gets "%" appended to its in and out values.
	  */
	 public Vector getTopTrafficUtil(String timeframe, short direction, short limitcount) {
	     	String tblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_TRAFF_UTIL, timeframe);
	     	if(tblNm == null){
		    return null;
	     	}
	     	String[] col = {"IN_UTIL","OUT_UTIL","(IN_UTIL+OUT_UTIL)"};
	     	Vector vect = DBQueryUtil.getInstance().getResult(getTraffQuery(tblNm, direction, col, limitcount), NO_COL);
	     	for(int i=0;i<vect.size();i++){
	     		Vector res=(Vector)vect.get(i);
	     		percentageappend(res);
	     	}
	     	return vect;
	     
    }
	 /**
	  * Turns the in and out strings into percentages in place, so "37.5" becomes "37.5%".
	  */
	 private void percentageappend(Vector vect) {
		 	String temp,temp1;
			temp = (String)vect.get(4);
			temp1 = (String)vect.get(5);
			temp+="%";
			temp1+="%";
			vect.set(4,temp);
			vect.set(5,temp1);
	 }
	 /**
	  * Packet counts are returned as read, without unit formatting.
	  */
	 public Vector getTopTrafficPacket(String timeframe, short direction, short limitcount) {
	   		String tblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_TRAFF_PKT,timeframe);
	    	if(tblNm == null){
		    return null;
	    	}
	    	String[] col = {"IN_PACKETS","OUT_PACKETS","(IN_PACKETS+OUT_PACKETS)"};
	    	return DBQueryUtil.getInstance().getResult(getTraffQuery(tblNm, direction, col, limitcount), NO_COL);
	 	}

	 /**
	  * Returns null when a non-administrator client request has no "GroupRole" value. Direction 0
	  * orders by the in column, 2 adds the combined column aliased sumcol and orders by it (the
	  * expression itself on dbType 1), and any other value orders by the out column. For direction
	  * 2, dbType not 1 and limit 10 the tail reads "where  DIRECTION=2 order by  sumcol  desc
	  * limit 10".
	  */
	 public String getTraffQuery(String tblname,short direction,String[] colDet,short limitcount){
			Integer[] roleMap  = null;
			if(NFACredentialThreadLocal.isClntReq()){
			   // authReq case
			    if(!NFACredentialThreadLocal.isUserRole("Administrator")){
				roleMap = (Integer[]) NFACredentialThreadLocal.getVal("GroupRole");
				if(roleMap == null){
				    return null;
				}
			    }
			}
			StringBuilder checkStr = new StringBuilder("select"); 
			String sumcol = colDet[1];
			if(NetFlowUtil.dbType == 1){
			    checkStr.append(" Top ").append(limitcount);
			}
			// These six leading columns are the ones NO_COL reads; the sumcol column added for
			// direction 2 comes after them.
			checkStr.append(" NetFlow_Router.ROUTER_ID,NetFlow_Interface.INTERFACE_ID,ROUTER_DISPLAYNAME,")
				.append("LINK_NAME ,").append(colDet[0]).append(", ").append(colDet[1]);
			if(direction==2){
			    checkStr.append(",").append(colDet[2]).append(" as sumcol");
			    if(NetFlowUtil.dbType == 1){
				sumcol = colDet[2];
			    }else{
				sumcol = " sumcol";
			    }
			}else if (direction == 0)
			{
			   sumcol = colDet[0];
			}  
			checkStr.append(" from ").append(tblname);
			// Only interfaces with a non-zero INTERFACE_INDEX and STATE 0 join, so other
			// interfaces drop out of the ranking.
			checkStr.append(" inner join NetFlow_Interface on " +
				" ( NetFlow_Interface.INTERFACE_ID=").append(tblname).append(".")
				.append("INTERFACE_ID and " +
				 " NetFlow_Interface.INTERFACE_INDEX!=0 and NetFlow_Interface.STATE=0 )");
			checkStr.append(" inner join NetFlow_Router on NetFlow_Router.ROUTER_ID=" +
				" NetFlow_Interface.ROUTER_ID");
			// Both branches leave an open where clause ending in "and" or "where", so the
			// DIRECTION condition below always completes it.
			if(NFACredentialThreadLocal.isClntReq() && !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap != null){
			   // authReq case
				
			    checkStr.append(" inner join GroupRouterMap on NetFlow_Router.ROUTER_ID = GroupRouterMap.ROUTER_ID where GROUP_ID in ( ")
				.append(getDeviceGroupCrit(roleMap)).append(" ) and ");
			}else{
			    checkStr.append(" where ");
			}	
			checkStr.append(" DIRECTION=").append(direction).append(" order by ").append(sumcol)
				.append("  desc");
			if(NetFlowUtil.dbType != 1){
			    checkStr.append(" limit ").append(limitcount);
			}
			return checkStr.toString();
		}
	 /**
	  * Five columns per row: ROUTER_IP, display name, OCTETS, MAX_OCTETS and router id, ranked by
	  * OCTETS with no group filtering.
	  */
	 private String getTopDevTraffic(String tableName,short limitCount){
			StringBuilder checkStr = new StringBuilder("select ");
			if (NetFlowUtil.dbType == 1) {
			    checkStr.append(" Top ").append(limitCount);
			}
			checkStr.append(" ROUTER_IP,ROUTER_DISPLAYNAME,OCTETS, MAX_OCTETS, NetFlow_Router.ROUTER_ID from ");
			checkStr.append(tableName).append(" inner join NetFlow_Router  on " +
				" (NetFlow_Router.ROUTER_ID=").append(tableName).append(".ROUTER_ID) " +
				" order by OCTETS desc ");
			if (NetFlowUtil.dbType != 1) {
			    checkStr.append(" limit ").append(limitCount);
			}
			NFLOGGER.fine("Device Router Specific Traffic Query : "+
				 checkStr.toString());
			return checkStr.toString();
		}
	 
	 /**
	  * Sums OCTETS over rows whose ROUTER_ID is -1; getTopDevTraff uses this as the denominator
	  * for each router's share.
	  */
	 private String getTotalDevTraffic(String tableName){
			StringBuilder checkStr = new StringBuilder("select");
			checkStr.append(" sum(OCTETS) from ").append(tableName)
				 .append(" where ROUTER_ID=-1");
			NFLOGGER.fine("Device Total Traffic Query : "+checkStr.toString());
			return checkStr.toString();
		}

		/**
		* @param timeFrame - time frame of the report, eg., last24hour
		* @param limitcount - No of Top results required
		*/
		public Vector getTopDevSpeed(String timeFrame, short limitcount) {
			// addDevSpeedData inserts two rates at index 4 and 5, so a row [ip, name, oct, max,
			// id] becomes [ip, name, oct, max, peakRate, avgRate, id].
			String lookupTblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_DEV_TRAFF, timeFrame);
			if(lookupTblNm == null){
			    return null;
			}
			int col_no=5; // To get 5 columns
			Vector data = DBQueryUtil.getInstance().getResult(
				getTopDevTraffic(lookupTblNm, limitcount), col_no);
			addDevSpeedData(data, timeFrame);
			return data;
		}

		/**
		* @param timeFrame - time frame of the report
		* @param limitcount - No of Top results required
		*/
		public Vector getTopDevTraff(String timeFrame, short limitcount) {
			// A null query result returns before the total query runs, so addDevTraffData only
			// sees a list.
			String lookupTblNm = (TopDBoardUtil.getInstance()).getTableName(TOP_DEV_TRAFF, timeFrame);
			if(lookupTblNm == null){
			    return null;
			}
			int col_no=5; // To get 5 columns
			Vector data = DBQueryUtil.getInstance().getResult(
				getTopDevTraffic(lookupTblNm, limitcount), col_no);
			if(data==null){
			    return null;
			}
			long oct = DBQueryUtil.getInstance().getLong(
				getTotalDevTraffic(lookupTblNm));
			addDevTraffData(data, oct);
			return data;
		}
		
		private void addDevTraffData(Vector data, long oct) {
			if(data==null){
			    return;
			}
			double netTotal= oct;
			int cnt =0;
			while(cnt < data.size()) {
			    Vector val=((Vector)data.get(cnt));
			    
			    double avgTo = Double.parseDouble((String)val.get(2));
			    // Share of the total rounded to a whole percent: 250 octets of a 1000 total gives
			    // 25.
			    int percentage = (int)Math.round((avgTo/netTotal)*100);
			    // After this step and the two inserts below, [ip, name, oct, max, id] becomes [id,
			    // name, oct, max, formattedOct, percentage, id].
			    val.set(0, val.get(4));  // Replace ROUTER_IP with NetFlow_Router.ROUTER_ID
			    val.add(4,ReportDetailsUtil.getInstance().getKiloMegaBytes(avgTo));
			    val.add(5,String.valueOf(percentage));
			    cnt++;
			}
		}
		
		private void addDevSpeedData(Vector data, String timeFrame) {
			if(data==null){
			    return;
			}
			// Peak rate is MAX_OCTETS divided by 60; average rate is OCTETS divided by the
			// time-frame seconds (3600, 21600 or 86400) chosen as in calSpeed, so 7,200,000 octets
			// over "Hourly" gives 2000 per second before formatting.
			int cnt =0,divMax=60;
			long diffVal=3600;
			if("last24hour".equalsIgnoreCase(timeFrame) || "Daily".equalsIgnoreCase(timeFrame)){
			    diffVal *= 24;
			}else if("last6hour".equalsIgnoreCase(timeFrame) || "6Hour".equalsIgnoreCase(timeFrame)){
			    diffVal *= 6;
			}
			while(cnt < data.size()) {
			    Vector val=((Vector)data.get(cnt));
			    double avgTo = Double.parseDouble((String)val.get(2));
			    double max = Double.parseDouble((String)val.get(3));
			    val.add(4,ReportDetailsUtil.getInstance().getKiloMegaBytesPS((max/divMax)));
			    val.add(5,ReportDetailsUtil.getInstance().getKiloMegaBytesPS((avgTo/diffVal)));
			    cnt++;
			}
		}

		
		/**
		 * Returns the all-interface traffic table name for the last hour.
		 */ 
		public String getCSAllIntfLHTraffTableName(String timeframe){
		    // Passes the caller's time frame through unchanged, whereas getCSAllIntfTraffTableName
		    // always looks up with "LastHour".
		    return (TopDBoardUtil.getInstance()).getTableName(INTF_LH_TRAFF, timeframe);
		}
		
		/**
		 * Returns the all-interface traffic table name for the last 6 hours.
		 */ 
		public String getCSAllIntfL6HTraffTableName(String timeframe){
		    return (TopDBoardUtil.getInstance()).getTableName(INTF_L6H_TRAFF, timeframe);
		}
		
		/**
		 * Returns the all-interface traffic table name for the last 24 hours.
		 */ 
		public String getCSAllIntfL24HTraffTableName(String timeframe){
		    return (TopDBoardUtil.getInstance()).getTableName(INTF_L24_TRAFF, timeframe);
		}
		
		public Vector getAvcAppInfo(String timeFrame, short limitcount) {
		     String qry = getAvcApp(timeFrame, limitcount);
		     NFLOGGER.fine("Across AvcApp Qry "+qry);
		     if(qry==null){
			 return null;
		     }
		     int col_no=2;
		     return DBQueryUtil.getInstance().getResult(qry, col_no);
		  }
		 
		  public String getAvcApp(String timeframe,short limitcount){
			String tblNm = (TopDBoardUtil.getInstance()).getTableName(AVC_APP, timeframe);
			if(tblNm == null){
			    return null;
			}
			// Same shape as getTopApp but grouped by APP_ID from the AVC_APP table.
			return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+"SUM(OCTETS) as oct,APP_ID from "+tblNm+ " group by APP_ID"+
			" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
		   }
		  
		  public Vector getAcrossQoSInfo(String timeFrame, short limitcount) {
		        String qry = getAcrossQoS(timeFrame, limitcount);
		        NFLOGGER.fine("Across Qos Qry "+qry);
		        if(qry==null){
		        return null;
		        }
		        int col_no=2;
		        return DBQueryUtil.getInstance().getResult(qry, col_no);
		    }
		    
		    public String getAcrossQoS(String timeframe, short limitcount) {
				// Same query as getTopQoS, read from the ACROSS_QOS table.
				String tblNm = (TopDBoardUtil.getInstance()).getTableName(ACROSS_QOS, timeframe);
				if(tblNm == null){
				    return null;
				}
				return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+"SUM(OCTETS) as oct, DSCP from "+tblNm+" group by DSCP" +
				" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
			}
		    
		   public Vector getAcrossAppInfo(String timeFrame, short limitcount, boolean fromDBoard, String appType) {
			     String qry = getAcrossApp(timeFrame, limitcount, fromDBoard, appType);
			     NFLOGGER.fine("Across App Qry "+qry);
			     if(qry==null){
				 return null;
			     }
			     int col_no=2;
			     return DBQueryUtil.getInstance().getResult(qry, col_no);
			  }
		   
			  
			  public String getAcrossApp(String timeframe,short limitcount, boolean fromDBoard, String appType){
				// fromDBoard picks the TOP_APP table instead of the ACROSS_APP table.
				String tblNm = (TopDBoardUtil.getInstance()).getTableName(fromDBoard ? TOP_APP : ACROSS_APP, timeframe);
				if(tblNm == null){
				    return null;
				}
				// APP_NAME is qualified with the table name because the optional ApplicationNames
				// join from getAppTypeQry also has an APP_NAME column.
				return "select "+(NetFlowUtil.dbType == 1 ?" Top "+limitcount+" ":"" )+"SUM(OCTETS) as oct, "+tblNm+".APP_NAME from "+tblNm+getAppTypeQry(tblNm, appType)+" group by "+tblNm+".APP_NAME"+
				" order by "+(NetFlowUtil.dbType == 1 ?" SUM(OCTETS) desc ":" oct desc limit "+limitcount+"")+"";
			   }   
	
				/**
				 * Same select, joins and ordering as getTraffQuery, but with no DIRECTION
				 * condition: a where clause appears only for the group filter of a
				 * non-administrator client request, otherwise none at all.
				 */
				public String getTraffQuery1(String tblname, short direction, String[] colDet,
						short limitcount) {
					Integer[] roleMap = null;
					if (NFACredentialThreadLocal.isClntReq()) {
						if (!NFACredentialThreadLocal.isUserRole("Administrator")) {
							roleMap = (Integer[]) NFACredentialThreadLocal.getVal("GroupRole");
							if (roleMap == null) {
								return null;
							}
						}
					}
					StringBuilder checkStr = new StringBuilder("select");
					String sumcol = colDet[1];
					if (NetFlowUtil.dbType == 1) {
						checkStr.append(" Top ").append(limitcount);
					}
					checkStr.append(" NetFlow_Router.ROUTER_ID,NetFlow_Interface.INTERFACE_ID,ROUTER_DISPLAYNAME,")
							.append("LINK_NAME ,").append(colDet[0]).append(", ").append(colDet[1]);
					if (direction == 2) {
						checkStr.append(",").append(colDet[2]).append(" as sumcol");
						if (NetFlowUtil.dbType == 1) {
							sumcol = colDet[2];
						} else {
							sumcol = " sumcol";
						}
					}
					else if (direction == 0)
					{
					   sumcol = colDet[0];
					}
					checkStr.append(" from ").append(tblname);
					checkStr.append(" inner join NetFlow_Interface on "
							+ " ( NetFlow_Interface.INTERFACE_ID=").append(tblname).append(".")
							.append("INTERFACE_ID and "
									+ " NetFlow_Interface.INTERFACE_INDEX!=0 and NetFlow_Interface.STATE=0 )");
					checkStr.append(" inner join NetFlow_Router on NetFlow_Router.ROUTER_ID="
							+ " NetFlow_Interface.ROUTER_ID");
					if (NFACredentialThreadLocal.isClntReq()
							&& !NFACredentialThreadLocal.isUserRole("Administrator") && roleMap != null) {
						checkStr.append(
								" inner join GroupRouterMap on NetFlow_Router.ROUTER_ID = GroupRouterMap.ROUTER_ID where GROUP_ID in ( ")
								.append(getDeviceGroupCrit(roleMap)).append(" ) ");
					}
					checkStr.append(" order by ").append(sumcol).append("  desc");
					if (NetFlowUtil.dbType != 1) {
						checkStr.append(" limit ").append(limitcount);
					}
					return checkStr.toString();
				}

				/**
				 * Joins the group ids with commas, so {4, 7, 9} gives "4,7,9". The array needs at
				 * least one element; an empty one makes roleMap[0] throw
				 * ArrayIndexOutOfBoundsException.
				 */
				private String getDeviceGroupCrit(Integer[] roleMap) {
					StringBuilder str = new StringBuilder();
					str.append(roleMap[0].intValue());
					int size = roleMap.length;
					for (int i = 1; i < size; i++) {
						str.append(",").append(roleMap[i].intValue());
					}
					return str.toString();
				}

				/**
				 * Maps each time-frame synonym, compared case-insensitively, to one of the three
				 * interface keys and always looks it up with "LastHour"; any other value,
				 * including null, returns null.
				 */
				public String getCSAllIntfTraffTableName(String timeFrame) {
					NFLOGGER.finer("Across Intf - timeFrame " + timeFrame);
					if ("Hourly".equalsIgnoreCase(timeFrame)
							|| "LastHour".equalsIgnoreCase(timeFrame)) {
						return (TopDBoardUtil.getInstance()).getTableName(TopDashInfo.INTF_LH_TRAFF,
								"LastHour");
					} else if ("6Hour".equalsIgnoreCase(timeFrame)
							|| "Last6Hour".equalsIgnoreCase(timeFrame)) {
						return (TopDBoardUtil.getInstance()).getTableName(TopDashInfo.INTF_L6H_TRAFF,
								"LastHour");
					} else if ("Daily".equalsIgnoreCase(timeFrame)
							|| "Last24Hour".equalsIgnoreCase(timeFrame)) {
						return (TopDBoardUtil.getInstance()).getTableName(TopDashInfo.INTF_L24_TRAFF,
								"LastHour");
					}
					return null;
				}
				public String getAppTypeQry(String tblNm,String appType) {
				    // A null or empty appType adds no join or filter, so the caller's query keeps
				    // every application.
				    if(StringUtils.isEmpty(appType)) {
				        return "";
				    }
				    StringBuilder str = new StringBuilder();
				    str.append(" inner join ApplicationNames on ").append(tblNm).append(".APP_NAME=ApplicationNames.APP_NAME where APP_TYPE ");
				    // "Services" in any case keeps the listed APP_TYPE values; any other non-empty
				    // appType excludes them.
				    str.append("Services".equalsIgnoreCase(appType) ? "in" : "not in");
				    str.append(" (").append(2).append(",").append(3)
				    	.append(",").append(11).append(",").append(12)
				    	.append(") ");
				    return str.toString();
				}
				/**
				 * Appends only the APP_TYPE condition with no leading "where" or "and", so the
				 * caller must supply the connective. Only "Layer4" and "Services" change the
				 * builder, and a null appType throws in the switch.
				 */
				public void addAppOrServiceCriteria(String appType, StringBuilder qry) {
					String critStr = null;
					switch (appType) {
					case "Layer4":
						critStr = "not in";
						break;
					case "Services":
						critStr = "in";
						break;
					default:
						return;
					}
					qry.append(" APP_TYPE ").append(critStr).append(" ( ").append(3)
							.append(",").append(2).append(",")
							.append(12).append(",").append(11)
							.append(") ");
				}
		  /**
		   * Created on the first getInstance call and reused by every later call.
		   */
		  private static TopDashInfo instance = null;
		  public static TopDashInfo getInstance() {
		       	if (instance == null) {
		          	instance = new TopDashInfo ();
		         }
		     	return instance;
		 }
}
