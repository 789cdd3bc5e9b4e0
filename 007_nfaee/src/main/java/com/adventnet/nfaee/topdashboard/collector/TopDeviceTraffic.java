/*
 * Builds per-device traffic text for the dashboard from the Hashtable that
 * NetworkSnapshot.deviceTraffic returns. getData asks one shared, lazily created NetworkSnapshot
 * for the window and row count, and getInfo turns the result into one line per device followed by
 * a network total line.
 */
package com.adventnet.nfaee.topdashboard.collector;

import com.adventnet.netflow.beans.NetworkSnapshot;
import com.adventnet.netflow.beans.RouterNetwork;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

public class TopDeviceTraffic
{
    private static TopDeviceTraffic topDev = null;
    /**
     * Static, so every caller of getNetwork shares the same snapshot object.
     */
    private static NetworkSnapshot nSnap = null;
    private static final Logger DELOGGER = Logger.getLogger("com.adventnet.nfaee");
    private TopDeviceTraffic()
    {
    }

    public static TopDeviceTraffic getInstance(){
        if(topDev == null)
            topDev = new TopDeviceTraffic();
        return topDev;
    }
    public NetworkSnapshot getNetwork(){
        if(nSnap == null)
            nSnap = new NetworkSnapshot();
        return nSnap;
    }

    public StringBuilder getData(long fromTime,long toTime, int row, String timeZone){
        DELOGGER.fine(" Device Traffic info between "+" "+fromTime+" and "+" "+toTime+" for "+row+" rows");
        return getInfo(getNetwork().deviceTraffic(null,null,fromTime,toTime,(int[][])null,false,null,-1, -1, "", row, null, true, false, false));
    }

    private StringBuilder getInfo(Hashtable resHash){
        if(resHash == null)
            return null;
        Hashtable devTraff = (Hashtable) resHash.get("deviceTraff");
        Vector pieVec = (Vector) resHash.get("pievector");
        // A missing device map, or a missing or empty device order list, yields null rather than a
        // text holding only the total line.
        if((devTraff == null) || (pieVec == null) || (pieVec.size() == 0))
            return null;
        double nwTot = ((Double)resHash.get("nwtotal")).doubleValue();
        StringBuilder data = new StringBuilder();
        // Devices are written in pievector order; each id must also have a RouterNetwork in
        // deviceTraff and a Double total under its own key in resHash, or the casts or unboxing
        // throw.
        for(int i=0; i<pieVec.size();i++){
            String rID = (String) pieVec.get(i);
            RouterNetwork rNetwork = (RouterNetwork) devTraff.get(rID);
            double devTot = ((Double)resHash.get(rID)).doubleValue();
            double maxValue = rNetwork.getMax();
            data.append(rID).append("\t").append((long)devTot).append("\t").append((long)maxValue).append("\n");
        }
        // The closing line uses -1 as the device id and 0 as the max; totals are truncated to
        // long, so 99.7 becomes 99.
        data.append("-1").append("\t").append((long) nwTot).append("\t").append(0).append("\n");
        DELOGGER.fine(" Device Traffic data are \n: " +data.toString());
        return data;
    }
}
