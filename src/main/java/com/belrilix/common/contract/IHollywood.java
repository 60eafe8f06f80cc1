/*
 * One-method callback whose single argument has the implementer's type T.
 */
package com.belrilix.common.contract;

/**
 * 回调函数。 回调实现者可以自行定义参数。
 */
public interface IHollywood<T> {

	public void call(T callback_param);
}
