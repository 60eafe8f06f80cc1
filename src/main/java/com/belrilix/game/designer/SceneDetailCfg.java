/*
 * Loads per-position scene details from a CSV table, storing each row under a key mixed from its
 * scene and position ids, and builds an ascending list of positions for each scene. The lowest
 * position of a scene is its first location and the highest is its boss position, which
 * Scene1Listener uses to decide where a win leads. get looks rows up with the same mix of scene
 * and position used when storing, and reset clears both maps.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * id(scene,pos) -> row
 *
 */
public class SceneDetailCfg extends CsvLoader2 {
	
	private static final String FILE_NAME = "res/SceneDetail.csv";
	
	public static SceneDetailCfg getInst() {
		return LazyHolder.INSTANCE;
	}
	
	public class Row {
		public int pos;
		public int scene;
		public int type;
		public int vigorCost;
		public TIntList monsters;
		public int boss;
		public List<int[]> rewards1 = new ArrayList<>();
		public List<int[]> rewards2 = new ArrayList<>();
		public List<int[]> rewards3 = new ArrayList<>();
		public List<int[]> rewards4 = new ArrayList<>();
		public int xpReward;
		public int goldReward;
		public int limitNum;
		public int resetNum;
		public int resetCost;
	}
	
	private TIntObjectMap<Row> rows = new TIntObjectHashMap<>();
	private TIntObjectMap<TIntList> posByScene = new TIntObjectHashMap<>();//scene -> sorted positions
	
	public Row get(int sceneId, int posId) {
		return rows.get(Utils.mix(sceneId, posId));
	}
	
	/**
	 * An unknown scene is never a boss position; otherwise the position must equal the last,
	 * largest entry of the sorted list.
	 */
	public boolean isBossPos(int sceneId, int posId) {
		TIntList tmp = posByScene.get(sceneId);
		if (tmp == null) {
			return false;
		}
		return tmp.get(tmp.size() - 1) == posId;
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		SceneDetailCfg cfg = SceneDetailCfg.getInst();
		cfg.rows.forEachEntry(new TIntObjectProcedure<SceneDetailCfg.Row>() {
			
			@Override
			public boolean execute(int id, Row r) {
				System.out.println("id[" + id + "], pos[" + r.pos + "], scene[" + r.scene + "], type[" + r.type + "], vigor[" + r.vigorCost + "], "
						+ "monsters" + r.monsters + ", boss[" + r.boss + "], ");
				System.out.println("xpReward[" + r.xpReward + "], goldReward[" + r.goldReward + "], limitNum[" + r.limitNum + "], "
						+ "resetNum[" + r.resetNum + "], resetCost[" + r.resetCost + "]");
				for (int[] tmp : r.rewards1) {
					System.out.println("  " + tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ";");	
				}
				for (int[] tmp : r.rewards2) {
					System.out.println("  " + tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ";");	
				}
				for (int[] tmp : r.rewards3) {
					System.out.println("  " + tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ";");	
				}
				for (int[] tmp : r.rewards4) {
					System.out.println("  " + tmp[0] + ":" + tmp[1] + ":" + tmp[2] + ";");	
				}
				return true;
			}
		});
	}
	
	private Row parseLine(String[] line) {
		Row r = new Row();
		r.pos = Integer.parseInt(line[0]);//id
		r.scene = Integer.parseInt(line[1]);
		r.type = Integer.parseInt(line[2]);
		r.vigorCost = Integer.parseInt(line[4]);
		// The boss id is appended to the monster list, so monsters ends with the boss. Column 3 is
		// not read.
		r.monsters = Utils.parseIntSeq(line[5]);
		r.boss = Integer.parseInt(line[6]);
		r.monsters.add(r.boss);
		
		// Each reward list is checked on its own, so a bad first entry in any of the four throws
		// and stops the parse of this line.
		Utils.parseItems3(line[7], r.rewards1);
		checkRewardsIsWellForm(r.rewards1);
		
		Utils.parseItems3(line[8], r.rewards2);
		checkRewardsIsWellForm(r.rewards2);
		
		Utils.parseItems3(line[9], r.rewards3);
		checkRewardsIsWellForm(r.rewards3);
		
		Utils.parseItems3(line[10], r.rewards4);
		checkRewardsIsWellForm(r.rewards4);
		
		r.xpReward = Integer.parseInt(line[11]);
		r.goldReward = Integer.parseInt(line[12]);
		r.limitNum = Integer.parseInt(line[13]);
		r.resetNum = Integer.parseInt(line[14]);
		r.resetCost = Integer.parseInt(line[15]);
		return r;
	}
	
	// only the first entry is inspected
	private boolean checkRewardsIsWellForm(List<int[]> rewards) {
		for (int[] r : rewards) {
			if (r.length != 3) {
				throw new RuntimeException("pay attention for rewards format.");
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected String getFileName() {
		return FILE_NAME;
	}
	
	@Override
	protected void reset() {
		rows.clear();
		posByScene.clear();
	}
	
	@Override
	protected void realDo(List<String[]> total) {
		for (String[] line : total) {
			Row row = parseLine(line);
			// A duplicate scene and position pair replaces the earlier row, but its position is
			// added to the scene's list a second time.
			rows.put(Utils.mix(row.scene, row.pos), row);
			
			TIntList positions = posByScene.get(row.scene);
			if (positions == null) {
				positions = new TIntArrayList();
				posByScene.put(row.scene, positions);
			}
			positions.add(row.pos);
		}//end loop
		
		// Sorting each scene's positions after all lines are read lets the file list positions in
		// any order.
		for (TIntList list : posByScene.valueCollection()) {
			list.sort();
		}
	}

	public TIntList getPosInScene(int sceneId) {
		return posByScene.get(sceneId);
	}
	
	/**
	 * The scene must have at least one row, since an unknown scene gives a null list here.
	 */
	public int getFirstLocation(int sceneId) {
		return posByScene.get(sceneId).get(0);
	}

	private static class LazyHolder {
		public static final SceneDetailCfg INSTANCE = new SceneDetailCfg();
		static {
			INSTANCE.reload();
		}
	}
	
}
