/*
 * Integer constants in nested holder classes: one player status code and internal command type
 * codes in the 4000s.
 */
package com.belrilix.common.domain.basic;

public final class ConstantDef {
	
	public final static class PlayerStatus {
		public final static int KICK = 1;
	}
	public final static class InternalCmdType {
		public final static int DEADLY_POISON = 4000;
		public final static int SAMPLE_COMMAND_TIME_CONSUMING = 4001;
		public final static int SEND_I_AM_LIVING = 4002;
	}
}
