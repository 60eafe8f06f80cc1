/*
 * Yes-or-no test that judges a player against a quest.
 */
package com.belrilix.common.contract;

import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.basic.Quest;

public interface IPredication {
	boolean judge(PlayerInfo p, Quest q);
}
