/*
 * Turns query results into the plain text the top dashboard collectors return: tab-separated lines
 * for application, conversation, traffic and utilization rows, a Type/StartTime/EndTime header,
 * and a comma-separated file writer. The single instance is built in a static initializer, so
 * getInstance never returns null. Methods that take Vectors or ArrayLists return null on empty
 * input, while the map-based traffic and utilization methods return an empty StringBuilder
 * instead, so callers have to handle both outcomes.
 */
package com.adventnet.nfaee.topdashboard.collector;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.Util;
import com.adventnet.netflow.vectorwise.VWUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TopDashUtil
{
    private static TopDashUtil tdUtil = null;
    private final byte inTraff = 0;
    private final byte outTraff = 1;
    private final byte comTraff = 2;
    private TopDashUtil()
    {
    }

    public static TopDashUtil getInstance(){
        return tdUtil;
    }

    static{
        tdUtil = new TopDashUtil();
    }

    /**
     * Writes one line per inner Vector as element 0, a comma, then element 1; any exception is
     * printed and turns into false, and the writers are closed in finally whether or not writing
     * succeeded.
     */
    public boolean writeFile(String fileName,Vector resVect){
        FileWriter fw = null;
        BufferedWriter bw = null;
        File f = null;
        try{
            f = new File(fileName);
            fw = new FileWriter(f);
            bw = new BufferedWriter(fw);
            int size = resVect.size();
            for(int i=0; i<size ; i++)
            {
                Vector indVect = (Vector)resVect.get(i);
                bw.write(indVect.get(0)+","+indVect.get(1));
                bw.newLine();
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if(bw != null)
                    bw.close();
                if(fw != null)
                    fw.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each inner Vector becomes element 1, a tab, then element 0, so a row [A, B] is written as B,
     * a tab, A.
     */
    public StringBuilder  getString(Vector resultVect){
        int size = 0;
        if((resultVect == null) || ((size = resultVect.size()) == 0))
            return null;
        StringBuilder resStr = new StringBuilder();
        for(int i=0 ; i<size ; i++)
        {
            Vector indVect = (Vector)resultVect.get(i);
            resStr.append(indVect.get(1)).append("\t");
            resStr.append(indVect.get(0)).append("\n");
        }
        return resStr;
    }
    /**
     * Each conversation line holds the two addresses from elements 0 and 1 converted by
     * getFormattedIP, then elements 2, 4, 8 and 5 in that order, and finally the two unconverted
     * addresses again, all tab-separated; elements 0 and 1 must be Strings or the casts fail.
     */
    public StringBuilder  getConvString(Vector resultVect){
        int size = 0;
        if((resultVect == null) || ((size = resultVect.size()) == 0))
            return null;
        StringBuilder resStr = new StringBuilder();
        for(int i=0 ; i<size ; i++)
        {
            Vector indVect = (Vector)resultVect.get(i);
            resStr.append(this.getFormattedIP((String) indVect.get(0))).append("\t");
            resStr.append(this.getFormattedIP((String) indVect.get(1))).append("\t").append(indVect.get(2)).append("\t").append(indVect.get(4)).append("\t").append(indVect.get(8)).append("\t").append(indVect.get(5)).append("\t").append((String)indVect.get(0)).append("\t").append((String)indVect.get(1)).append("\n");
        }
        return resStr;
    }
    /**
     * An unknown dbType value returns the input string unchanged, as does an address InetAddress
     * cannot resolve; getByName may perform a name lookup when given a host name rather than a
     * literal address.
     */
    public String getFormattedIP(String ipaddr){
        try{
            // Address representation depends on the configured database type
            switch(NetFlowUtil.dbType){
                case 0:
                    return ipaddr;
                case 1:
                    // Passes the raw address bytes, 4 for IPv4 or 16 for IPv6, to
                    // Util.toHexString.
                    return Util.toHexString((InetAddress.getByName(ipaddr)).getAddress());
                case 2:
                    return Long.toString(VWUtil.toIPAddrLongValue(ipaddr));
                default:
                    return ipaddr;
            }
        }catch(UnknownHostException ex){
            ex.printStackTrace();
            return ipaddr;
        }
    }
    /**
     * Each entry gives the interface id, the direction argument, and octets[0] and octets[1] cut
     * to whole numbers by longValue, so 1234.9 becomes 1234; every value array needs at least two
     * elements.
     */
    public StringBuilder getTraffString(Map.Entry<Integer, Double[]>[] dataHash, int direction){
        int size = 0;
        if((dataHash == null) || ((size = dataHash.length) == 0))
            return new StringBuilder();
        StringBuilder retStr = new StringBuilder();
        Map.Entry<Integer, Double[]> indEntry = null;
        for(int i=0 ; i<size ; i++)
        {
            indEntry = (Map.Entry<Integer, Double[]>) dataHash[i];
            Integer ifID = indEntry.getKey();
            Double[] octets = indEntry.getValue();
            retStr.append(ifID).append("\t").append(direction).append("\t").append(octets[0].longValue()).append("\t").append(octets[1].longValue()).append("\n");
        }
        return retStr;
    }

    /**
     * Same layout as getTraffString, but the two Integer values are appended as they are.
     */
    public StringBuilder getUtilString(Map.Entry<Integer, Integer[]>[] dataHash, int direction){
        int size = 0;
        if((dataHash == null) || ((size = dataHash.length) == 0))
            return new StringBuilder();
        StringBuilder retStr = new StringBuilder();
        Map.Entry<Integer, Integer[]> indEntry = null;
        for(int i=0 ; i<size ; i++)
        {
            indEntry = (Map.Entry<Integer, Integer[]>) dataHash[i];
            Integer ifID = indEntry.getKey();
            Integer[] utiliz = indEntry.getValue();
            retStr.append(ifID).append("\t").append(direction).append("\t").append(utiliz[0]).append("\t").append(utiliz[1]).append("\n");
        }
        return retStr;
    }

    /**
     * Output for Type X, from 1000, to 2000 is three lines: Type=X, StartTime=1000, EndTime=2000.
     */
    public StringBuilder getMetaFileContent(long fromTime,
                                         long toTime, String additStr) {
        StringBuilder metaFileContent = new StringBuilder();
        metaFileContent.append("Type=").append(additStr).append("\n")
                .append("StartTime=").append(fromTime).append("\n")
                .append("EndTime=").append(toTime).append("\n");
        return metaFileContent;
    }

    /**
     * Lines carry no direction column, only the interface id and the two truncated octet totals,
     * and their order follows HashMap iteration, which is not sorted.
     */
    public StringBuilder getTraffStringForAllInterface(HashMap<Integer, Double[]> dataHash) {
        if ((dataHash == null) || (dataHash.size() == 0)) {
            return new StringBuilder();
        }
        StringBuilder retStr = new StringBuilder();
        Set<Map.Entry<Integer, Double[]>> entrySet = dataHash.entrySet();
        Iterator<Map.Entry<Integer, Double[]>> interIterator = entrySet.iterator();
        while (interIterator.hasNext()) {
            Map.Entry<Integer, Double[]> indEntry = interIterator.next();
            Integer ifID = indEntry.getKey();
            Double[] octets = indEntry.getValue();
            retStr.append(ifID).append("\t").append(octets[0].longValue()).append("\t").append(octets[1].longValue()).append("\n");
        }
        return retStr;
    }
    /**
     * ArrayList counterpart of getString(Vector), with the same element 1 then element 0 order and
     * the same null on empty input.
     */
    public StringBuilder  getString(ArrayList resultArrList){
        int size = 0;
        if((resultArrList == null) || ((size = resultArrList.size()) == 0))
            return null;
        StringBuilder resStr = new StringBuilder();
        for(int i=0 ; i<size ; i++)
        {
            ArrayList indArrList = (ArrayList)resultArrList.get(i);
            resStr.append(indArrList.get(1)).append("\t");
            resStr.append(indArrList.get(0)).append("\n");
        }
        return resStr;
    }
}
