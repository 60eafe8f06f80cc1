/*
 * Loads crafting recipes from a CSV into Rows keyed by target id, behind a shared instance created
 * lazily with no event listeners. Each row records a suit type, a gold cost and one map of
 * required item counts. That map is built from four id/count pairs, and the first pair is the base
 * equipment, whose id is also kept alone in equip.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class ItemCraftCfg extends CsvLoader2
{
    private static final String FILE_NAME = "res/ItemCraft.csv";
    private TIntObjectMap<Row> rows = new TIntObjectHashMap<>();

    public static ItemCraftCfg getInst()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Returns null when no row has this id.
     */
    public Row get(int id)
    {
        return rows.get(id);
    }

    public static void main(String[] args)
    {
        PropertyConfigurator.configure("config/log4j.properties");

        ItemCraftCfg inst = getInst();
        int[] ids = inst.rows.keys();
        for(int id: ids) {
            Row t = inst.get(id);
            System.out.println("to craft["+t.id+"/"+t.suitType+"] need"+t.ingredients+", gold["+t.cost1+"]");
        }
    }

    private Row parseLine(String[] params)
    {
        Row ret = new Row();

        ret.id = Integer.parseInt(params[0]);
        ret.suitType = Integer.parseInt(params[1]);
        // The map holds the base equipment together with the three ingredients, so checking
        // ingredients checks the equipment too. If two pairs share an item id, the later column's
        // count replaces the earlier one instead of adding to it.
        ret.ingredients = new TIntIntHashMap();
        int[] equip = Utils.parseIntPair(params[2]);
        // equip keeps only the id; its count lives in ingredients.
        ret.equip= equip[0];
        ret.ingredients.put(equip[0], equip[1]);
        int[] ing1 = Utils.parseIntPair(params[3]);
        ret.ingredients.put(ing1[0], ing1[1]);
        int[] ing2 = Utils.parseIntPair(params[4]);
        ret.ingredients.put(ing2[0], ing2[1]);
        int[] ing3 = Utils.parseIntPair(params[5]);
        ret.ingredients.put(ing3[0], ing3[1]);
        // Column 6 is the gold cost; nothing after column 6 is read.
        ret.cost1 = Integer.parseInt(params[6]);

        return ret;
    }

    @Override
    protected String getFileName()
    {
        return FILE_NAME;
    }

    @Override
    protected void realDo(List<String[]> lines)
    {
        for(String[] line : lines)
        {
            Row t = parseLine(line);
            rows.put(t.id, t);
        }
    }

    @Override
    protected void reset()
    {
        // Only the rows are cleared, because this table registers no listeners.
        rows.clear();
    }

    public class Row
    {
        public int id;
        public int suitType;
        public int equip;
        public TIntIntMap ingredients;
        public int cost1;

        public Row() { }
    }

    private static class LazyHolder
    {
        /**
         * The first getInst call triggers the one-time CSV load in the static block below.
         */
        public static final ItemCraftCfg INSTANCE = new ItemCraftCfg();

        static {
            INSTANCE.reload();
        }
    }

}
