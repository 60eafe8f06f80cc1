/*
 * Loads the first column of PetType.csv as the set of known pet types, so isValidType can tell
 * whether a type number appears in the table. Each row becomes a separate PetTypeCfg that carries
 * only its id. These objects are stored in a static map keyed by that id, so a repeated id keeps
 * the last row.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * PetType.csv.
 * <p>
 * 记录了宠物的种类.
 *
 */
public class PetTypeCfg extends CsvLoader2 {
	private static class LazyHolder {
		public static final PetTypeCfg INSTANCE = new PetTypeCfg();
		static {INSTANCE.reload();}
	}

	public static PetTypeCfg getInst() {
		return LazyHolder.INSTANCE;
	}

	private static final String FILE_NAME = "res/PetType.csv";


	/**
	 * Set only on the per-row objects made by parseLine; the singleton's own id stays 0.
	 */
	private int id; // 这里是宠物的类型


	private static TIntObjectMap<PetTypeCfg> types = new TIntObjectHashMap<>();

	public boolean isValidType(int type) {
		return types.containsKey(type);
	}

	private TIntSet getAllIds() {
		return types.keySet();
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");

		PetTypeCfg inst = PetTypeCfg.getInst();

		for (int pid : inst.getAllIds().toArray()) {
			boolean isValid = inst.isValidType(pid);
			System.out.println("type["+pid+"] is valid?[" + isValid + "]");
		} //end for

		// Also prints the answer for -1.
		int pid = -1;
		boolean isValid = inst.isValidType(pid);
		System.out.println("type["+pid+"] is valid?[" + isValid + "]");
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		types.clear();
	}

	@Override
	protected void realDo(List<String[]> data) {
		for (String[] line : data) {
			PetTypeCfg cfg = parseLine(line);
			types.put(cfg.id, cfg);
		} //end for
	}

	private PetTypeCfg parseLine(String[] line) {
		PetTypeCfg cfg = new PetTypeCfg();
		cfg.id = Integer.parseInt(line[0]);
		return cfg;
	}
}
