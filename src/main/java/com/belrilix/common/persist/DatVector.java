package com.belrilix.common.persist;

import java.util.List;

/**
 * One write for GameDbThread: a statement with its values, and/or a statement run as a batch over
 * a list of value rows (see DbHelper.saveOrUpdate).
 */
public class DatVector {
	private String sql;
	private Object[] objects;
	private String sql1;
	private List<Object[]> listObjects;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getObjects() {
		return objects;
	}

	public void setObjects(Object[] objects) {
		this.objects = objects;
	}

	public String getSql1() {
		return sql1;
	}

	public void setSql1(String sql1) {
		this.sql1 = sql1;
	}

	public List<Object[]> getListObjects() {
		return listObjects;
	}

	@SuppressWarnings("unchecked")
	public void setListObjects(List<?> listObjects) {
		this.listObjects = (List<Object[]>) listObjects;
	}
}
