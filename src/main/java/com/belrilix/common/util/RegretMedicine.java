package com.belrilix.common.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 一处可能引发事故的、不确定的代码逻辑，外加一份撤销时才会用到的反向逻辑，就组成了一个“后悔药”实例。
 * 若未调用{@link #over()}，{@link #settle()}会逆序执行所有已添加的回退逻辑；否则只清空它们。
 * <pre>
 * regretMedicine.eat(Runnable runnable)  添加不确定点对应的回退逻辑，放的尽可能靠近不确定点之上
 * (...) 做一些有风险的操作
 * regretMedicine.over()  标记该次调用成功
 * regretMedicine.settle()  确定结果
 * </pre>
 */
public class RegretMedicine {
	
	private boolean isOk;

	/**
	 * 回退逻辑需逆序执行，因此使用双端队列，按LIFO(Last in First out)顺序执行。
	 */
	private Deque<Runnable> medicine = new ArrayDeque<Runnable>();

	/**
	 * 服用后悔药。在不确定调用点添加逻辑上相反的代码块。
	 * 放的尽可能靠近不确定点之上。
	 * @param overIt
	 */
	public void eat(Runnable overIt) {
		// offer adds at the tail, and settle polls from the tail, so the last undo added runs
		// first.
		medicine.offer(overIt);
	}

	/**
	 * 标记执行成功。
	 */
	public void over() {
		isOk = true;
	}

	/**
	 * 确定结果。已标记成功则清空后悔药集合，否则逆序执行所有回退逻辑。
	 */
	public void settle() {
		// isOk is never reset, so after over() every later settle() only clears.
		if (isOk) {
			medicine.clear();
			return;
		}
		
		while (!medicine.isEmpty()) {
			// If one undo throws, the loop stops and the earlier-added undos stay in the deque.
			medicine.pollLast().run();
		}
	}

}
