/*
 * Declares generic data access operations keyed by entity class or raw query text: listing and id
 * lookup, HQL and native SQL reads returning entities, column maps or first-column values,
 * boolean-reporting save, update and delete, equality-criteria searches with optional paging, and
 * a raw SQL update count.
 */
package com.normerix.dao;

import java.util.List;
import java.util.Map;

public interface AllDao {

	public List findEntity(Class cla);

	public Object findEntityId(Object id, Class cla);

	public List hqlFindEntity(String hql);

	public List sqlFindEntity(String sql, Class cla);

	public List<Map<String, Object>> sqlFindEntity(final String sql,
			final String[] args);

	public List<Map<String, Object>> sqlFindEntity(final String sql);

	public List<Object> sqlFindEntityOnly(final String sql,
			final String[] args);
	
	public List<Object> sqlFindEntityOnly(final String sql);
	
	public List<Object> sqlFindEntityBySql(final String sql);

	public boolean addEqmEntity(Object object);

	public boolean updateEqmentity(Object object);

	public boolean deleteEntity(Object id, Class cla);

	public List findEntityCondition(Map<String, Object> argsMap,
			Class cal, final int page, final int rows);

	public List findEntityCondition(Map<String, Object> argsMap,
			Class cal);

	public Integer sqlExecUpdate(String sql);
	
}
