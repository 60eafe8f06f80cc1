/*
 * Holds one item instance: an id, the config number that keys its ItemAttrCfg row, a stack count
 * and refine attributes mapping attribute type to a float value. Room, type, stackability and
 * required level look up the config row again on each call, so they follow the current
 * ItemAttrCfg. Refine attributes are cleared by zeroing; toNet skips zeros and getAttrs adds
 * refine values onto the config's base attributes.
 */
package com.belrilix.common.domain.basic;

import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.ItemRefineInterval;
import com.belrilix.game.designer.ItemTypeCfg;

import gnu.trove.iterator.TIntFloatIterator;
import gnu.trove.map.TIntFloatMap;
import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.procedure.TIntFloatProcedure;
import gnu.trove.set.TIntSet;

public class ItemInfo {
	private long id;
	private int cfgNo;
	private int stackNum;
	private boolean isValid = true;
	
	/**
	 * A missing type reads as Trove's no-entry value, 0 by default.
	 */
	private TIntFloatMap refineAttrs = new TIntFloatHashMap();

	public boolean isAll5Stars() {
		// One-element array lets the anonymous procedure report back; an empty map leaves it true.
		final boolean[] ret = new boolean[] { true };
		refineAttrs.forEachEntry(new TIntFloatProcedure() {
			@Override
			public boolean execute(int k, float v) {
				// Attributes ItemRefineInterval does not hold are skipped and cannot fail the
				// check.
				if (!ItemRefineInterval.getInst().isHoldAttr(k)) {
					return true; // continue
				}
				ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
				int stars = ItemRefineInterval.getInst().getStars(k, attr.requiredLevel, (int) v);
				if (stars != 5) {
					ret[0] = false;
					// Returning false stops forEachEntry at the first attribute whose star count
					// is not 5.
					return false;
				}
				return true;
			}
		});
		return ret[0];
	}

	public int getCombatPower() {
		return 0;
	}

	public void primeAttrAccure(int type) {

	}

	public float getAttr(int type) {
		return refineAttrs.get(type);
	}

	public void setAttr(int type, float value) {
		refineAttrs.put(type, value);
	}

	/**
	 * 返回道具占几格。
	 */
	public int getRoom() {
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		if (attr == null) {
			return 0;
		}
		// Non-stackable items take one slot whatever stackNum is; the maxStack check also keeps
		// the division below off zero.
		if (attr.stackable == false || attr.maxStack == 0) {
			return 1;
		}

		// Ceiling division: stackNum 25 with maxStack 10 gives room 2, 20 differs from 25, so 3;
		// stackNum 20 gives 2.
		int room = stackNum / attr.maxStack;
		if (room * attr.maxStack == stackNum) {
			return room;
		} else {
			return room + 1;
		}
	}

	public void addNum(int delta) {
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		// These checks run only when the JVM enables assertions.
		assert attr.stackable == true;
		stackNum += delta;
		assert stackNum >= 0;
	}

	public int getType() {
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		return attr == null ? 0 : attr.type;
	}

	public boolean isTradeable() {
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		if (attr == null) {
			return false;
		}
		return true;
	}

	public boolean isStackable() {
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		if (attr == null) {
			return false;
		}
		return attr.stackable;
	}

	public boolean isWearable() {
		int type = getType();
		return ItemTypeCfg.getInst().isWearable(type);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCfgNo() {
		return cfgNo;
	}

	public void setCfgNo(int cfgNo) {
		this.cfgNo = cfgNo;
	}

	/**
	 * 如果是堆叠的东西，这个就是物品数量
	 */
	public int getStackNum() {
		return stackNum;
	}

	/**
	 * 如果是堆叠的东西，这个就是物品数量
	 */
	public void setStackNum(int stackNum) {
		this.stackNum = stackNum;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public int getRequiredLevel() {
		return ItemAttrCfg.getInst().getAttr(cfgNo).requiredLevel;
	}

	public ProtoPlayer.NetItem.Builder toNet() {
		ProtoPlayer.NetItem.Builder b =	ProtoPlayer.NetItem.newBuilder().setId(id).setCfgNo(cfgNo)
				.setAmount(getStackNum()).setEtype(getType())
				.setCombatPower(getCombatPower());
		
		TIntFloatIterator it = refineAttrs.iterator();
		while(it.hasNext()) {
			it.advance();
			// Zeroed values, such as those left by clearSomeAttrs, are omitted, and values are
			// truncated, so 2.9 is sent as 2.
			if (it.value() != 0) {
				b.addAttrs(ProtoPlayer.NetAttr.newBuilder()
						.setAttr(ProtoPlayer.eAttrType.valueOf(it.key()))
						.setVal((int)it.value()));
			}
		}
		return b;
	}
	
	public void clearSomeAttrs(TIntSet exceptSet) {
		// filter out
		TIntFloatIterator it = refineAttrs.iterator();
		while(it.hasNext()) {
			it.advance();
			int key = it.key();
			if (exceptSet.contains(key) == false) {
				// Keys are zeroed, not removed; put on an existing key during iteration leaves the
				// map's structure unchanged.
				refineAttrs.put(key, 0);
			}
		}
	}

	public TIntFloatMap getAttrs() {
		TIntFloatMap map = new TIntFloatHashMap();
		// Every attribute type starts at 0 because adjustValue changes only existing keys; keys
		// outside eAttrType are dropped.
		for(ProtoPlayer.eAttrType at : ProtoPlayer.eAttrType.values()) {
			map.put(at.getNumber(), 0f);
		}
		
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(cfgNo);
		// Base values first, then refine values on top: base 10 plus refine 2.5 on one type yields
		// 12.5.
		for (int k : attr.attrs.keys())
			map.adjustValue(k, attr.attrs.get(k));
		for (int k : refineAttrs.keys())
			map.adjustValue(k, refineAttrs.get(k));
		return map;
	}
}
