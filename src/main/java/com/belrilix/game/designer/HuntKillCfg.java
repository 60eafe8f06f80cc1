/*
 * Loads the hunt table from a CSV file into Row objects keyed by id and serves them through one
 * shared instance that is created lazily. realDo parses every line first and then registers a new
 * HuntListener on the World event bus. reset clears the rows and unregisters every listener held
 * in the list, so a reset before each load keeps listeners from building up. main prints every row
 * so the file can be checked by eye.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;
import com.google.common.eventbus.EventBus;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

//编号,名称（仅仅作为调试用，不会显示给客户端）,机器人等级,消耗体力,战斗力,复仇限制,经验奖励,金币奖励,必得道具,道具1,道具2,道具3,道具4,备注
public class HuntKillCfg extends CsvLoader2
{
    private static final String FILE_NAME = "res/HuntKill.csv";
    /**
     * Rows keyed by the id in column 0; a later line with the same id replaces the earlier one.
     */
    private TIntObjectMap<Row> contents = new TIntObjectHashMap<>();
    /**
     * Listeners this table has put on the event bus, kept here so that reset can take them off
     * again.
     */
    private List<Object> listeners = new ArrayList<>();

    public static HuntKillCfg getInst()
    {
        return LazyHolder.INSTANCE;
    }

    public TIntSet getAllIds()
    {
        return contents.keySet();
    }

    public Row getNpc(int id)
    {
        // Returns null when no row has this id; HuntListener relies on that to skip unknown
        // robots.
        return contents.get(id);
    }

    public static void main(String[] args)
    {
        PropertyConfigurator.configure("config/log4j.properties");

        HuntKillCfg inst = getInst();
        // Debug dump only: mustHave prints through the map's toString and each reward array
        // through Arrays.toString.
        int[] ids = inst.contents.keys();
        for(int id: ids) {
            Row t = inst.getNpc(id);
            System.out.print("id["+t.id+"], lv["+t.requiredLevel+"], power["+t.combatPower+"], limit["+t.enterLimit+"], xp["+t.xpReward
                + "], gold["+t.goldReward+"], must have"+t.mustHave+", rewards{");
            for(int[] x : t.materialRewards)
                System.out.print(Arrays.toString(x));
            System.out.println("}");
        }
    }

    @Override
    protected String getFileName()
    {
        return FILE_NAME;
    }

    @Override
    protected void reset()
    {
        contents.clear();
        // Unregisters from the same bus that realDo registered on; clearing the list afterwards
        // means a later reset will not try to remove these listeners again.
        EventBus eventBus = World.getInst().getEventBus();
        for(Object listener : listeners)
            eventBus.unregister(listener);
        listeners.clear();
    }

    @Override
    protected void realDo(List<String[]> lines)
    {
        for(String[] line : lines)
        {
            // A malformed numeric cell makes Integer.parseInt throw NumberFormatException, which
            // stops the rest of this load.
            Row t = parseLine(line);
            contents.put(t.id, t);
        }

        // HuntListener pays a won hunt; it lives and dies with this table, as QuestsCfg's listeners.
        listeners.add(new HuntListener());
        // Runs only after every row is in the map, so the listener never sees a half-filled table.
        EventBus eventBus = World.getInst().getEventBus();
        for(Object listener : listeners)
            eventBus.register(listener);
    }

    private Row parseLine(String[] params)
    {
        Row ret = new Row();

        ret.id = Integer.parseInt(params[0]);
        // Column 1 is not read; columns 2 to 7 must be plain integers.
        ret.requiredLevel = Integer.parseInt(params[2]);
        ret.vigorCost = Integer.parseInt(params[3]);
        ret.combatPower = Integer.parseInt(params[4]);
        ret.enterLimit = Integer.parseInt(params[5]);
        ret.xpReward = Integer.parseInt(params[6]);
        ret.goldReward = Integer.parseInt(params[7]);

        // Column 8 fills the guaranteed-item map, while columns 9 to 12 are all written into the
        // same materialRewards list in column order.
        Utils.parseItems2(params[8], ret.mustHave);
        Utils.parseItems3(params[9], ret.materialRewards);
        Utils.parseItems3(params[10], ret.materialRewards);
        Utils.parseItems3(params[11], ret.materialRewards);
        Utils.parseItems3(params[12], ret.materialRewards);

        return ret;
    }

    /**
     * One parsed CSV line, with public mutable fields. As an inner class, each Row holds a
     * reference to its HuntKillCfg.
     */
    public class Row
    {
        public int id;
        public int requiredLevel;
        public int vigorCost;
        public int combatPower;
        public int enterLimit;
        public int xpReward;
        public int goldReward;
        public TIntIntMap mustHave = new TIntIntHashMap();
        public List<int[]> materialRewards = new ArrayList<>();

        public Row() { }
    }

    private static class LazyHolder
    {
        /**
         * The holder class is initialised on the first getInst call, so the CSV is read once at
         * that moment under the JVM's class-initialisation lock; if reload throws there, the
         * caller gets an ExceptionInInitializerError.
         */
        public static final HuntKillCfg INSTANCE = new HuntKillCfg();

        static {
            INSTANCE.reload();
        }
    }
}
