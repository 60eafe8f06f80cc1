/*
 * Loads item attributes from a CSV into Rows keyed by item id, behind a shared instance created
 * lazily. It also answers questions about three fixed ids: 46001 counts as diamond and 46002 as
 * gold, and isRes maps both to resource types; 46003 counts as xp. Loading parses every line and
 * then registers an ItemRenameCard listener on the World event bus. reset clears the rows and
 * unregisters that listener, so each reset and load leaves only the newest load's listener in
 * place.
 */
package com.belrilix.game.designer;

import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntFloatMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

public class ItemAttrCfg extends CsvLoader2
{
    private static final String FILE_NAME = "res/ItemAttr.csv";
    /**
     * Rows keyed by the id in column 0; a later duplicate id replaces the earlier row.
     */
    private TIntObjectMap<Row> rows = new TIntObjectHashMap<>();
    private List<Object> listeners = new ArrayList<>();

    public static ItemAttrCfg getInst()
    {
        return LazyHolder.INSTANCE;
    }

    public boolean isGold(int id) {
        return id == 46002;
    }

    public boolean isDiamond(int id) {
        return id == 46001;
    }

    /**
     * Returns a pair whose key says whether id is one of the two currency ids and whose value is
     * its resource type. For example, 46002 gives (true, RT_VIRTUAL_COIN), while any non-currency
     * id gives (false, RT_UNKNOWN).
     */
    public Map.Entry<Boolean, ProtoPlayer.eResType> isRes(int id) {
        if(id == 46001 || id == 46002)
            return Maps.immutableEntry(true, id == 46001? ProtoPlayer.eResType.RT_REAL_COIN: ProtoPlayer.eResType.RT_VIRTUAL_COIN);
        else
            return Maps.immutableEntry(false, ProtoPlayer.eResType.RT_UNKNOWN);
    }

    public boolean isXp(int id) {
        return id == 46003;
    }

    public Row getAttr(int id)
    {
        // Returns null when no row has this id.
        return rows.get(id);
    }

    public static void main(String[] args)
    {
        PropertyConfigurator.configure("config/log4j.properties");

        ItemAttrCfg inst = getInst();
        int[] ids = inst.rows.keySet().toArray();
        for(int id: ids) {
            Row t = inst.getAttr(id);
            System.out.println("id["+t.id+"], reqlv["+t.requiredLevel+"], type["+t.type+"], price["+t.buyPrice
                + "], stackable["+t.stackable+"], maxstack["+t.maxStack+"], catg["+t.catg+"], suit["+t.suit+"]");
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
        rows.clear();

        // Uses the same bus that regListeners registers on; clearing the list afterwards stops a
        // later reset from unregistering these listeners again.
        EventBus bus = World.getInst().getEventBus();
        for(Object listener: listeners)
            bus.unregister(listener);
        listeners.clear();
    }

    @Override
    protected void realDo(List<String[]> lines)
    {
        for(String[] line: lines)
        {
            Row t = parseLine(line);
            rows.put(t.id, t);
        }
        // Registration happens only after every row is in the map.
        regListeners();
    }

    private Row parseLine(String[] params)
    {
        Row ret = new Row();

        ret.id = Integer.parseInt(params[0]);
        // An empty required-level cell means 0; every other numeric cell must parse, or
        // NumberFormatException ends the load.
        ret.requiredLevel = params[2].isEmpty()? 0: Integer.parseInt(params[2]);
        ret.type = Integer.parseInt(params[3]);
        
        // attributes
        ret.attrs.put(0, Float.parseFloat(params[4]));
        ret.attrs.put(1, Float.parseFloat(params[5]));
        ret.attrs.put(2, Float.parseFloat(params[6]));
        ret.attrs.put(3, Float.parseFloat(params[7]));
        // Columns 8 to 14 are parsed as integers, so a decimal in them throws. They are stored as
        // floats under keys 10, 9, 11, 8, 4, 5 and 6, in that order; key 7 is never set.
        ret.attrs.put(10, Integer.parseInt(params[8]));
        ret.attrs.put(9, Integer.parseInt(params[9]));
        ret.attrs.put(11, Integer.parseInt(params[10]));
        ret.attrs.put(8, Integer.parseInt(params[11]));
        ret.attrs.put(4, Integer.parseInt(params[12]));
        ret.attrs.put(5, Integer.parseInt(params[13]));
        ret.attrs.put(6, Integer.parseInt(params[14]));

        ret.buyPrice = Integer.parseInt(params[15]);

        // Only the exact value 1 counts as true; 0, 2 or any other number gives false.
        ret.stackable = Integer.parseInt(params[16])==1;
        ret.maxStack = Integer.parseInt(params[17]);
        ret.droppable = Integer.parseInt(params[18])==1;

        // Columns 19, 21 and 22 are skipped.
        ret.catg = Integer.parseInt(params[20]);

        ret.suit = Integer.parseInt(params[23]);

        return ret;
    }

    private void regListeners()
    {
        listeners.add(new ItemRenameCard());

        EventBus bus = World.getInst().getEventBus();
        for(Object listener: listeners)
            bus.register(listener);
    }

    public class Row
    {
        public int id;
        public int requiredLevel;
        public int type;
        public int buyPrice;
        public boolean stackable;
        public int maxStack;
        public boolean droppable;
        public int catg;
        public int suit;
        public TIntFloatMap attrs = new TIntFloatHashMap();

        public Row() { }

        /**
         * Returns true for every item, whatever the row data says.
         */
        public boolean isTradeable() {
            return true;
        }

        public boolean isStackable() {
            return stackable;
        }

        /**
         * The sell price equals the buy price from column 15.
         */
        public int getSellPrice() {
            return this.buyPrice;
        }

        public int getTradeCurrency() {
            return 1;
        }
    }

    private static class LazyHolder
    {
        /**
         * The first getInst call triggers the one-time CSV load in the static block below.
         */
        public static final ItemAttrCfg INSTANCE = new ItemAttrCfg();

        static {
            INSTANCE.reload();
        }
    }
}
