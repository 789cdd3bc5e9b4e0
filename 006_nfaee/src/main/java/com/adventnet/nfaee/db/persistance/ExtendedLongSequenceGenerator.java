/*
 * Supplies start values for long sequences and filters value updates according to the server role
 * and the edition. getStartValue checks cases in order. For server role 2 and sequence names
 * beginning GeoLocation, SMSServer_OUT or NFAWidgetType, it returns one past a batch end read from
 * the SeqGenState table. Otherwise it returns the parent's value, unless the edition is enterprise
 * and the sequence name is listed in ExtendedLongSequenceList.properties, in which case it returns
 * the batch end itself. The batch end is read once and cached in a static field shared by every
 * instance.
 */
package com.adventnet.nfaee.db.persistance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.db.persistence.TestSequenceGenerator;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtendedLongSequenceGenerator extends TestSequenceGenerator {
    private static String enterpriseTxt = NFAEEConstants.SERVER_CONF_DIR + File.separator
    + "NFAEE" + File.separator + "ExtendedLongSequenceList.properties";
    /**
     * -1 means the batch end has not been loaded yet; getStartID replaces it after the first
     * successful read and does not query again.
     */
    private static long startID = -1;
    /**
     * Read once at class load and compared against incoming values in setValue.
     */
    private static long batch_EndID = NmsUtil.getBatch_EndID();
    @Override
    public Object getStartValue() {
        if(NmsUtil.getServerRole() == 2 && (name.startsWith("GeoLocation") || name.startsWith("SMSServer_OUT") || name.startsWith("NFAWidgetType")) ) {
            return getStartID() + 1;
        }
        if (!NFAEEUtil.getInstance().isEnterpriseEdition()) {
            return super.getStartValue();
        }
        // The properties stay null when the file was missing or empty at class load, so each call
        // tries to load them again until it succeeds.
        if (longSequenceGen == null) {
            longSequenceGen = getInstallProperties();
        }
        if (longSequenceGen == null || !longSequenceGen.containsKey(name)) {
            return super.getStartValue();
        }
        long stID = getStartID();
        LOGGER.log(Level.INFO, " setting the Long sequence value for {0} and {1}",new Object[]{name,stID});
        return stID;
    }

    /**
     * Reads CURRENTBATCHEND from the SeqGenState row whose SEQNAME is server.startLongidrange. On
     * any exception it returns the cached value, which is -1 if nothing was ever loaded, so the
     * role 2 branch would then yield 0.
     */
    private long getStartID() {
        try {
            if (startID != -1) {
                return startID;
            }
            String seqState = "SeqGenState";
            SelectQueryImpl sql = new SelectQueryImpl(new Table(seqState));
            sql.addSelectColumn(new Column(seqState, "*"));
            sql.setCriteria(new Criteria(new Column(seqState, "SEQNAME"), "server.startLongidrange", QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get(sql);
            startID = (Long)dobj.getFirstValue(seqState, "CURRENTBATCHEND");
            return startID;
        } catch (Exception exp) {
            exp.printStackTrace();
            return startID;
        }
    }

    /**
     * Returns null instead of an empty Properties when the file can't be read or has no entries,
     * so callers only need to test for null.
     */
    private static Properties getInstallProperties() {
        Properties eProps = new Properties();
        try {
            File enterpriseTxtFile = new File(enterpriseTxt);
            eProps.load(new FileInputStream(enterpriseTxtFile));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return ((eProps.size() > 0) ? eProps : null);
    }
    /**
     * Although it is declared after the methods, it is initialised at class load in textual order,
     * after enterpriseTxt, which it reads.
     */
    private static Properties longSequenceGen = getInstallProperties();
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");
    
    
    @Override
    public synchronized Object setValue(Object val) throws DataAccessException {
    	long longVal = (Long) val;
    	// In these cases the parent's update is skipped and the current value is returned. For
    	// example, in role 2 with batch_EndID 1000, setValue(1001) returns currVal, while
    	// setValue(900) is passed on to the parent.
    	if((NmsUtil.getServerRole() == 1 )||((NmsUtil.getServerRole() == 2 )&& longVal > batch_EndID)){ 
    		LOGGER.log(Level.FINEST, " Assigned Current Val is {0}", currVal);
    		return currVal;
    	}
        return super.setValue(val);
    }
}
