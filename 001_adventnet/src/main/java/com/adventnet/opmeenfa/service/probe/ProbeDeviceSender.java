/*
 * Periodically sends a probe's device details to the central server through NOCServerCommAPI. A
 * timer calls run, which stops the task once the initializer's shutdown flag is set, and otherwise
 * calls sendDeviceDetails(false). That method fetches device DataObjects from
 * ProbeDeviceConfigHandler, wraps them with operation type 1 and the send-all flag, stamps the
 * region ID, and sends them. It then tells the handler to advance its send ID.
 */
package com.adventnet.opmeenfa.service.probe;

import com.adventnet.opmeenfa.service.OPMEENFAInitialize;
import com.adventnet.opmeenfa.util.ProbeDeviceConfigHandler;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeDeviceSender extends TimerTask
{
    private static ProbeDeviceSender instance = null;
    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    
    /**
     * Set only around the sendDeviceDetails call made from run, and cleared afterwards even when
     * that call throws.
     */
    private static boolean isRunning = false;
    
    private ProbeDeviceSender()
    {
        
    }
    
    public static ProbeDeviceSender getInstance()
    {
        if(instance != null)
        {
            return instance;
        }
        synchronized (ProbeDeviceSender.class) {
            if(instance == null)
            {
                instance = new ProbeDeviceSender();
            }
        }
        return instance;
    }

    @Override
    public void run()
    {
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceSender thread started at : {0}", new Timestamp(System.currentTimeMillis()));
        try {
            // Once shutdown is flagged, the task is cancelled and returns before isRunning is
            // touched.
            if (OPMEENFAInitialize.getInstance().isshuDownCalled) {
                OPMEENFAInitialize.getInstance().stopProbdeDeviceSenderTask();
               return;
            }
            isRunning = true;
            sendDeviceDetails(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        isRunning = false;
    }
    
    public static boolean isProbeDeviceSenderRunning(){
        return isRunning;
    }
    
    private static Object writeObj = new Object();
    /**
     * The flag is passed to the handler to choose which devices to return and is echoed to the
     * receiver; scheduled runs always pass false.
     */
    public void sendDeviceDetails(boolean isSendAllDeviceDetails) throws Exception {
        
        // Static lock shared by all callers, so a scheduled send and a direct send-all call run
        // one after the other.
        synchronized (writeObj) {
            LinkedHashMap<String, DataObject> deviceDetailsMap = ProbeDeviceConfigHandler.getInstance().getAllDeviceDetails(isSendAllDeviceDetails);
        
            if(!deviceDetailsMap.isEmpty()){
                HashMap<String, Object> additionalParams = new HashMap<>();
                additionalParams.put("isSendAllDeviceDetails", isSendAllDeviceDetails);
                Map<String, Object> sendToCentralMap = new HashMap<>();

                OPMEENFALOGGER.log(Level.FINER, "Going to send data object : {0}", deviceDetailsMap);

                sendToCentralMap.put("OperationType", 1);
                sendToCentralMap.put("ResourceObject", deviceDetailsMap);
                sendToCentralMap.put("AdditionalParameters", additionalParams);

                com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(sendToCentralMap);
                dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                NOCServerCommAPI.getInstance().sendData(dataObject, 3101, 1);
                // Reached only when sendData returns normally; if it throws, the exception
                // propagates and the send ID stays unchanged.
                ProbeDeviceConfigHandler.getInstance().updateProbeDeviceSendID();
            } else {
                OPMEENFALOGGER.log(Level.FINER, "ProbeDeviceSender - No new device details to send");
            }
        }
    }
}
