/*
 * Checked exception that adds only a fixed serialization version id.
 */
package com.belrilix.common.antiseptic;

public class MyFault extends Exception {
	
	private static final long serialVersionUID = -8533196361814292711L;
}
