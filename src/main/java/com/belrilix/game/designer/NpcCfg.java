/*
 * Loads Npc.csv into a static map from config number to a Pet built from that row, and answers
 * lookups with getNpc, which gives null for an unknown number. Each row is parsed into a Row.
 * makeNpc then creates a Pet whose id and config number are both the row id, and fills four
 * attribute slots from the row. A repeated id replaces the earlier Pet.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.domain.basic.Pet;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * NPC配置表(Npc.csv).
 *
 */
public class NpcCfg extends CsvLoader2 {
    private static class LazyHolder {
        public static final NpcCfg INSTANCE = new NpcCfg();
        static {INSTANCE.reload();}
    }

    public static NpcCfg getInst() {
        return LazyHolder.INSTANCE;
    }


    private static final String FILE_NAME = "res/Npc.csv";

    /**
     * Static, so it is shared by all instances; getNpc hands out the stored Pet itself, so a
     * change a caller makes to it is seen by later lookups.
     */
    private static TIntObjectMap<Pet> npcs = new TIntObjectHashMap<>();


    public Pet getNpc(int cfgNo) {
        return npcs.get(cfgNo);
    }

    public static void main(String[] args) {
        PropertyConfigurator.configure("config/log4j.properties");

        NpcCfg inst = NpcCfg.getInst();

        for (int pid : inst.getAllIds().toArray()) {
            Pet p = inst.getNpc(pid);
            System.out.println("NPC["+pid+"]: hp["+p.getAttr(8)+"], " +
                    "patk["+p.getAttr(10)+"], " +
                    "matk["+p.getAttr(9)+"], " +
                    "def["+p.getAttr(11)+"]");
        } //end for
    }

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected void reset() {
        npcs.clear();
    }

    @Override
    protected void realDo(List<String[]> data) {
        for (String[] line : data) {
            Row row = parseLine(line);
            npcs.put(row.id, makeNpc(row));
        } //end for
    }

    private Row parseLine(String[] line) {
        Row row = new Row();
        // Column 1 is skipped; columns 3 and 4 give magical then physical attack, the reverse of
        // the Row field order.
        row.id = Integer.parseInt(line[0]);
        row.hp = Integer.parseInt(line[2]);
        row.magicalAttack = Integer.parseInt(line[3]);
        row.physicalAttack = Integer.parseInt(line[4]);
        row.defense = Integer.parseInt(line[5]);

        return row;
    }

    private TIntSet getAllIds() {
        return npcs.keySet();
    }

    private Pet makeNpc(Row row) {
        // This check only runs when the JVM has assertions enabled.
        assert(row != null);

        Pet pet = new Pet(row.id);
        pet.setCfgNo(row.id);
        // 8: 生命, 10: 物攻, 9: 魔攻, 11: 防御
        pet.setAttr(8, row.hp);
        pet.setAttr(10, row.physicalAttack);
        pet.setAttr(9, row.magicalAttack);
        pet.setAttr(11, row.defense);
        pet.setAttrsOutdated(true);
        return pet;
    }


    public class Row {
        public int id;
        /**
         * 生命
         */
        public int hp;
        /**
         * 物攻
         */
        public int physicalAttack;
        /**
         * 魔攻
         */
        public int magicalAttack;
        /**
         * 防御
         */
        public int defense;
    }
}
