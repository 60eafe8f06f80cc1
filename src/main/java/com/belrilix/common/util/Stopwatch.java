package com.belrilix.common.util;

/**
 * 计时器：延迟任务用它记录从何时开始计时、已过去多久。
 * Runs from the moment it is created or restarted; elapsed time comes from the monotonic
 * System.nanoTime, so wall-clock changes do not affect it.
 */
public class Stopwatch {
}
