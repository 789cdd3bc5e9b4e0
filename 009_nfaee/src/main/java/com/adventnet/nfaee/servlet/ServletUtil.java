/*
 * Provides a single shared instance that checks collector identity headers against
 * CollectorDetails and compares a key with the central installation key.
 */
package com.adventnet.nfaee.servlet;

import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;

import org.apache.commons.lang3.StringUtils;

public class ServletUtil {

	private static ServletUtil servletInstance = new ServletUtil();

	public static ServletUtil getInstance(){
		
		return servletInstance ;
	}
	
	public boolean isValidCollector(String coll_id,String unique_id){

		return isValidCollID(coll_id) && isValidUniqueIDForColl(coll_id,unique_id) ;
	}

	private boolean isValidCollID(String coll_id){

		// A null or empty id gives false. Otherwise the id is trimmed and parsed, so " 7" matches
		// collector 7 and non-numeric text throws NumberFormatException.
		return !StringUtils.isEmpty(coll_id) ?	CollectorDetails.getAllCollDetails().containsKey(Integer.valueOf(coll_id.trim())) : false  ;
		
	}

	private boolean isValidUniqueIDForColl(String coll_id,String unique_id){
		// Compares the unique id with the stored one, ignoring case. It runs only after
		// isValidCollID succeeds, because && short-circuits, so the lookup finds an entry.
		return !StringUtils.isEmpty(coll_id) && !StringUtils.isEmpty(unique_id) ?	unique_id.equalsIgnoreCase(CollectorDetails.getCollDetails(Integer.valueOf(coll_id.trim())).getUniqueID()) :
			false  ;
	}

	public boolean isAuthenticatedReq(String authKey){
		// Requires an exact, case-sensitive match.
		return NFAEEConstants.centralInstallationKey.equals(authKey);
	}
}
