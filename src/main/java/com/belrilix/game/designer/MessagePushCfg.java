/*
 * Loads the integers in the first column of MessagePush.csv and ties the event listeners to that
 * load. reset empties the ids and unregisters from the world event bus every listener this object
 * registered. realDo parses all rows and then registers a fresh Listener1. The first getInst
 * constructs the single instance and reloads it.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.EventBus;
import com.belrilix.common.designer.CsvLoader2;
import com.belrilix.game.server.World;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

/**
 * MessagePush.csv.
 *
 */
public class MessagePushCfg extends CsvLoader2 {
	private static class LazyHolder {
		public static final MessagePushCfg INSTANCE = new MessagePushCfg();
		static {INSTANCE.reload();}
	}

	public static MessagePushCfg getInst() {
		return LazyHolder.INSTANCE;
	}

	private static final String FILE_NAME = "res/MessagePush.csv";

	private List<Integer> contents = new ArrayList<>();

	private List<Object> listeners = new ArrayList<>();


	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		MessagePushCfg inst = MessagePushCfg.getInst();
		System.out.println(inst.contents);
	}


	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	@Override
	protected void reset() {
		contents.clear();
		EventBus eventBus = World.getInst().getEventBus();
		for (Object object : this.listeners) {
			eventBus.unregister(object);
		} //end for
		this.listeners.clear();
	}

	@Override
	protected void realDo(List<String[]> data) {
		for (String[] line : data) {
			parseLine(line);
		}

		regListeners();
	}

	private void parseLine(String[] line) {
		// A non-numeric first field throws NumberFormatException, and an empty row throws
		// ArrayIndexOutOfBoundsException.
		int ordinal = Integer.parseInt(line[0]);

		contents.add(ordinal);
	}

	// 此处将defines监听起来
	private void regListeners() {
		// Listener1 is the only listener added.
		this.listeners.add(new Listener1());


		EventBus eventBus = World.getInst().getEventBus();
		for (Object object : this.listeners) {
			eventBus.register(object);
		} //end for
	}
}
