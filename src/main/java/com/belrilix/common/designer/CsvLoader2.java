/*
 * Loads a CSV file for a subclass: reload calls reset, then reads every row after the header as
 * UTF-8 and passes the rows to realDo. Read or parse failures are logged and make reload return
 * false, so the subclass keeps whatever state reset left.
 */
package com.belrilix.common.designer;

import au.com.bytecode.opencsv.CSVReader;

import com.belrilix.common.contract.IReloadable;
import com.belrilix.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 通用的csv加载器。
 * <br>子类在{@link #realDo(List)}中填写具体操作实现。
 */
public abstract class CsvLoader2 implements IReloadable {
	private static final Logger logger = Logger.getLogger(CsvLoader2.class);

	/**
	 * 获得csv文件名
	 * @return 如 c:/dir/1.csv
	 */
	protected abstract String getFileName();
	
	/**
	 * 重置
	 */
	abstract protected void reset();

	abstract protected void realDo(List<String[]> values);

	private boolean load() {
		String fileName = getFileName();
		CSVReader reader;
		try {
			// Comma separator, double-quote quoting and a skip count of 1, so the header line
			// never reaches realDo.
			reader = new CSVReader(Utils.getUtf8Reader(fileName), ',', '"', 1);
		} catch (Exception e) {
			logger.error("read[" + fileName + "] failed", e);
			return false;
		}
		try {
			// readAll loads every row before realDo runs, and any exception thrown by realDo is
			// also logged as a parse failure.
			realDo(reader.readAll());
		} catch (Exception e) {
			logger.error("parse[" + fileName + "] failed", e);
			return false;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return true;
	}
	
	@Override
	public boolean reload() {
		reset();
		return load();
	}
	
	@Override
	public String getName() {
		String name = new File(getFileName()).getName();
		// Strips the extension, so c:/dir/1.csv gives 1; a name with no dot makes lastIndexOf
		// return -1 and substring throw.
		return name.substring(0, name.lastIndexOf("."));
	}
}
