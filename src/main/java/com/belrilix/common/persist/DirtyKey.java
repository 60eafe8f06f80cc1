/*
 * Immutable composite key naming one table row by a table number and up to four key parts, for use
 * in hash-based collections. Each constructor sets the parts it doesn't take to 0, so keys built
 * by different constructors can be equal.
 */
package com.belrilix.common.persist;

import java.util.Objects;

public class DirtyKey {
	private final int table;
	private final long pk1;
	private final long pk2;
	private final int pk3;
	private final int pk4;

	/**
	 * This is the only mutable field. It is left out of equals and hashCode, so changing it does
	 * not move a key already stored in a hash map or set.
	 */
	private Object arg;

	public DirtyKey(int table, long pk1, int pk3, int pk4) {
		this.table = table;
		this.pk1 = pk1;
		this.pk2 = 0L;
		this.pk3 = pk3;
		this.pk4 = pk4;
	}

	public DirtyKey(int table, long pk1, long pk2) {
		this.table = table;
		this.pk1 = pk1;
		this.pk2 = pk2;
		this.pk3 = 0;
		this.pk4 = 0;
	}

	public DirtyKey(int table, long pk1, int pk3) {
		this.table = table;
		this.pk1 = pk1;
		this.pk2 = 0L;
		this.pk3 = pk3;
		this.pk4 = 0;
	}

	public DirtyKey(int table, long pk1) {
		this.table = table;
		this.pk1 = pk1;
		this.pk2 = 0L;
		this.pk3 = 0;
		this.pk4 = 0;
	}

	/**
	 * Overload choice matters: new DirtyKey(t, 5) picks this int constructor and sets pk3 = 5,
	 * while new DirtyKey(t, 5L) sets pk1 = 5.
	 */
	public DirtyKey(int table, int pk3) {
		this.table = table;
		this.pk1 = 0L;
		this.pk2 = 0L;
		this.pk3 = pk3;
		this.pk4 = 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DirtyKey))
			return false;
		DirtyKey dk = (DirtyKey) obj;
		return this.table == dk.table && this.pk1 == dk.pk1 && this.pk2 == dk.pk2 && this.pk3 == dk.pk3
				&& this.pk4 == dk.pk4;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.table, this.pk1, this.pk2, this.pk3, this.pk4);
	}

	public int getTable() {
		return table;
	}

	public long getPk1() {
		return pk1;
	}

	public long getPk2() {
		return pk2;
	}

	public int getPk3() {
		return pk3;
	}

	public int getPk4() {
		return pk4;
	}

	public Object getArg() {
		return arg;
	}

	public void setArg(Object arg) {
		this.arg = arg;
	}

}
