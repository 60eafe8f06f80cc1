package com.belrilix.common.util;

/**
 * 计时器：延迟任务（IDelayedTask）的计时器类型。
 */
public class Stopwatch {
}
