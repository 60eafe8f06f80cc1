/*
 * Something that can reload itself, reporting success, and has a name.
 */
package com.belrilix.common.contract;

public interface IReloadable {
	/**
	 * @return 是否重新加载成功。
	 */
	public boolean reload();
	
	String getName();
}
