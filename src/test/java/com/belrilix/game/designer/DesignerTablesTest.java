/*
 * Finds the classes in the built designer package that extend CsvLoader2, gets each singleton
 * through getInst by reflection and reloads it, collecting the names whose reload returns false.
 */
package com.belrilix.game.designer;

import static org.junit.Assert.assertTrue;

import com.belrilix.common.contract.IReloadable;
import com.belrilix.common.designer.CsvLoader2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Every designer table loads from res/. */
public class DesignerTablesTest {

	@Test
	public void everyTableReloadsFromRes() throws Exception {
		List<String> failed = new ArrayList<String>();
		int tables = 0;
		// The path is relative to the working directory, so the test must run from the project
		// root after a build.
		for (File f : new File("target/classes/com/belrilix/game/designer").listFiles()) {
			String name = f.getName();
			// ActivityRecharge schedules its windows through the running server; GameServerTest loads it.
			if (name.contains("$") || name.equals("ActivityRecharge.class")) {
				continue;
			}
			Class<?> c = Class.forName("com.belrilix.game.designer." + name.replace(".class", ""));
			if (!CsvLoader2.class.isAssignableFrom(c)) {
				continue;
			}
			tables++;
			IReloadable table = (IReloadable) c.getMethod("getInst").invoke(null);
			if (!table.reload()) {
				failed.add(c.getSimpleName());
			}
		}
		// The lower bound stops the test from passing when the loop finds too few tables, for
		// example none.
		assertTrue("tables found: " + tables, tables >= 44);
		assertTrue("failed: " + failed, failed.isEmpty());
	}
}
