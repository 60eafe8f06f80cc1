/*
 * Zodiac activation flag and level; exactly level 6 counts as top.
 */
package com.belrilix.common.domain.basic;

/**
 * 黄道信息
 */
public class ZodiacInfo {
	public boolean activated;
	public int level;					// 等级
	
	public boolean isReachTop(){
		return level == 6;
	}
}
