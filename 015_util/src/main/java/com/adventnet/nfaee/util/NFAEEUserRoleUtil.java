/*
 * Carries out create, rename, delete and bulk sync of custom roles through ITOMAAAUtil, adding the
 * "NOC\" prefix to every role name before any lookup or write. handleRoleMgmt first marks the
 * calling thread's APIThreadLocal properties, then runs one operation read from the request
 * attributes. handleCustomRoleList makes the stored roles match a full list of definitions.
 * checkAndUpdateCustomRoleNames rewrites names in a caller's list in place.
 */
package com.adventnet.nfaee.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NFAEEUserRoleUtil {
	private static NFAEEUserRoleUtil instance = null;

	private static final Logger NFAEELOGGER = Logger.getLogger(
			NFAEEUtil.class.getName());

	private NFAEEUserRoleUtil() {
	}

	/**
	 * Creates the single instance on first use. The second null check inside the class lock stops
	 * two racing threads from each building one.
	 */
	public static NFAEEUserRoleUtil getInstance() {
		if (instance != null) {
			return instance;
		}

		synchronized (NFAEEUserRoleUtil.class) {
			if (instance == null) {
				instance = new NFAEEUserRoleUtil();
			}
		}

		return instance;
	}

	public boolean handleRoleMgmt(HashMap formMap, HashMap attriMap) throws DataAccessException, Exception {

		// The markers are put into the thread's existing Properties, or a new one, before any role
		// call. Nothing here removes them, so they stay on the thread after return.
		Properties prop = (Properties) APIThreadLocal.get();

		if (prop == null) {
			prop = new Properties();
		}

		prop.put("CS_ROLE_UPDATE", "CSRoleUpdate");
		prop.put("USERNAME", "csreporter");
		APIThreadLocal.set(prop);

		// A missing operation key makes the String switch throw NullPointerException.
		String operation = (String) attriMap.get("NFADECSRoleOperation");
		boolean roleOpration = true;

		switch (operation) {
			case "Update":
				// For example, old name "Ops" is looked up as "NOC\Ops". Only the first matching
				// id is renamed.
				String oldRoleName = "NOC\\" + (String) attriMap.get("NFADECSRoleOldName");
				NFAEELOGGER.log(Level.INFO, "Role update request for role name [ {0} ]", oldRoleName);
				List<Long> roleIdList = ITOMAAAUtil.getCustomRoleIDForNFADECollector(Arrays.asList(oldRoleName), true);

				if (roleIdList == null || roleIdList.isEmpty()) {
					NFAEELOGGER.log(Level.INFO, "[ {0} ] Role doesn't exist, not updating", oldRoleName);
					return false;
				}

				// Form values are String arrays, so only element 0 is used, and permissions must
				// be JSON array text.
				String roleName2 = "NOC\\" + ((String[]) formMap.get("roleName"))[0];
				ITOMAAAUtil.updateExistingRole(roleIdList.get(0), roleName2, "NOC_ROLEDetails", new JSONArray(((String[]) formMap.get("permissions"))[0]));
				break;

			case "Add":
				String roleName1 = "NOC\\" + ((String[]) formMap.get("roleName"))[0];
				NFAEELOGGER.log(Level.INFO, "Role add request for new role name [ {0} ]", roleName1);
				ITOMAAAUtil.createNewRole(roleName1, "NOC_ROLEDetails", new JSONArray(((String[]) formMap.get("permissions"))[0]));
				break;

			case "Delete":
				String deleteRoleName = "NOC\\" + (String) attriMap.get("NFADECSRoleDeletedName");
				NFAEELOGGER.log(Level.INFO, "Role delete request with role name [ {0} ]", deleteRoleName);
				List<Long> roleIdList1 = ITOMAAAUtil.getCustomRoleIDForNFADECollector(Arrays.asList(deleteRoleName), true);

				if (roleIdList1 == null || roleIdList1.isEmpty()) {
					NFAEELOGGER.log(Level.INFO, "[ {0} ] Role doesn't exist, not deleting", deleteRoleName);
					return false;
				}

				ITOMAAAUtil.deleteRole(roleIdList1.get(0));
				break;

			// An unknown operation changes nothing and still reports true.
			default:
				roleOpration = true;
				break;
		}

		return roleOpration;
	}

	/**
	 * For a null or empty list only a log line is written and no role is deleted.
	 */
	public void handleCustomRoleList(List<Map<String, Object>> customRoleDefinitionList) throws DataAccessException {
		if (customRoleDefinitionList != null && !customRoleDefinitionList.isEmpty()) {
			List<String> csCustomRoleNameList = new ArrayList();
			for (Map<String, Object> customRole : customRoleDefinitionList) {
				csCustomRoleNameList.add("NOC\\" + (String) customRole.get("roleName"));
			}
			// Ids are fetched once, before the loop, so roles created in the loop are not in this
			// list.
			List<Long> existingCSNocRoleIdList = ITOMAAAUtil.getCustomRoleIDForNFADECollector(csCustomRoleNameList, true);

			for (Map<String, Object> customRole : customRoleDefinitionList) {
				try {
					NFAEELOGGER.log(Level.FINER, "Handling custom role [ {0} ]", customRole);
					String roleName = "NOC\\" + (String) customRole.get("roleName");
					// A role is updated only when its name exists and its id is among the fetched
					// ids. Otherwise createNewRole is called. A failure for one entry is logged
					// and the loop goes on.
					if (ITOMAAAUtil.checkRoleExists(roleName) && existingCSNocRoleIdList.contains(AuthUtil.getRoleId(roleName))) {
						ITOMAAAUtil.updateExistingRole(AuthUtil.getRoleId(roleName), roleName, "NOC_ROLEDetails", new JSONArray((List) customRole.get("permissions")));
					} else {
						ITOMAAAUtil.createNewRole(roleName, "NOC_ROLEDetails", new JSONArray((List) customRole.get("permissions")));
					}
				} catch (Exception e) {
					NFAEELOGGER.log(Level.INFO, "Error occurred while adding CS custom role [ {0} ]", customRole);
					e.printStackTrace();
				}
			}

			// With false as the flag, every returned id is deleted, and only after all creates and
			// updates have run.
			List<Long> deleteRoleIdList = ITOMAAAUtil.getCustomRoleIDForNFADECollector(csCustomRoleNameList, false);

			if (deleteRoleIdList != null && !deleteRoleIdList.isEmpty()) {
				NFAEELOGGER.log(Level.INFO, "Deleting Non Exist CS NOC roles - {0}", deleteRoleIdList);
				for (Long deleteRoleId : deleteRoleIdList) {
					ITOMAAAUtil.deleteRole(deleteRoleId);
				}
			}
		} else {
			NFAEELOGGER.log(Level.INFO, "Custom Role List is empty");
		}
	}

	/**
	 * Uses set by index, so the list must allow set. For ["Ops","Admin"] where only "NOC\Ops" is
	 * custom, the result is ["NOC\Ops","Admin"].
	 */
	public void checkAndUpdateCustomRoleNames(List<String> roleList) {
		if (roleList != null && !roleList.isEmpty()) {
			String roleName = null;
			for (int i = 0; i < roleList.size(); i++) {
				roleName = "NOC\\" + roleList.get(i);
				if (ITOMAAAUtil.isCustomRole(roleName)) {
					roleList.set(i, roleName);
				}
			}
		}
	}
}
