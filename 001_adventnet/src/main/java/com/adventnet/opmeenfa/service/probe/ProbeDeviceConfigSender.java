/*
 * Periodically sends a probe's runtime configuration details to the central server through
 * NOCServerCommAPI. A timer calls run, which stops the task instead of sending once the
 * initializer's shutdown flag is set, and otherwise calls sendDeviceDetails. That method reads the
 * ID map from ProbeDeviceConfigHandler, loads the matching DataObjects, wraps both into a map
 * tagged with operation type 2, converts it to a communication DataObject stamped with the region
 * ID, and sends it.
 */
package com.adventnet.opmeenfa.service.probe;

import com.adventnet.opmeenfa.service.OPMEENFAInitialize;
import com.adventnet.opmeenfa.util.ProbeDeviceConfigHandler;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeDeviceConfigSender extends TimerTask
{
    private static ProbeDeviceConfigSender instance = null;
    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    
    /**
     * True only while run is inside sendDeviceDetails; a direct call to sendDeviceDetails never
     * sets it.
     */
    private static boolean isRunning = false;
    
    private ProbeDeviceConfigSender()
    {
        
    }
    
    /**
     * Lazily builds the single instance; the second null check under the class lock stops two
     * concurrent first callers from creating two.
     */
    public static ProbeDeviceConfigSender getInstance()
    {
        if(instance != null)
        {
            return instance;
        }
        synchronized (ProbeDeviceConfigSender.class) {
            if(instance == null)
            {
                instance = new ProbeDeviceConfigSender();
            }
        } 
        return instance;
    }

    @Override
    public void run()
    {
        OPMEENFALOGGER.log(Level.INFO, "ProbeDeviceConfigSender thread started at : {0}", new Timestamp(System.currentTimeMillis()));
        try {
            // On shutdown the initializer cancels this task and nothing is sent; isRunning was
            // never set, so the early return needs no reset.
            if (OPMEENFAInitialize.getInstance().isshuDownCalled) {
                OPMEENFAInitialize.getInstance().stopProbeDeviceConfigSenderTask();
               return;
            }
            isRunning = true;
            sendDeviceDetails();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after any exception too, because the catch swallows it, so the flag cannot stay
        // stuck at true.
        isRunning = false;
    }
    
    public static boolean isProbeDeviceConfigSenderRunning(){
        return isRunning;
    }
    
    /**
     * Static lock shared by every caller, so a timer run and a direct call never build or send
     * payloads at the same time.
     */
    private static Object writeObj = new Object();
    public void sendDeviceDetails() throws Exception {
        
        synchronized (writeObj) {
            HashMap<String, HashSet<Long>> runtimeConfigDetailsMap = ProbeDeviceConfigHandler.getInstance().getRuntimeConfigDetailsMap();
            
            // An empty ID map means nothing is sent; only a FINER log line is written.
            if(!runtimeConfigDetailsMap.isEmpty()){
                LinkedHashMap<String, DataObject> configDetailsMap = ProbeDeviceConfigHandler.getInstance().getRuntimeConfigDetailsToSend(runtimeConfigDetailsMap);
                HashMap<String, HashMap> additionalParams = new HashMap<>();
                // The same ID map that selected the DataObjects travels with them as
                // "ConfigIDMap".
                additionalParams.put("ConfigIDMap", runtimeConfigDetailsMap);
                Map<String, Object> sendToCentralMap = new HashMap<>();

                OPMEENFALOGGER.log(Level.FINER, "ProbeDeviceConfigSender - Going to send addl params : {0}", runtimeConfigDetailsMap);
                OPMEENFALOGGER.log(Level.FINER, "ProbeDeviceConfigSender - Going to send data object : {0}", configDetailsMap);

                // Operation type 2 marks this as a config payload; ProbeDeviceSender uses 1 for
                // device payloads on the same sendData call.
                sendToCentralMap.put("OperationType", 2);
                sendToCentralMap.put("ResourceObject", configDetailsMap);
                sendToCentralMap.put("AdditionalParameters", additionalParams);

                com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(sendToCentralMap);
                dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
                NOCServerCommAPI.getInstance().sendData(dataObject, 3101, 1);
            } else {
                OPMEENFALOGGER.log(Level.FINER, "ProbeDeviceConfigSender - No new config details to send");
            }
        }
    }
}
