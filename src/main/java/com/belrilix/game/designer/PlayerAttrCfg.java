/*
 * Loads LeadingActorAttr.csv into a list of rows of thirteen integer columns and lets callers
 * fetch a row by its id. Rows keep file order. getCfg scans them from the start, so a lookup costs
 * time linear in the row count, and with a repeated id the first row wins. A missing id yields
 * null. The first getInst builds the single instance and loads the file.
 */
package com.belrilix.game.designer;

import com.belrilix.common.designer.CsvLoader2;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * LeadingActorAttr.csv.
 * <p>
 * 主角属性表
 *
 */
public class PlayerAttrCfg extends CsvLoader2 {
    private static class LazyHolder {
        public static final PlayerAttrCfg INSTANCE = new PlayerAttrCfg();
        static {INSTANCE.reload();}
    }

    public static PlayerAttrCfg getInst() {
        return LazyHolder.INSTANCE;
    }

    private static final String FILE_NAME = "res/LeadingActorAttr.csv";


    /**
     * Rows in file order; nothing here removes a row except reset, which clears the whole list.
     */
    private List<Row> contents = new ArrayList<>();


    public Row getCfg(int key) {
        for (Row row : contents) {
            if (row.id == key) return row;
        }

        return null;
    }

    public static void main(String[] args) {
        PropertyConfigurator.configure("config/log4j.properties");

        PlayerAttrCfg inst = PlayerAttrCfg.getInst();

        for (Row row : inst.contents) {
            System.out.println("id["+row.id+"], gender["+row.gender+"]," +
                    " firstpet["+row.firstPet+"]," +
                    " daily vigor["+row.mostRestoreVigorDaily+"]," +
                    " max vigor["+row.maxVigor+"]," +
                    " init gold["+row.initGold+"]," +
                    " max gold["+row.maxGold+"]," +
                    " init diamond["+row.initDiamond+"]," +
                    " max diamond["+row.maxDiamond+"]," +
                    " init glory["+row.initGlory+"]," +
                    " max glory["+row.maxGlory+"]," +
                    " init lv["+row.initLevel+"]," +
                    " max lv["+row.maxLevel+"]");
        } //end for
    }


    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    @Override
    protected void reset() {
        contents.clear();
    }

    @Override
    protected void realDo(List<String[]> data) {
        for (String[] line : data) {
            Row row = parseLine(line);
            contents.add(row);
        } //end for
    }

    /**
     * Columns 0 to 12 map in order to id, gender, first pet, daily vigor restore cap and max
     * vigor, then initial and max values for gold, diamond, glory and level. A row shorter than 13
     * fields throws ArrayIndexOutOfBoundsException, and any non-integer field throws
     * NumberFormatException.
     */
    private Row parseLine(String[] line) {
        Row row = new Row();
        row.id = Integer.parseInt(line[0]);
        row.gender = Integer.parseInt(line[1]);
        row.firstPet = Integer.parseInt(line[2]);
        row.mostRestoreVigorDaily = Integer.parseInt(line[3]);
        row.maxVigor = Integer.parseInt(line[4]);
        row.initGold = Integer.parseInt(line[5]);
        row.maxGold = Integer.parseInt(line[6]);
        row.initDiamond = Integer.parseInt(line[7]);
        row.maxDiamond = Integer.parseInt(line[8]);
        row.initGlory = Integer.parseInt(line[9]);
        row.maxGlory = Integer.parseInt(line[10]);
        row.initLevel = Integer.parseInt(line[11]);
        row.maxLevel = Integer.parseInt(line[12]);

        return row;
    }


    /**
     * A non-static inner class, so each Row keeps a reference to the PlayerAttrCfg that created
     * it. getCfg returns the stored Row itself, so a change to its public fields is seen by every
     * later lookup.
     */
    public class Row {
        public int id;

        public int gender;

        /**
         * 有配就说明有.
         */
        public int firstPet;

        /**
         * 一天可恢复的最多体力.
         */
        public int mostRestoreVigorDaily;

        /**
         * 最大体力.
         */
        public int maxVigor;

        /**
         * 初始金币.
         */
        public int initGold;

        /**
         * 增加的金币上限.
         */
        public int maxGold;

        /**
         * 初始钻石.
         */
        public int initDiamond;

        /**
         * 增加的钻石上限.
         */
        public int maxDiamond;

        /**
         * 初始声望.
         */
        public int initGlory;

        /**
         * 增加的声望上限.
         */
        public int maxGlory;

        /**
         * 初始等级.
         */
        public int initLevel;

        /**
         * 增加的等级上限.
         */
        public int maxLevel;
    }
}
