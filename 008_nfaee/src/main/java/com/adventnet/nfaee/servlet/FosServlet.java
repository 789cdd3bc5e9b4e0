/*
 * Carries failover virtual-IP traffic between the central server and collector servers in the
 * enterprise edition. A collector server answers only FOS_VALIDATE requests that carry its own
 * collector ID and unique ID, replying with a VIP_TEST_STATUS success header. The central server
 * takes a FOS_UPDATE from a validated collector and posts FOS_VALIDATE back to the reported
 * CollectorVIP. Depending on that answer, it stores the VIP and raises a clear alarm, or raises a
 * critical alarm and records the failure with MessagingUtil. When ITOMFosUtil reports failover
 * enabled, the central VIP is returned in the response.
 */
package com.adventnet.nfaee.servlet;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.EnterpriseException;
import com.adventnet.nfaee.util.HTTPUtil;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * FosServlet invokes methods for generating the Failover Service Alarms
 */
public class FosServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(FosServlet.class.getName());
	/**
	 * Name of the request parameter that carries the collector's virtual IP.
	 */
	public static final String COLLECTOR_VIP = "CollectorVIP";
	/**
	 * Name of the response header that carries the central server's virtual IP.
	 */
	public static final String CENTRAL_VIP = "CentralVIP";

	public FosServlet() {
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		try
		{
			// Outside the enterprise edition the request returns without a response header.
			if(!NFAEEUtil.getInstance().isEnterpriseEdition())
			{
				return;
			}
			NFAEEThreadLocal.remove();
			String collid = request.getHeader("COLLECTOR_ID");
			String uniqID = request.getHeader("UNIQUE_ID");
			// On a collector server, the sender must match this collector's own identity and the
			// request must be FOS_VALIDATE; anything else is dropped.
			if(NFAEEUtil.getInstance().isCollectorServer()){
				if(!this.isValidCSRequest(collid, uniqID)||!"FOS_VALIDATE".equalsIgnoreCase(request.getParameter("DATA_REG")))
				{
					LOGGER.log(Level.INFO,"FosServlet, Incompatible Central request is orginated for CollectorId {0}",collid);
					return;
				}
			}else if(!ServletUtil.getInstance().isValidCollector(collid, uniqID)){
				LOGGER.log(Level.INFO,"FosServlet, Incompatible Collector request is orginated from CollectorId {0}",collid);
				return;
			}
			String dataReg = request.getParameter("DATA_REG");
			LOGGER.log(Level.FINE,"FosServlet CollId: {0} DATA_REG:{1}",new Object[]{collid,dataReg});
			if(dataReg.equalsIgnoreCase("FOS_UPDATE"))
			{
				this.handleCollectorVIP(request);
				// The central VIP header is added after handleCollectorVIP whatever the test
				// result, including when the VIP was blank or unchanged.
				if (ITOMFosUtil.getInstance().isMickeyFosEnabled())
				{
					LOGGER.log(Level.FINE, "CentralVIP {0} added in response", ITOMFosUtil.getInstance().getVirtualIP());
					response.addHeader(CENTRAL_VIP, ITOMFosUtil.getInstance().getVirtualIP());
				}
			}
			else if(dataReg.equalsIgnoreCase("FOS_VALIDATE"))
			{
				// Reaching this line proves the caller connected through the address it used,
				// which is how testCollectorVIP judges a VIP.
				LOGGER.log(Level.FINE, "Connected Successfully using VIP, adding success response for colId {0}", collid);
				response.addHeader("VIP_TEST_STATUS", "success");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException("Exception in FosServlet");
		}
	}

	private void handleCollectorVIP(final HttpServletRequest request) {
		// The header is parsed again here; a non-numeric value throws NumberFormatException, which
		// doPost turns into an IOException.
		final int collID = Integer.parseInt(request.getHeader("COLLECTOR_ID"));
		final String vip = request.getParameter(COLLECTOR_VIP);
		if(StringUtils.isBlank(vip)){
			return;
		}else{
			LOGGER.log(Level.INFO, "Fos CollID:{0} CollectorVIP:{1}", new Object[]{collID, vip});
		}
		final CollectorDetails colDet = CollectorDetails.getCollDetails(collID);
		if(colDet == null){
			return;
		}
		// The comparison ignores case and trims the VIP, so an already stored address returns
		// without a test or an alarm.
		if (colDet.getCollectorIP().equalsIgnoreCase(vip.trim())) {
			LOGGER.log(Level.INFO, "Fos Collector VIP:{0} already updated", vip);
			return;
		}else{
			// The caller's Accept-Language is forwarded so the test request carries the same
			// locale.
			boolean testStatus = this.testCollectorVIP(colDet,request.getHeader("Accept-Language"),collID,vip);
			LOGGER.log(Level.INFO,"Test Status {0}",testStatus);
			if(testStatus)
			{
				// The untrimmed VIP is stored before the clear alarm is raised and any recorded
				// failure for this collector is removed.
				this.updateCollectorVIP(colDet, vip);
				final String message = MessageFormat.format(NmsUtil.GetString("webclient.fos.nfa.cs.vip.success"), colDet.getCollectorName(), vip);
				OpManagerServerUtil.generateEvent("Central", OpManagerUtil.getInstance().getClearSeverity(), "Failover Service Alarm", "Failover Service", message, "Failover_Service_Alarm", "System", "Failover Service Alarm", System.currentTimeMillis());      
				MessagingUtil.getInstance().removeCentralFosFailed(collID);
			}
			else{
				final String message = MessageFormat.format(NmsUtil.GetString("webclient.fos.nfa.cs.vip.fail"), colDet.getCollectorName(), vip);
				OpManagerServerUtil.generateEvent("Central", OpManagerUtil.getInstance().getCriticalSeverity(), "Failover Service Alarm", "Failover Service", message, "Failover_Service_Alarm", "System", "Failover Service Alarm", System.currentTimeMillis());
				// On failure the stored IP stays unchanged, and the failed VIP is recorded for
				// this collector alongside the critical alarm.
				MessagingUtil.getInstance().addCentralFosFailed(collID, vip);
			}
		}
	}

	/**
	 * Tries to reach the collector through the given VIP and reports whether it answered
	 * with a successful validation status.
	 */
	private boolean testCollectorVIP( final CollectorDetails colDet, String localeSetInHeader, final int collID,
			final String vip) {
		NVPair headers[];
		HTTPResponse rsp = null;
		boolean testStatus=false;
		// A missing Accept-Language header defaults to en-us.
		if(localeSetInHeader == null) {
			localeSetInHeader="en-us";
		}
		final String completeURL = getFosValidateUrl(colDet,vip);
		final NVPair header2 = new NVPair( "Referer", completeURL );
		final NVPair header3 = new NVPair( "Accept-Language", localeSetInHeader);
		final NVPair header4 = new NVPair( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
		// The headers repeat the collector's own ID and unique ID, which isValidCSRequest on the
		// collector checks.
		final NVPair header5 = new NVPair( "COLLECTOR_ID", String.valueOf(colDet.getCollID()));
		final NVPair header6 = new NVPair( "UNIQUE_ID", colDet.getUniqueID());
		headers= new NVPair[]{header2, header3, header4, header5, header6};
		try 
		{
			LOGGER.log(Level.INFO, "Fos Url for testing collector connectivity : {0}",completeURL);
			rsp = HTTPUtil.getInstance().Post(null,completeURL,(NVPair[])null, headers, "viptest");
			int responseCode = rsp.getStatusCode();	
			LOGGER.log(Level.INFO,"Response Code {0} with status {1}",new Object[]{responseCode, rsp.getHeader("VIP_TEST_STATUS")});
			// Only HTTP 200 is checked further; any other code leaves testStatus false.
			if(responseCode == HttpURLConnection.HTTP_OK) 
			{
				// A missing VIP_TEST_STATUS header or any value other than "success" (case
				// ignored) counts as a failed test.
				testStatus = "success".equalsIgnoreCase(rsp.getHeader("VIP_TEST_STATUS"));
			}
			else
			{
				LOGGER.log(Level.INFO, "Unable to Fetch the data for the  Url {0}", completeURL);
			}
		} 
		catch (EnterpriseException ex) 
		{
			ex.printStackTrace();
			LOGGER.log(Level.INFO, "Unable to Fetch the data for the  Url {0}", completeURL);
			LOGGER.log(Level.INFO, "ERROR  fetching  "+ ((rsp!=null) ? rsp.getStatusCode() : ""));
		}catch(Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				// The response stream is closed on every path where a response was received.
				if(rsp!=null){rsp.getInputStream().close();}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return testStatus;
	}

	private String getFosValidateUrl(CollectorDetails colDet, String vip)
	{
		return ((colDet.getISHttp()) ? "http://" : "https://" ) +
				vip + ":" +
				colDet.getWebPort() + //port
				"/servlets/NFADEFosServlet?DATA_REG=FOS_VALIDATE";
	}

	private void updateCollectorVIP(final CollectorDetails colDet, final String vip)
	{
		// The collector's name, protocol and web port are kept; only the IP is replaced by the
		// VIP.
		NFAEEUtil.getInstance().updateCollectorDetails(colDet.getCollID(),colDet.getCollectorName(),vip,colDet.getISHttp(),colDet.getWebPort());
	}

	private boolean isValidCSRequest(String collid, String uniqID)
	{
		// StringUtils.isNumeric accepts digits only, so a signed or space-padded ID is rejected
		// here before the later trim.
		if((StringUtils.isEmpty(collid))||(StringUtils.isEmpty(uniqID))||(!StringUtils.isNumeric(collid)))
		{
			return false;
		}
		// Valid only when both values match this server's own collector details, with the unique
		// ID compared ignoring case; a digit string beyond the int range throws
		// NumberFormatException.
		return NFAEEConstants.collDetails.getCollID() == Integer.parseInt(collid.trim()) && NFAEEConstants.collDetails.getUniqueID().equalsIgnoreCase(uniqID.trim());
	}
}
