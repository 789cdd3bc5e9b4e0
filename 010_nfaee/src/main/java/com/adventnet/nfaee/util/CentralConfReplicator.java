/*
 * Turns the current servlet request into a ConfigurationObject and loads it into the configuration
 * cache held by NFAEEUtil. createConfObject picks one of two sources. If the thread-local map
 * holds "resendUrl", the URI, method and attributes all come from that map and the form parameters
 * are left empty. Otherwise the URI, method and form parameters come from the request, and the
 * thread-local entries become attributes. In both paths, transport, security and API-key entries
 * are filtered out before the object is returned.
 */
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CentralConfReplicator
{
    private static final Logger LOGGER=Logger.getLogger("com.adventnet.nfaee");

    /**
     * Builds the object from this request and the current thread's values, then hands it to the
     * cache, so NFAEEThreadLocal must already be filled for this thread.
     */
    public static void addRunTimeConf(HttpServletRequest req,HttpServletResponse res)
    {
        ConfigurationObject conf=createConfObject(req,res);
        NFAEEUtil.getInstance().loadToConfCache(conf);
    }
    public static ConfigurationObject createConfObject(HttpServletRequest req,HttpServletResponse res)
    {
        ConfigurationObject conf=new ConfigurationObject();
        // Entries are copied out of this map into new maps, so the removals below do not change
        // the thread-local map itself.
        HashMap thdLocal =NFAEEThreadLocal.get();
        LOGGER.finer(" createConfObject:  "+NFAEEThreadLocal.getVal("resendUrl"));
        // A stored resend URL means the configuration is replayed from thread-local values, and
        // the request is not read at all on this path.
        if(NFAEEThreadLocal.getVal("resendUrl") != null)
        {
            conf.setURI((String)NFAEEThreadLocal.getVal("resendUrl"));
            conf.setMethod((String)NFAEEThreadLocal.getVal("method"));

            HashMap attributeVal=new HashMap();
            Iterator attEnu=thdLocal.keySet().iterator();
            while(attEnu.hasNext())
            {
                String attKey=(String)attEnu.next();
                Object chk=thdLocal.get(attKey);
                attributeVal.put(attKey,chk);
                // The API key value is masked in the log.
                LOGGER.finer(" NFAEEThreadLocal case 1 key =  "+attKey+" ,val= "+("apiKey".equals(attKey) ? "****" : chk));
            }

            // The keys that drive this path (resendUrl, method) and the security and session
            // entries are dropped, so only the other thread-local values remain as attributes.
            attributeVal.remove("collCombo");
            attributeVal.remove("resendUrl");
            attributeVal.remove("method");    //No I18N
            attributeVal.remove("com.adventnet.iam.security.SecurityRequestWrapper"); //No I18N
            attributeVal.remove("urlrule");    //No I18N
            attributeVal.remove("NTLMV2PROPS");     // No I18N
            attributeVal.remove("javax.servlet.request.ssl_session_id");    //No I18N
            attributeVal.remove("javax.servlet.request.ssl_session_mgr");   //No I18N
            attributeVal.remove("apiKey");
            conf.setAttributeVal(attributeVal);
            conf.setFormParams(new HashMap());

            return conf;
        }
        conf.setURI(req.getRequestURI());
        LOGGER.finer("  req.getRequestURI "+req.getRequestURI());
        conf.setMethod(req.getMethod());  
        LOGGER.finer("  req. setMethod "+req.getMethod());
        
        // Copying the parameter map lets keys be removed below without touching the request's own
        // map, though the String[] values stay shared.
        HashMap paramVal=new HashMap(req.getParameterMap());
        conf.setFormParams(paramVal);

        Iterator paramItr=paramVal.keySet().iterator();
        while(paramItr.hasNext())
        {
            String key=(String) paramItr.next();
            String[] val=(String[]) paramVal.get(key);
            if("apiKey".equals(key))
            {
                continue;
            }
            // This loop only logs each value reinterpreted from ISO-8859-1 bytes as UTF-8 and
            // leaves the map unchanged. An encoding failure is printed and the loop goes on.
            for(int i=0;i<val.length;i++)
            {
                String decryptVal=val[i];
                try{
                    LOGGER.finer("KEY utf-8 "+val[i]+" decrypt val  kcr check "+new String(val[i].getBytes("iso-8859-1"),"UTF-8")+" key "+key+" encoding"+req.getCharacterEncoding());
                }catch(Exception ex){ex.printStackTrace();}
            }
        }

        paramVal.remove("javax.servlet.request.ssl_session_id");        //No I18N
        paramVal.remove("javax.servlet.request.ssl_session_mgr");       //No I18N
        paramVal.remove("apiKey");
        HashMap attributeVal=new HashMap();

        Iterator attEnu=thdLocal.keySet().iterator();
        while(attEnu.hasNext())
        {
            String attKey=(String)attEnu.next();
            Object chk=thdLocal.get(attKey);
            // A key present in both places is kept only as an attribute. For example, "operation"
            // sent as a form field and also held in the thread-local map ends up only in
            // attributeVal, with the thread-local value.
            paramVal.remove(attKey);
            attributeVal.put(attKey,chk);
            LOGGER.finer(" NFAEEThreadLocal case 2 key =  "+attKey+" ,val= "+("apiKey".equals(attKey) ? "****" : chk));
        }
        attributeVal.remove("collCombo"); // No I18N

        attributeVal.remove("javax.servlet.request.ssl_session_id");    //No I18N
        attributeVal.remove("javax.servlet.request.ssl_session_mgr");   //No I18N
        attributeVal.remove("com.adventnet.iam.security.SecurityRequestWrapper");   //No I18N
        attributeVal.remove("urlrule");//No I18N
        attributeVal.remove("NTLMV2PROPS");     // No I18N
        attributeVal.remove("apiKey");
        
        String fetchConf=(String) attributeVal.get("ApplyConfTo");
        // When the configuration applies to "collOpt" and that attribute is null, it is read
        // through NFAEEThreadLocal.getVal and moved from the form parameters to the attributes.
        if("collOpt".equals(fetchConf))
        {
            String toappend=(String) attributeVal.get("collOpt");
            if(toappend==null)
            {
                toappend=(String)NFAEEThreadLocal.getVal("collOpt");
                attributeVal.put("collOpt",toappend);
                paramVal.remove("collOpt");
            }
        }
        // For these operations the alarmId is not kept in the form parameters.
        if(paramVal.containsKey("alarmId"))
        {
            try
            {
                // If "operation" is missing or is not an Integer, the cast or unboxing throws, the
                // exception is printed, and alarmId stays in the form parameters.
                int operation=(Integer) attributeVal.get("operation");
                if(operation==37 || operation==38 || operation==39 || operation==40 || operation==42)
                {
                paramVal.remove("alarmId");
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        conf.setAttributeVal(attributeVal);
        LOGGER.info(" conf info "+conf.toString());
        return conf;
    }
}
