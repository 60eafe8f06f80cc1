/*
 * Records per-command statistics in one row per cmdType. On a repeat, counter, sumTime and sumSize
 * are replaced rather than added, so callers pass running totals.
 */
package com.belrilix.game.persist;

import com.belrilix.common.persist.DatVector;

public class SysService {

	public static void saveCmdTimeConsuming(int cmdType, int count, long sumTime, long sumSize) {
		DatVector datVector = new DatVector();

		datVector.setSql("INSERT INTO StatCommand(cmdType, counter, sumTime, sumSize) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
				"counter = VALUES(counter), " +
				"sumTime = VALUES(sumTime), " +
				"sumSize = VALUES(sumSize)");
		datVector.setObjects(new Object[]{cmdType, count, sumTime, sumSize});
		GameDbThread.getInst().addObject(datVector);
	}
}
