/*
 * Holds the parts of a query criterion and builds a Criteria from them once the values are known.
 * The starting condition is either a join between two columns or one column compared with a named
 * value. An optional list of extra conditions can follow, combined with AND or OR. Named values
 * are resolved through the map given to getCriteria, with "$_COLLECTOR_ID" translated into a
 * collector ID.
 */
package com.adventnet.nfaee.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nfaee.util.CollectorDetails;
import com.adventnet.nfaee.util.NFAEEConstants;

import java.util.HashMap;

/**
 * This class is  data bean class that holds the basic criteria informations.
 * Which is used to build the select query.
 * 
 */

public class ConfDataCriteria
{
	private Column baseTblCol = null;
	private Column joinTblCol = null;
	private int baseComp = -1;

	private Column selCol = null;
	private String selVal = null;
	private int selComp = -1;

	/**
	 * The four arrays are parallel: index i of each describes the same extra condition, so each
	 * must be at least as long as critColList.
	 */
	private Column[] critColList = null;
	private String[] valueList = null;
	private String[] oprList = null;
	private Integer[] comprList = null;

	public ConfDataCriteria() {}
	
	public ConfDataCriteria(Column baseTblCol, Column joinTblCol, int baseComp) {
		setJoinCriteriaParam(baseTblCol, joinTblCol, baseComp);
	}
	
	public ConfDataCriteria(Column selCol, String selVal, int selComp) {
		setBaseCriteriaParam( selCol, selVal, selComp);
	}

	public void setCriteriaParams(Column[] critColList, String[] valueList, String[] oprList, Integer[] comprList) {
		this.critColList = critColList;
		this.valueList = valueList;
		this.oprList = oprList;
		this.comprList = comprList;
	}

	public void setBaseCriteriaParam(Column  selCol, String selVal, int selComp) {
		this.selCol = selCol;
		this.selVal = selVal;
		this.selComp = selComp;	
	}
 
	public void setJoinCriteriaParam(Column baseTblCol, Column joinTblCol, int baseComp) {
		this.baseTblCol = baseTblCol;
		this.joinTblCol = joinTblCol;
		this.baseComp = baseComp;
	}

	/**
	 * Returns null when nothing has been set. If both are set, the join condition is used and the
	 * selection is ignored. Extra conditions are then chained left to right. For example, a start
	 * with operators AND then OR gives ((start and c0) or c1). With no start, the first extra
	 * condition becomes the start and its operator is not used.
	 */
	public Criteria getCriteria(HashMap valueMap) {

		Criteria crit = null;

		if (baseTblCol != null) {
			crit = new Criteria(baseTblCol, joinTblCol, baseComp);
		} else if (selCol != null) {
			crit = new Criteria(selCol, getCriteriaValue(selVal, valueMap), selComp);
		}
		if (critColList != null) {
			Criteria newCrit = null;
			int j = critColList.length;
			for (int i = 0; i < j; i++) {
				newCrit = new Criteria(critColList[i], getCriteriaValue(valueList[i] ,valueMap), comprList[i]);
				if (crit == null) {
					crit = newCrit;
				} else if (oprList[i].equals("AND")) {
					crit = crit.and(newCrit);
				} else {
					crit = crit.or(newCrit);
				}
			}
		}
		return crit;
	}

	/**
	 * Any name other than the placeholder is looked up directly and may come back null. The
	 * placeholder's map entry is a key into collector details, and -1 is returned when that key is
	 * absent or matches no details.
	 */
	private Integer getCriteriaValue(String selVal, HashMap valueMap) {
		if (selVal.equals("$_COLLECTOR_ID")) {
			Integer collID = (Integer)valueMap.get(selVal);
			if (collID == null) {
				return -1;
			}

			CollectorDetails collDet = NFAEEConstants.collDetails;
			collDet = collDet.getCollDetails(collID);

			if (collDet != null) {
				return collDet.getCollID();
			} 
			return Integer.valueOf(-1);
		}
		return (Integer)valueMap.get(selVal);
	}
	
	public String toString() {
		StringBuilder rel = new StringBuilder();
		rel.append(" BaseCriteria : [ BaseColumn ").append(baseTblCol).append(" JoinTableColumn : ").append(joinTblCol);
		rel.append(" Comparator : ").append(baseComp).append(" ] \r\n");
		rel.append(" Selelect Query Criteria : [ Column ").append(selCol).append(" SelValue  :").append(selVal);
		rel.append(" Comparoter : ").append(selComp).append(" ] \r\n");

		if (critColList != null) {
			rel.append(" Dynamic Criteria : [");
			for (int i = 0; i<critColList.length; i++) {
				rel.append("    Criteri : [ Column ").append(critColList[i]).append(" Value : ").append(valueList[i]);
				rel.append(" Operator : ").append(oprList[i]).append(" Comparator : ").append(comprList[i]).append(" ]");
				rel.append("\r\n");
			}
			rel.append(" ] ");

		}
		return rel.toString();
	}
}
