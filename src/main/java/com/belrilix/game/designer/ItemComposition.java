/*
 * Loads composition rules from a CSV into Rows keyed by id and serves them through a shared
 * instance created lazily. Each row holds a gold cost from column 3 and an ingredient pair parsed
 * from column 4. Unlike the hunt and item-attribute tables, it registers no event listeners, so
 * reset only clears the map.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.List;

import org.apache.log4j.PropertyConfigurator;

//id,物品名,来源类型 ,货币消耗,道具合成
public class ItemComposition extends CsvLoader2
{
    private static final String FILE_NAME = "res/ItemComposition.csv";

    private TIntObjectMap<Row> contents = new TIntObjectHashMap<>();

    public static ItemComposition getInst()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Private, and the only caller here is main.
     */
    private TIntSet getAllIds()
    {
        return contents.keySet();
    }

    /**
     * Returns null when no row has this id.
     */
    public Row getComposition(int id)
    {
        return contents.get(id);
    }

    public static void main(String[] args)
    {
        PropertyConfigurator.configure("config/log4j.properties");

        ItemComposition inst = getInst();
        int[] ids = inst.getAllIds().toArray();
        for(int id: ids) {
            Row t = inst.getComposition(id);
            // Reads ingredient[0] and ingredient[1], so this assumes parseIntPair gave back at
            // least two elements.
            System.out.println("id["+t.id+"], gold["+t.gold+"], ingredient["+t.ingredient[0]+":"+t.ingredient[1]+"]");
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
    }

    @Override
    protected void realDo(List<String[]> lines)
    {
        for(String[] line: lines)
        {
            Row t = parseLine(line);
            contents.put(t.id, t);
        }
    }

    private Row parseLine(String[] params)
    {
        Row ret = new Row();

        ret.id = Integer.parseInt(params[0]);
        // Columns 1 and 2 are not read.
        ret.gold = Integer.parseInt(params[3]);
        ret.ingredient = Utils.parseIntPair(params[4]);

        return ret;
    }

    public class Row
    {
        public int id;
        public int gold;
        public int[] ingredient;

        public Row() { }
    }

    private static class LazyHolder
    {
        /**
         * The first getInst call triggers the one-time CSV load in the static block below.
         */
        public static final ItemComposition INSTANCE = new ItemComposition();

        static {
            INSTANCE.reload();
        }
    }
}
