package com.belrilix.common.util;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * 通用工具：策划表单元格解析、随机数、时间计算、编码。
 * <p>
 * 单元格格式（全项目统一）：
 * <pre>
 * pair   "a:b"          parseIntPair  -> int[]{a, b}；空白单元格 -> null
 * items2 "a:b;c:d"      parseItems2   -> 往 map 里加 a->b, c->d（同键累加）；空白 -> 不加
 * items3 "a:b:c;d:e:f"  parseItems3   -> 往 list 里追加 int[3]；空白 -> 不加
 * seq    "a;b;c"        parseIntSeq   -> TIntList；空白 -> 空表
 * </pre>
 * Whitespace around the cell and around each number is ignored, as are empty entries (e.g. a
 * trailing ';'). A malformed cell throws IllegalArgumentException (NumberFormatException for a
 * bad number), which fails the load.
 * Times are local time (the JVM's default time zone).
 */
public class Utils {

	/** Shared random source; java.util.Random is thread-safe. */
	public static final Random RAND = new Random();

	private static final String RAND_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** Separators within an entry and between entries. */
	private static final String PAIR_SEP = ":";
	private static final String LIST_SEP = ";";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private Utils() {
	}

	//////////////////////////////////////////////////
	//				策划表单元格解析
	//////////////////////////////////////////////////

	/**
	 * Parses "a:b" into {a, b}. A null or blank cell gives null (callers test for it: "no pair").
	 * @throws IllegalArgumentException if the cell is not two integers joined by ':'
	 */
	public static int[] parseIntPair(String cell) {
		if (isBlank(cell)) {
			return null;
		}
		return parseInts(cell, 2);
	}

	/**
	 * Parses "a:b;c:d" and adds a->b, c->d into {@code into}. A key that repeats (in the cell or
	 * already in the map) has the values added up. A null or blank cell adds nothing.
	 * @throws IllegalArgumentException if an entry is not two integers joined by ':'
	 */
	public static void parseItems2(String cell, TIntIntMap into) {
		for (String entry : splitList(cell)) {
			int[] pair = parseInts(entry, 2);
			into.adjustOrPutValue(pair[0], pair[1], pair[1]);
		}
	}

	/**
	 * Parses "a:b:c;d:e:f" and appends {a, b, c} and {d, e, f} to {@code into}, in order. A null
	 * or blank cell appends nothing.
	 * @throws IllegalArgumentException if an entry is not three integers joined by ':'
	 */
	public static void parseItems3(String cell, List<int[]> into) {
		for (String entry : splitList(cell)) {
			into.add(parseInts(entry, 3));
		}
	}

	/**
	 * Parses "a;b;c" into a new list {a, b, c}. A null or blank cell gives an empty list.
	 * @throws NumberFormatException if an entry is not an integer
	 */
	public static TIntList parseIntSeq(String cell) {
		TIntList ans = new TIntArrayList();
		for (String entry : splitList(cell)) {
			ans.add(Integer.parseInt(entry));
		}
		return ans;
	}

	/**
	 * Lenient integer: a null, blank or non-numeric cell gives 0.
	 */
	public static int parseInt(String cell) {
		if (isBlank(cell)) {
			return 0;
		}
		try {
			return Integer.parseInt(cell.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Splits a list cell on ';', dropping blank entries; each entry is trimmed. */
	private static List<String> splitList(String cell) {
		List<String> ans = new ArrayList<String>();
		if (isBlank(cell)) {
			return ans;
		}
		for (String entry : cell.split(LIST_SEP)) {
			String e = entry.trim();
			if (!e.isEmpty()) {
				ans.add(e);
			}
		}
		return ans;
	}

	/** Parses exactly {@code n} integers joined by ':'. */
	private static int[] parseInts(String s, int n) {
		String[] parts = s.trim().split(PAIR_SEP, -1);
		if (parts.length != n) {
			throw new IllegalArgumentException("expected " + n + " integers joined by ':' but got [" + s + "]");
		}
		int[] ans = new int[n];
		for (int i = 0; i < n; i++) {
			ans[i] = Integer.parseInt(parts[i].trim());
		}
		return ans;
	}

	//////////////////////////////////////////////////
	//				随机与数值
	//////////////////////////////////////////////////

	/**
	 * A uniform random int in [min, max], both ends included.
	 */
	public static int rangedRand(int min, int max) {
		return min + RAND.nextInt(max - min + 1);
	}

	/**
	 * Hits with probability q/base, e.g. hitQ(250, 1000) is true 25% of the time. q <= 0 never
	 * hits, q >= base always hits.
	 */
	public static boolean hitQ(int q, int base) {
		if (q <= 0 || base <= 0) {
			return false;
		}
		return RAND.nextInt(base) < q;
	}

	/**
	 * Picks min(n, distinct size) distinct values of {@code from} uniformly at random. The source
	 * is not changed.
	 */
	public static TIntSet randomChoice(TIntCollection from, int n) {
		int[] pool = new TIntHashSet(from).toArray();
		int k = Math.max(0, Math.min(n, pool.length));
		TIntSet ans = new TIntHashSet(k);
		// partial Fisher-Yates: the first k slots end up a random k-subset
		for (int i = 0; i < k; i++) {
			int j = i + RAND.nextInt(pool.length - i);
			int t = pool[i];
			pool[i] = pool[j];
			pool[j] = t;
			ans.add(pool[i]);
		}
		return ans;
	}

	/**
	 * Clamps v into [min, max]. If min > max the result is min.
	 */
	public static int limit(int v, int min, int max) {
		return Math.max(min, Math.min(v, max));
	}

	/**
	 * Packs two ints into one: m in the high 16 bits, n in the low 16 bits. Reversible by
	 * {@link #unmix(int)} for m in -32768..32767 and n in 0..65535 (bits outside are lost).
	 */
	public static int mix(int m, int n) {
		return (m << 16) | (n & 0xFFFF);
	}

	/**
	 * Reverses {@link #mix(int, int)}: returns {m, n}.
	 */
	public static int[] unmix(int mixed) {
		return new int[] { mixed >> 16, mixed & 0xFFFF };
	}

	/**
	 * A random string of letters and digits, its length uniform in [minLen, maxLen]. It never
	 * contains characters that {@link #isIncludeIllegalChars(String)} rejects.
	 */
	public static String genRandStr(int minLen, int maxLen) {
		int len = Math.max(0, rangedRand(minLen, maxLen));
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(RAND_CHARS.charAt(RAND.nextInt(RAND_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Whether a name holds a character not allowed in names. Allowed: letters and digits of any
	 * script (Chinese included), '_', '-' and '·'. Anything else (whitespace, control characters,
	 * punctuation, symbols, emoji) is illegal. A null name counts as illegal.
	 */
	public static boolean isIncludeIllegalChars(String name) {
		if (name == null) {
			return true;
		}
		for (int i = 0; i < name.length(); ) {
			int cp = name.codePointAt(i);
			if (!(Character.isLetterOrDigit(cp) || cp == '_' || cp == '-' || cp == '\u00B7')) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	//////////////////////////////////////////////////
	//				时间
	//////////////////////////////////////////////////

	/**
	 * Same calendar day (local time). False if either is null.
	 */
	public static boolean isSameDay(Date a, Date b) {
		if (a == null || b == null) {
			return false;
		}
		return isSameDay(a.getTime(), b.getTime());
	}

	/**
	 * Same calendar day (local time), both in epoch milliseconds.
	 */
	public static boolean isSameDay(long a, long b) {
		Calendar ca = calendarAt(a);
		Calendar cb = calendarAt(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Same calendar month of the same year (local time), both in epoch milliseconds.
	 */
	public static boolean isSameMonth(long a, long b) {
		Calendar ca = calendarAt(a);
		Calendar cb = calendarAt(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
	}

	/**
	 * Today at hour:minute:second.000.
	 */
	public static Date getToday(int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		setTimeOfDay(cal, hour, minute, second);
		return cal.getTime();
	}

	/**
	 * The earliest moment at or after {@code from} that falls on {@code dayOfWeek} (a
	 * {@link Calendar#DAY_OF_WEEK} value: SUNDAY=1 ... SATURDAY=7) at hour:minute:second.000.
	 * Returns a new Calendar; {@code from} is not changed.
	 */
	public static Calendar getEarliestDate(Calendar from, int dayOfWeek, int hour, int minute, int second) {
		if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY) {
			throw new IllegalArgumentException("day of week must be 1 (Sunday) .. 7 (Saturday): " + dayOfWeek);
		}
		Calendar cal = (Calendar) from.clone();
		int ahead = (dayOfWeek - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		cal.add(Calendar.DAY_OF_MONTH, ahead);
		setTimeOfDay(cal, hour, minute, second);
		if (cal.before(from)) {
			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
		return cal;
	}

	/**
	 * 00:00:00.000 on the first day of week {@code weekOfMonth} of the current month, weeks being
	 * the 7-day blocks counted from the 1st: week 1 starts on the 1st, week 2 on the 8th, week 3
	 * on the 15th, week 4 on the 22nd.
	 */
	public static Date getWeekOfThisMonth(int weekOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		setTimeOfDay(cal, 0, 0, 0);
		cal.add(Calendar.DAY_OF_MONTH, 7 * (weekOfMonth - 1));
		return cal.getTime();
	}

	/**
	 * Milliseconds from now to the next hour:minute:second (today if still ahead, else
	 * tomorrow), in [0, 1 day).
	 */
	public static long getDelay(int hour, int minute, int second) {
		Calendar now = Calendar.getInstance();
		Calendar cal = (Calendar) now.clone();
		setTimeOfDay(cal, hour, minute, second);
		if (cal.before(now)) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTimeInMillis() - now.getTimeInMillis();
	}

	/**
	 * Milliseconds from now to the next {@code dayOfWeek} (a {@link Calendar#DAY_OF_WEEK} value)
	 * at hour:minute:second, in [0, 7 days).
	 * @see #getEarliestDate(Calendar, int, int, int, int)
	 */
	public static long getDelay(int dayOfWeek, int hour, int minute, int second) {
		Calendar now = Calendar.getInstance();
		return getEarliestDate(now, dayOfWeek, hour, minute, second).getTimeInMillis() - now.getTimeInMillis();
	}

	/**
	 * Milliseconds from now to the next time point of the series today's hour:minute:second plus
	 * any whole number of {@code interval} ms, in [0, interval). E.g. (0, 0, 0, 6 hours) gives
	 * the delay to the next of 00:00, 06:00, 12:00, 18:00.
	 * @throws IllegalArgumentException if interval <= 0
	 */
	public static long getDelayToNextTimepoint(int hour, int minute, int second, int interval) {
		if (interval <= 0) {
			throw new IllegalArgumentException("interval must be positive: " + interval);
		}
		long now = System.currentTimeMillis();
		long base = getToday(hour, minute, second).getTime();
		long delay = (base - now) % interval;
		if (delay < 0) {
			delay += interval;
		}
		return delay;
	}

	/**
	 * The moment year-month-day hour:minute:second.000, local time. month is 1..12.
	 */
	public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		return cal.getTime();
	}

	/**
	 * A java.util.Date as a JDBC Timestamp (a Timestamp is returned as is). null gives null.
	 */
	public static Timestamp dateToSql(Date date) {
		if (date == null) {
			return null;
		}
		if (date instanceof Timestamp) {
			return (Timestamp) date;
		}
		return new Timestamp(date.getTime());
	}

	private static Calendar calendarAt(long ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return cal;
	}

	private static void setTimeOfDay(Calendar cal, int hour, int minute, int second) {
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
	}

	//////////////////////////////////////////////////
	//				编码与其他
	//////////////////////////////////////////////////

	/**
	 * MD5 of the UTF-8 bytes of {@code s}, as 32 lowercase hex characters.
	 */
	public static String md5(String s) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		char[] out = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			out[2 * i] = HEX_DIGITS[(digest[i] >> 4) & 0xF];
			out[2 * i + 1] = HEX_DIGITS[digest[i] & 0xF];
		}
		return new String(out);
	}

	/**
	 * Decodes a hex string (either case, surrounding whitespace ignored) into bytes, two
	 * characters per byte: a 32-character string gives 16 bytes.
	 */
	public static byte[] hexStrToBytes(String hex) {
		String s = hex.trim();
		byte[] ans = new byte[s.length() / 2];
		for (int i = 0; i < ans.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			ans[i] = (byte) ((hi << 4) | lo);
		}
		return ans;
	}

	/**
	 * Same decoding as {@link #hexStrToBytes(String)}, so a key derived locally from
	 * {@link #md5(String)} and one read as hex from Redis are decoded alike.
	 */
	public static byte[] hexStrToBytes2(String hex) {
		return hexStrToBytes(hex);
	}

	/**
	 * A one-line description of the current thread, prefixed by {@code tag}, for logs.
	 */
	public static String showThreadInfo(String tag) {
		Thread t = Thread.currentThread();
		ThreadGroup g = t.getThreadGroup();
		return "[" + tag + "] thread[id=" + t.getId() + ", name=" + t.getName() + ", group="
				+ (g == null ? "-" : g.getName()) + ", priority=" + t.getPriority() + ", daemon=" + t.isDaemon() + "]";
	}

	/**
	 * A buffered Reader on the file, decoded as UTF-8. The caller closes it.
	 */
	public static Reader getUtf8Reader(String fileName) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
	}
}
