/*
 * Builds and runs native SQL for a paged table of connections in a chosen set of modules. Each row
 * carries the connection's site, zone, rack, module and note, the other connection on the same
 * cable with that end's location, and the QC record matched by the barcode's first eight
 * characters. findDataView stores the attribute list, turns the sort request into an ORDER BY
 * fragment and calls createNativeQuery. createNativeQuery first runs getTotalCount, which records
 * the row total and builds the module-id predicate that the page query then reuses. The count and
 * QC-number methods rebuild that predicate as well, so the inPredicate and attributes fields are
 * overwritten on each call.
 */
package com.cytatix.rapidid.dr;

import com.cytatix.rapidid.bean.DataViewParam;
import com.cytatix.rapidid.bean.PraAttribute;
import com.cytatix.rapidid.config.AppConfig;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataViewQuery{
	private static final Logger logger=LoggerFactory.getLogger(DataViewQuery.class);
	
	
	/**
	 * Yields 31 columns in a fixed order that callers read by position; the fe_ columns come from
	 * the far-end connection. The clause ends without a comma, so any extra columns appended after
	 * it must start with one.
	 */
	private final String selectClause = "select site.id as sid, site.name as sname,"
			+ "zone.id as zid, zone.name as zname,"
			+ "rack.id as rid, rack.name as rname,"
			+ "module.id as mid, module.name as mname,"
			+ "conn.id as cid, conn.barcode as cbc,"
			+ "conn.face as cf, conn.port_number as cpn, "
			+ "note.id as nid, note.text as ntext,"
			+ "site2.id as fe_sid, site2.name as fe_sname,"
			+ "zone2.id as fe_zid, zone2.name as fe_zname,"
			+ "rack2.id as fe_rid, rack2.name as fe_rname,"
			+ "module2.id as fe_mid, module2.name as fe_mname,"
			+ "conn2.id as fe_cid, conn2.barcode as fe_cbc, "
			+ "conn2.face as fe_cf, conn2.port_number as fe_cpn, "
			+ "conn.scanTS as scanTS, "
			+ "qc_master.qc_number as qcNumber, "
			+ "qc_master.name as qcName, "
			+ "qc_master.description as qcDescription, "
			+ "qc_master.timestamp as qcTimestamp "
			; 

	/**
	 * Site, zone, module and conn are inner joins, so only connections placed in a module that has
	 * a zone and a site appear. Rack, note and the far end are left joins and give nulls when
	 * absent. The far end is any other conn with the same cable_id and a non-empty barcode, so one
	 * row is produced per matching far end and per note.
	 */
	private final String fromClause = " from site "
			+ "inner join zone on site.id = zone.site_id "
			+ "inner join module on zone.id = module.zone_id "
			+ "inner join conn on module.id = conn.module_id "
			+ "left join rack on module.rack_id = rack.id "
			+ "left join note on conn.cable_id = note.cable_id "
			+ "left join conn as conn2 on conn.cable_id=conn2.cable_id "
			+ "and conn.id <> conn2.id "
			+ "and conn2.barcode != ''"
			+ "left join module as module2 on module2.id = conn2.module_id "
			+ "left join rack as rack2 on rack2.id = module2.rack_id "
			+ "left join zone as zone2 on zone2.id = module2.zone_id "
			+ "left join site as site2 on site2.id = zone2.site_id "
			+ "left join qc_master on substr(conn.barcode,1,8) = qc_master.qc_number "
			;
	
	/**
	 * Counts connections with a non-empty barcode; the module-id predicate from createInPredicate
	 * is appended after the trailing "and".
	 */
	private final String queryTotalConnections = "Select count(*) from conn inner join module on conn.module_id = module.id where conn.barcode != '' and ";
	
	/**
	 * Set by each findDataView call before the page is fetched; it stays 0 until then.
	 */
	private long totalConnection = 0;
	
	/**
	 * Set by findDataView and read by the sort and attribute-column helpers, which must run after
	 * it.
	 */
	private PraAttributes attributes;
	
	/**
	 * Rebuilt by getTotalCount, getQcCount and getQcNumbers; createNativeQuery reads the one that
	 * getTotalCount has just built.
	 */
	private InPredicate inPredicate = null;

	public long getTotalConnection() {
		return totalConnection;
	}

	public List<Object[]> findDataView(DataViewParam param, PraAttributes attributes){
		Integer limit = param.getLimit();
		Integer offset = param.getOffset();
		String sortDir = param.getSortDir();
		Long sortId = param.getSortId();
		String sortName = param.getSortName();;
		List<Long> moduleIds = param.getModuleIds();;
		this.attributes = attributes;
		// attributes is assigned before this call because getSortOrder checks sortId against it.
		String order = getSortOrder(sortId, sortName, sortDir);
		return createNativeQuery(moduleIds, order, limit, offset, sortId);
	}
	
	/**
	 * Each ids parameter is bound to one chunk list, which the provider expands inside its in
	 * clause. The map keys run from 0 to n-1, matching the ids0 to idsN-1 names in the predicate
	 * text. The native result is cast to Integer and then widened to long.
	 */
	public Long getTotalCount(List<Long> moduleIds) {
		inPredicate = createInPredicate(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		EntityManager em = EntityManagerF.getInstance().getEntityManager();
		try {
			Query q = em.createNativeQuery(queryTotalConnections + inPredicate.getInString());
			for(int i = 0; i < idsMap.size();i++) {
				q.setParameter("ids"+i, idsMap.get(i));
			}
			int count = (Integer) q.getSingleResult();
			return (long)count;
		} finally {
			em.close();
		}
	}
	
	/**
	 * sortDir must not be null; any value other than asc or desc becomes asc, so only those two
	 * words reach the SQL. A positive sortId that names a loaded attribute orders by
	 * qc_attribute.value, which relies on the join that createQcAttributeColumnsJoin adds under
	 * the same condition. A positive sortId with no match, or with attributes null, yields no
	 * ORDER BY, and sortName is then ignored.
	 */
	private String getSortOrder(Long sortId, String sortName, String sortDir) {
		String s;
		String sortDirection = "asc";
		if(sortDir.equals("asc") || sortDir.equals("desc")){
			sortDirection = sortDir;
		}
		String order = "";
		if(sortId != null && sortId > 0) {
			boolean sortIdFound = false;
			if(attributes != null) {
				for(PraAttribute attr: attributes.getAttributes()) {
					if(sortId.longValue() == attr.getId().longValue()) {
						sortIdFound = true;
						break;
					}
				}
				if(sortIdFound) {
					order = " order by qc_attribute.value " + sortDirection;
				}
				return order;
			}
		}else {
			// A null or non-positive sortId with no name falls back to the site hierarchy.
			if(sortName == null) {
				sortName = "site";
			}
			// Each case orders by the chosen column first, then by the rest of the location
			// hierarchy as tie-breakers; for example, rack gives rack, module, face, port, site,
			// zone. The fe cases use the far-end aliases.
			switch(sortName){
			case "site":
				s = " order by site.name "+sortDirection+", "
						+ "zone.name "+sortDirection+", "
								+ "rack.name "+sortDirection+", "
										+ "module.name "+sortDirection+","
												+ "conn.face "+sortDirection+","
														+ "conn.port_number "+sortDirection;
				break;
			case "zone":
				s = " order by zone.name "+sortDirection+", "
						+ "rack.name "+sortDirection+", "
								+ "module.name "+sortDirection+", "
										+ "conn.face "+sortDirection+", "
												+ "conn.port_number "+sortDirection+","
														+ " site.name "+sortDirection;
				break;
			case "rack":
				s = " order by rack.name "+sortDirection+", "
						+ "module.name "+sortDirection+", "
								+ "conn.face "+sortDirection+", "
										+ "conn.port_number "+sortDirection+","
												+ " site.name "+sortDirection+","
														+ " zone.name "+sortDirection;
				break;
			case "module":
				s = " order by module.name "+sortDirection+", "
						+ "conn.face "+sortDirection+", "
								+ "conn.port_number "+sortDirection+","
										+ " site.name "+sortDirection+","
												+ " zone.name "+sortDirection+","
														+ " rack.name "+sortDirection;
				break;
			case "face":
				s = " order by conn.face "+sortDirection+", "
						+ "conn.port_number "+sortDirection+","
								+ " site.name "+sortDirection+","
										+ " zone.name "+sortDirection+","
												+ " rack.name "+sortDirection+","
														+ " module.name "+sortDirection;
				break;
			case "portNumber":
				s = " order by conn.port_number "+sortDirection+","
						+ " site.name "+sortDirection+","
								+ " zone.name "+sortDirection+","
										+ " rack.name "+sortDirection+","
												+ " module.name "+sortDirection+","
														+ " conn.face "+sortDirection;
				break;
			case "barcode":
				s = " order by conn.barcode "+sortDirection;
				break;
			case "noteText":
				s = " order by note.text "+sortDirection;
				break;
			case "feRack":
				s = " order by rack2.name "+sortDirection+","
						+ " module2.name "+sortDirection+","
								+ " conn2.face "+sortDirection+","
										+ " conn2.port_number "+sortDirection+","
												+ " site2.name "+sortDirection+","
														+ " zone2.name "+sortDirection;
				break;
			case "feModule":
				s = " order by module2.name "+sortDirection+","
						+ " conn2.face "+sortDirection+","
								+ " conn2.port_number "+sortDirection+","
										+ " site2.name "+sortDirection+","
												+ " zone2.name "+sortDirection
														+",rack2.name "+sortDirection;
				break;
			case "feZone":
				s = " order by zone2.name "+sortDirection
						+",rack2.name "+sortDirection+","
								+ " module2.name "+sortDirection+","
										+ " conn2.face "+sortDirection+","
												+ " conn2.port_number "+sortDirection+","
														+ " site2.name "+sortDirection;
				break;
			case "feSite":
				s = " order by site2.name "+sortDirection+","
						+ " zone2.name "+sortDirection
								+",rack2.name "+sortDirection+","
										+ " module2.name "+sortDirection+","
												+ " conn2.face "+sortDirection+","
														+ " conn2.port_number "+sortDirection;
				break;
			case "feFace":
				s = " order by conn2.face "+sortDirection+","
						+ " conn2.port_number "+sortDirection+","
								+ " site2.name "+sortDirection+","
										+ " zone2.name "+sortDirection
												+",rack2.name "+sortDirection+","
														+ " module2.name "+sortDirection;
				break;
			case "fePortNumber":
				s = " order by conn2.port_number "+sortDirection+","
						+ " site2.name "+sortDirection+","
								+ " zone2.name "+sortDirection
										+",rack2.name "+sortDirection+","
												+ " module2.name "+sortDirection+","
														+ " conn2.face "+sortDirection;
				break;
			case "feBarcode":
				s = " order by conn2.barcode "+sortDirection;
				break;
			case "partNumber":
				s = " order by qc_master.name "+sortDirection;
				break;
			case "scanTS":
				s = " order by conn.scanTS "+sortDirection;
				break;
			// An unknown name keeps the empty order, so rows come back with no ORDER BY.
			default:
				s = order;
				break;
			}
			order = s;
		}
		return order;
	}
	
	
	
	
	/**
	 * Expects findDataView to have set attributes, so that the extra attribute columns and their
	 * join appear only together.
	 */
	private List<Object[]> createNativeQuery(List<Long> moduleIds, String order, Integer limit, Integer offset, Long sortId){
		// Calling getTotalCount here also builds inPredicate, which the next line and the where
		// clause depend on.
		totalConnection = getTotalCount(moduleIds); //get this only before creating the nativequery
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		EntityManager em = EntityManagerF.getInstance().getEntityManager();
		// The predicate ends with a closing parenthesis and a space, so order, which starts with a
		// space, can follow it directly.
		Query q = em.createNativeQuery(selectClause+createQcAttributeColumn(sortId)+fromClause+createQcAttributeColumnsJoin(sortId)+" where conn.barcode != '' and "+inPredicate.getInString()+order);
		for(int i = 0; i < idsMap.size();i++) {
			q.setParameter("ids"+i, idsMap.get(i));
		}
		// A limit of null or 0 returns every matching row; otherwise offset must be non-null,
		// because setFirstResult takes an int.
		if(limit!= null && limit != 0) {
			q.setMaxResults(limit);
			q.setFirstResult(offset);
		}
		logger.debug("Starting native query");
		List<Object[]> list = q.getResultList();
		logger.debug("Native query done");
		em.close();
		return list;
	}
	
	/**
	 * Returns the three qc_attribute columns, with a leading comma so they can follow
	 * selectClause, only when sortId matches a loaded attribute; this raises each row to 34
	 * values. Otherwise it returns an empty string.
	 */
	public String createQcAttributeColumn(Long sortId) {
		String columns= "";
		if(sortId != null && attributes != null) {
			for(PraAttribute praAttribute : attributes.getAttributes()) {
				if(praAttribute.getId().equals(sortId)) {
					columns = ", qc_attribute.attribute_id, qc_attribute.name, qc_attribute.value";
					break;
				}
			}
		}
		return columns;
	}
	
	/**
	 * Under the same match as createQcAttributeColumn, left-joins the one attribute row of the QC
	 * master whose attribute_id is sortId. Because sortId is a Long, it is written into the SQL as
	 * a number.
	 */
	public String createQcAttributeColumnsJoin(Long sortId) {
		String columnJoin ="";
		if(sortId != null && attributes != null) {
			for(PraAttribute praAttribute : attributes.getAttributes()) {
				if(praAttribute.getId().equals(sortId)) {
					columnJoin = " left join qc_attribute on qc_master.id = qc_attribute.qc_master_id and qc_attribute.attribute_id = "+sortId+" ";
					break;
				}
			}
		}
		return columnJoin;
	}
	
	/**
	 * A null or empty list is replaced by the single id 0, so the predicate and its parameter stay
	 * well formed.
	 */
	private InPredicate createInPredicate(List<Long> moduleIds) {
		List<Long> mIds;
		if(moduleIds != null && !moduleIds.isEmpty()) {
			mIds = moduleIds;
		}else {
			mIds = new ArrayList<>();
			mIds.add(0L);
		}
		StringBuffer qBuffer = new StringBuffer();
		int fromIndex=0, toIndex=0;
		int len = mIds.size();
		// Must be at least 1 for the loop below to advance, since each pass moves toIndex forward
		// by this amount.
		Integer maxInpredicate = AppConfig.getAppConfig().getInPredicateMaxEntries();
		Map<Integer, List<Long>> idsMap = new HashMap<>();
		Integer paramCount = 0;
		// split the ids into chunks of at most maxInpredicate entries, one named parameter each
		while(fromIndex < len) { 
			// Example with a maximum of 1000 and 2500 ids: toIndex goes to 1000, then 2000, then
			// 2500. That gives chunks ids0, ids1 and ids2 and the text (module.id in :ids0 or
			// module.id in :ids1 or module.id in :ids2). With exactly 1000 ids, the test 1000 >
			// 1000 fails and a single chunk covers them all.
			if(len > (maxInpredicate + toIndex)) {
				toIndex = toIndex + maxInpredicate;
			}else {
				toIndex = len; 
			}
			// subList returns views backed by the caller's list, so that list should stay
			// unchanged until the parameters are bound.
			idsMap.put(paramCount, mIds.subList(fromIndex, toIndex));
			fromIndex = toIndex;
			if(paramCount>0) {
				qBuffer.append(" or module.id in :ids").append(paramCount);
			}else {
				qBuffer.append("(module.id in :ids").append(paramCount);	
			}
			paramCount++;
		}
		// Closes the parenthesis opened on the first pass; the loop always runs at least once
		// because mIds is never empty.
		qBuffer.append(") "); 
		InPredicate inPredicate = new InPredicate();
		inPredicate.setInString(qBuffer.toString());
		inPredicate.setIdsMap(idsMap);
		return inPredicate;
	}
	

	
	/**
	 * Counts the distinct eight-character barcode prefixes across the given modules; this is the
	 * same prefix that the from clause matches to qc_master.qc_number.
	 */
	public Long getQcCount(List<Long> moduleIds) {
		inPredicate = createInPredicate(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		String qString = "Select count(distinct substr(conn.barcode, 1, 8)) from conn inner join module on conn.module_id = module.id where conn.barcode != '' and ";
		EntityManager em = EntityManagerF.getInstance().getEntityManager();
		Query q = em.createNativeQuery(qString+inPredicate.getInString());
		for(int i = 0; i < idsMap.size();i++) {
			q.setParameter("ids"+i, idsMap.get(i));
		}
		Integer rowCount = (Integer) q.getSingleResult();
		em.close();
		return rowCount.longValue();
	}
	
	/**
	 * Returns those distinct prefixes themselves, in no defined order because the query has no
	 * ORDER BY.
	 */
	public List<String> getQcNumbers(List<Long> moduleIds){
		inPredicate = createInPredicate(moduleIds);
		Map<Integer, List<Long>> idsMap = inPredicate.getIdsMap();
		EntityManager em = EntityManagerF.getInstance().getEntityManager();
		String qString = "Select distinct substr(conn.barcode, 1, 8) from conn inner join module on conn.module_id = module.id where conn.barcode != '' and ";
		Query q = em.createNativeQuery(qString+inPredicate.getInString());
		for(int i = 0; i < idsMap.size();i++) {
			q.setParameter("ids"+i, idsMap.get(i));
		}
		List<String> list = (List<String>) q.getResultList();
		em.close();
		return list;
	}
	
	/**
	 * Pairs the where-clause fragment with the values for its named parameters; the list under key
	 * i fills :ids followed by i.
	 */
	private class InPredicate{
		private String inString;
		private Map<Integer, List<Long>> idsMap;

		public String getInString() {
			return inString;
		}

		public void setInString(String inString) {
			this.inString = inString;
		}

		public Map<Integer, List<Long>> getIdsMap() {
			return idsMap;
		}

		public void setIdsMap(Map<Integer, List<Long>> idsMap) {
			this.idsMap = idsMap;
		}
	}

}
