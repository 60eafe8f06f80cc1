/*
 * Supplies long-array ranges: the current one and each next one.
 */
package com.belrilix.common.contract;

public interface IRangeGenerator {
	/**
	 * 当前用来roll点的范围。
	 */
	long[] getCurRange();
	
	/**
	 * 生成下次用来roll点的范围。
	 */
	long[] genNextRange();
}
