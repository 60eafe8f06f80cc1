/*
 * Loads plot rows from res/Plot.csv into a static id-to-row map, builds a reverse premise index
 * and registers the plot listeners on the world event bus. Each parsed row is its own PlotCfg
 * object, while the singleton from getInst only serves lookups over the shared static maps. realDo
 * fills both maps before it resolves premises, so every premise must name a plot in the same file.
 * reset clears the maps and unregisters the listeners that regListeners added.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.PropertyConfigurator;

public class PlotCfg extends CsvLoader2 {
    private static final String FILE_NAME = "res/Plot.csv";
    private int id;
    private TIntSet premises;
    private int type;
    private int npc;
    private int xpReward;
    private TIntIntMap rewards1;
    private TIntIntMap rewards2;
    private int sceneId;
    private int petReward;
    /**
     * Shared by all instances; realDo fills it and reset empties it.
     */
    private static TIntObjectMap<PlotCfg> plots = new TIntObjectHashMap<PlotCfg>();
    // plot id -> ids of plots that list it as a premise
    private static TIntObjectMap<TIntSet> descenders = new TIntObjectHashMap<TIntSet>();
    /**
     * Holds the listener objects currently on the event bus, so that reset can unregister exactly
     * these.
     */
    private static List<Object> listeners = new ArrayList<Object>();

    /**
     * The JVM runs LazyHolder's initialiser only on the first call, so the singleton is created
     * and reloaded once.
     */
    public static PlotCfg getInst() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Debug dump: configures log4j, forces the load through getInst and prints each plot's parsed
     * fields.
     */
    public static void main(String[] args) {
        PropertyConfigurator.configure("config/log4j.properties");
        PlotCfg inst = getInst();
        for (int id : getAllIds().toArray()) {
            PlotCfg pc = inst.getById(id);
            System.out.println("id[" + id + "], type[" + pc.getType() + "], npc[" + pc.getNpc() + "], xp["
                    + pc.getXpReward() + "], premises" + pc.getPremises() + ", rewards1" + pc.getRewards1()
                    + ", rewards2" + pc.getRewards2() + ", pet[" + pc.getPetReward() + "]");
        }
    }

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected void reset() {
        descenders.clear();
        plots.clear();
        EventBus eb = World.getInst().getEventBus();
        for (Object listener : listeners) {
            eb.unregister(listener);
        }
        listeners.clear();
    }

    @Override
    protected void realDo(List<String[]> lines) {
        for (String[] line : lines) {
            PlotCfg pc = parseLine(line);
            plots.put(pc.id, pc);
            // Every id gets an empty set before resolveDescenders runs, so getDescenders still
            // returns a set for a plot that has no dependants.
            descenders.put(pc.id, new TIntHashSet());
        }
        resolveDescenders();
        regListeners();
    }

    /**
     * Inverts premises: if plot 5 lists premise 3, then 5 is added to the descenders of 3. A
     * premise with no row in the file throws NoSuchElementException and aborts the load.
     */
    private void resolveDescenders() {
        for (final PlotCfg cfg : plots.valueCollection()) {
            cfg.getPremises().forEach(new TIntProcedure() {
                @Override
                public boolean execute(int premise) {
                    TIntSet ds = descenders.get(premise);
                    if (ds == null) {
                        throw new NoSuchElementException("the premise[" + premise
                                + "] not found in this config file");
                    }
                    ds.add(cfg.id);
                    return true;
                }
            });
        }
    }

    private void regListeners() {
        listeners.add(new Plot1Listener());
        listeners.add(new Plot2Listener());
        listeners.add(new Plot3Listener());
        listeners.add(new Plot4Listener());
        listeners.add(new Plot5Listener());
        EventBus eb = World.getInst().getEventBus();
        for (Object listener : listeners) {
            eb.register(listener);
        }

    }

    /**
     * Returns null for an id that was not loaded.
     */
    public TIntSet getDescenders(int id) {
        return descenders.get(id);
    }

    private static TIntSet getAllIds() {
        return plots.keySet();
    }

    public PlotCfg getById(int id) {
        return plots.get(id);
    }

    /**
     * Columns are read by fixed position: 0 id, 1 premises, 3 type, 6 npc, 10 xp, 11 and 12
     * rewards, 13 pet, 15 scene; the other columns are skipped. Columns read with Integer.parseInt
     * throw on non-numeric text.
     */
    private PlotCfg parseLine(String[] cols) {
        PlotCfg ans = new PlotCfg();
        ans.id = Integer.parseInt(cols[0]);
        ans.premises = parsePremises(cols[1]);
        ans.type = Integer.parseInt(cols[3]);
        ans.npc = Utils.parseInt(cols[6]);
        ans.xpReward = Integer.parseInt(cols[10]);
        ans.rewards1 = parseRewards(cols[11]);
        ans.rewards2 = parseRewards(cols[12]);
        ans.petReward = Utils.parseInt(cols[13]);
        ans.sceneId = Utils.parseInt(cols[15]);
        return ans;
    }

    /**
     * Splits on an ASCII comma, a full-width comma or an ideographic enumeration comma. Pieces
     * that do not parse, such as blanks, are dropped, so "3，5" gives {3, 5}.
     */
    private static TIntSet parsePremises(String str) {
        TIntSet ans = new TIntHashSet();
        for (String n : str.split("[,，、]")) {
            try {
                ans.add(Integer.parseInt(n));
            } catch (NumberFormatException e) {
            }
        }
        return ans;
    }

    public static TIntIntMap parseRewards(String str) {
        TIntIntHashMap ans = new TIntIntHashMap();
        Utils.parseItems2(str, ans);
        return ans;
    }

    public TIntSet getPremises() {
        return premises;
    }

    public int getType() {
        return type;
    }

    public int getNpc() {
        return npc;
    }

    public TIntIntMap getRewards1() {
        return rewards1;
    }

    public TIntIntMap getRewards2() {
        return rewards2;
    }

    public int getXpReward() {
        return xpReward;
    }

    public int getSceneId() {
        return sceneId;
    }

    public int getPetReward() {
        return petReward;
    }

    private static class LazyHolder {
        public static final PlotCfg INSTANCE = new PlotCfg();

        static {
            INSTANCE.reload();
        }
    }
}
