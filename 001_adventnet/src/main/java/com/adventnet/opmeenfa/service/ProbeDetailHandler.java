/*
 * Derives three NFA ID ranges (router, interface, network interface) inside the ten-billion block
 * that holds a batch start ID, and keeps them in a static field that getProbeIDRange returns. The
 * range is stored only when the server role is 2, and getProbeIDRange returns null until
 * setNetFlowIDForProbe has run.
 */
package com.adventnet.opmeenfa.service;

import com.adventnet.nms.util.NmsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeDetailHandler {
    
    private static ProbeDetailHandler instance = null;
    
    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    
    /**
     * Static, so every caller sees the same range; it is replaced on each call to
     * setNetFlowIDForProbe made with server role 2.
     */
    private static ProbeIDRange probeIDRange = null;

    private ProbeDetailHandler() {
    }

    public static ProbeDetailHandler getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ProbeDetailHandler.class) {
            if (instance == null) {
                instance = new ProbeDetailHandler();
            }
        }
        return instance;
    }

    /**
     * Calculates and stores the NFA ID range of this probe from the given batch start ID.
     * Only applies when running as an OPMEE probe.
     * @param batch_StartID 
     */
    public static void setNetFlowIDForProbe(long batch_StartID) {

        if (NmsUtil.getServerRole() == 2) {

            long probeIdRng[] = calculateRangeForProbe(batch_StartID);
            probeIDRange = new ProbeIDRange(probeIdRng[0],probeIdRng[1],probeIdRng[2],probeIdRng[3],probeIdRng[4],probeIdRng[5]);
            
            OPMEENFALOGGER.log(Level.INFO, "ProbeDetailsHandler setNetFlowIDForProbe {0}", probeIDRange);
        }
    }
    
    public static ProbeIDRange getProbeIDRange() {
        return probeIDRange;
    }
    
    public static long [] calculateRangeForProbe (long batch_StartID) {
            // Integer division rounds down to the ten-billion block. For example, 23456789012
            // gives 20000000000, so routers get 20000050001 to 20004999999, interfaces get
            // 20005000001 to 20499999999, and network interfaces get 20500000001 to 20500099999.
            long startID = (batch_StartID / 10000000000l) * 10000000000l;
            long nfaRouterStartID = startID+50001;
            long nfaInterfaceStartID = startID+5000001;
            long nfaNwInterfaceStartID = startID+500000001;

            long nfaRouterEndID = nfaInterfaceStartID - 2;
            long nfaInterfaceEndID = nfaNwInterfaceStartID - 2;
            long nfaNwInterfaceEndID = nfaNwInterfaceStartID + 99998;
            
            // The three starts come first and then the three ends, matching the positional
            // arguments passed to ProbeIDRange in setNetFlowIDForProbe.
            return new long [] {nfaRouterStartID,nfaInterfaceStartID,nfaNwInterfaceStartID,nfaRouterEndID,nfaInterfaceEndID,nfaNwInterfaceEndID};
    }   
    
    public static long getBatchStartID (long id) {
        return (id / 10000000000l) * 10000000000l;
    }
    
}
