/*
 * A unit of work for the worker, which calls labor first and then inform.
 */
package com.belrilix.common.util;

interface Workaholic {
	void labor();

	void inform();
}
