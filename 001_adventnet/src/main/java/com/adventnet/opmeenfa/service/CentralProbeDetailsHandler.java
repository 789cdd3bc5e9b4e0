/*
 * Keeps, on the central server, the ID ranges of every probe it knows and a lookup from batch
 * start ID to probe ID, so that a device ID can be traced to its probe. The full probe list is
 * loaded once through initProbeDetailsList, and probes are then added or removed one at a time.
 * Both maps are changed together while holding the lock on probeDetailsMap.
 */
package com.adventnet.opmeenfa.service;

import com.adventnet.opmeenfa.service.central.CentralDeviceReceiver;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CentralProbeDetailsHandler {

    private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
    private static CentralProbeDetailsHandler instance = null;
    /**
     * Maps each probe ID to the six range values that ProbeDetailHandler works out for it.
     */
    private ConcurrentHashMap<Long, ProbeIDRange> probeDetailsMap = new ConcurrentHashMap<Long, ProbeIDRange>();
    /**
     * Keyed by the batch start ID of a probe ID, not by the probe ID itself, so getProbeID can
     * match any device ID that falls in the same batch.
     */
    private HashMap<Long, Long> deviceIDvsProbeIDMap = new HashMap<Long, Long>();

    public static CentralProbeDetailsHandler getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (CentralProbeDetailsHandler.class) {
            if (instance == null) {
                instance = new CentralProbeDetailsHandler();
            }
        }
        return instance;
    }

    private CentralProbeDetailsHandler() {
    }

    public void initProbeDetailsList() {
        List<HashMap> probeList = OpmeeHandler.getInstance().getProbeList();
        for (HashMap probeDet : probeList) {
            // PROBEID comes as a String and is parsed; a non-numeric value throws
            // NumberFormatException and stops the rest of the list from loading.
            Long probeID = Long.valueOf((String) probeDet.get("PROBEID"));
            addProbeDetails(probeID);
        }
        OPMEENFALOGGER.log(Level.INFO, "CentralProbeDetailsList {0}", probeDetailsMap);
    }

    public ProbeIDRange getProbeIDRange(Long probeID) {
        return probeDetailsMap.get(probeID);
    }

    public void addProbeDetails(Long probeID) {
        // The range map and the batch lookup are updated together here, so that a reader holding
        // this lock sees them agree.
        synchronized (probeDetailsMap) {
            long probeIdRng[] = ProbeDetailHandler.calculateRangeForProbe(probeID);
            ProbeIDRange probeIDRange = new ProbeIDRange(probeIdRng[0], probeIdRng[1], probeIdRng[2], probeIdRng[3], probeIdRng[4], probeIdRng[5]);
            probeDetailsMap.put(probeID, probeIDRange);
            deviceIDvsProbeIDMap.put(ProbeDetailHandler.getBatchStartID(probeID), probeID);
            OPMEENFALOGGER.log(Level.INFO, "Adding probe {0} with {1} to CentralProbeDetailsList", new Object[]{probeID, probeIDRange});
        }
    }

    public void removeProbeDetails(Long probeID) {
        if (!probeDetailsMap.containsKey(probeID)) {
            OPMEENFALOGGER.log(Level.INFO, "Unable to find probeID {0} from CentralProbeDetailsList", probeID);
            return;
        }
        // Device details kept for the probe are deleted first, outside the lock; an unknown probe
        // has already returned above without reaching this call.
        CentralDeviceReceiver.getInstance().deleteDeviceDetailsForProbe(probeID);
        synchronized (probeDetailsMap) {
            ProbeIDRange probeIDRange = probeDetailsMap.remove(probeID);
            deviceIDvsProbeIDMap.remove(ProbeDetailHandler.getBatchStartID(probeID));
            OPMEENFALOGGER.log(Level.INFO, "Removing probe {0} with {1} from CentralProbeDetailsList", new Object[]{probeID, probeIDRange});
        }
    }

    public Long getProbeID(Long deviceID) {
        // The device ID is reduced to its batch start, giving null when no probe was added for
        // that batch.
        return deviceIDvsProbeIDMap.get(ProbeDetailHandler.getBatchStartID(deviceID));
    }

    public Long getFirstProbeID() {
        // Returns -1 when no probe is known, else the smallest key, so keys {5, 2, 9} give 2.
        if (probeDetailsMap.isEmpty()) {
            return -1L;
        } else {
            return Collections.min(probeDetailsMap.keySet());
        }
    }

}
