/*
 * Sequence generator that lets chosen sequences start from a shared value stored in the database
 * instead of their normal start value. At class load it reads two property files: the UVH list,
 * whose names ignore the configured SeqGenStartValue in init, and the enterprise list of sequence
 * names that start at the stored value. The stored value is CURRENTBATCHEND of the SeqGenState row
 * named server.startLongidrange, read once and cached in startID. init validates the name and
 * start value before fetching the first batch, and setValue skips writes depending on server role
 * and batch_EndID.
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
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtendedLongSequenceGenerator extends  TestSequenceGenerator{

    private static String enterpriseTxt = NFAEEConstants.SERVER_CONF_DIR +File.separator +"NFAEE"+ File.separator +"ExtendedLongSequenceList.properties";


    /**
     * -1 means not read yet, and it stays -1 when the database read fails.
     */
    private static long startID = -1; 
    private static long  batch_EndID = NmsUtil.getBatch_EndID();
    private static Properties longSequenceGen = null;

    @Override
    public Object getStartValue() {
        // Checked before the edition test: with a stored value of 1000, GeoLocation and
        // NFAWidgetType sequences on role 2 start at 1001.
        if(NmsUtil.getServerRole() == 2  &&  (name.startsWith("GeoLocation") || name.startsWith("NFAWidgetType"))) {
             return getStartID()+1;
        }
        if(NFAEEUtil.getInstance().isEnterpriseEdition()){
            // Retried lazily when the static load found the file empty or unreadable; it is null
            // again in that case.
            if(longSequenceGen == null){
                longSequenceGen = getInstallProperties();
            }
            if(longSequenceGen == null || !longSequenceGen.containsKey(name)){
                return super.getStartValue();
            }
            else{
                // Listed names start exactly at the stored value, for example 1000.
                long stID = getStartID();
                LOGGER.log(Level.INFO," setting the Long sequence value for {0} and {1}",new Object[]{name,stID});
                return stID;
            }
        }else {
            return super.getStartValue();
        }
    }
    
    private long getStartID (){
        try {
            if(startID != -1){
                return startID;
            }else{
                String seqState = "SeqGenState";
                SelectQueryImpl sql = new SelectQueryImpl (new Table(seqState));
                sql.addSelectColumn(new Column (seqState,"*"));
                sql.setCriteria(new Criteria(new Column(seqState,"SEQNAME"), "server.startLongidrange", QueryConstants.EQUAL ));
                DataObject dobj  = DataAccess.get(sql);
                // The assignment caches the value, so later calls skip the query.
                return startID = (Long)dobj.getFirstValue(seqState, "CURRENTBATCHEND");
            }
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
        return startID;
    }

    static final Properties UVH_GEN_PROPS = new Properties();
    private static final Logger LOGGER =  Logger.getLogger("com.adventnet.nfaee");

    static {
        // Runs after the fields above, so LOGGER is already set when loading fails and logs.
        loadUVHNameProps();
        longSequenceGen  = getInstallProperties(); 
    }
    private static void loadUVHNameProps() {
        try {
            File file = new File(FileConstants.UVH_PROPS);
            UVH_GEN_PROPS.load(new FileInputStream(file));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    public void init(String name) throws PersistenceException {
         this.name = name;
         // A name of only whitespace is rejected as well.
         if (this.name == null || this.name.trim().length() == 0) {
             throw new IllegalArgumentException("SeqName cannot be null or empty");
         } else {
             String seqGenBatchSize = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
             if (seqGenBatchSize != null) {
                 this.batchSize = Integer.parseInt(seqGenBatchSize);
             }

             String seqGenStartValue = PersistenceInitializer.getConfigurationValue("SeqGenStartValue");
             // The configured start value applies only to names absent from the UVH properties.
             if (seqGenStartValue != null && !UVH_GEN_PROPS.containsKey(this.name)) {
                 this.startValue = Long.parseLong(seqGenStartValue);
             }

             // This calls the override above, so a listed or role-specific sequence may use the
             // stored value instead of this.startValue.
             long sv = (Long)this.getStartValue();
             long mv = (Long)this.getMaxValue();
             if (sv > mv) {
                 throw new IllegalArgumentException("startValue :: [" + sv + "] cannot be more than maxValue :: [" + mv + "] in the sequence generator :: [" + this.name + "]");
             } else {
                 if (seqApi == null) {
                     TestSequenceGenerator.initSeqApi();
                 }

                 super.getNextBatch();
                 LOGGER.log(Level.FINEST, "{0} : after init", this);
             }
         }
    }


    private static Properties getInstallProperties(){
        Properties eProps = new Properties();
        try {
            File enterpriseTxtFile = new File(enterpriseTxt);
            eProps.load(new FileInputStream(enterpriseTxtFile));
        } catch(Exception exp){
            exp.printStackTrace();
        }
        // Returns null instead of an empty set, so callers only test for null.
        return eProps.size()> 0 ? eProps : null;
    }
    
    @Override
    public synchronized Object setValue(Object val) throws DataAccessException {
        Long longVal = (Long)val;
        long plongVal = longVal.longValue();
        // Role 1 always, and role 2 past batch_EndID, return currVal without calling super, so
        // nothing is stored; with batch_EndID 5000, a value of 6000 returns currVal.
        if (NmsUtil.getServerRole() == 1 || (NmsUtil.getServerRole()== 2  && plongVal > batch_EndID )) {
            LOGGER.log(Level.FINEST, " Assigned Current Val is {0}", new Object[]{currVal});
            return currVal;
        } else {
            return super.setValue(val);
        }
    }
}
