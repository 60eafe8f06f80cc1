/*
 * Carries an upgraded legion and the operating member; both must be non-null, or construction
 * throws NullPointerException.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;

public class LegionUpgradedEvent {
	
	public final Legion legion;

    public final LegionMember operator;
	
	public LegionUpgradedEvent(Legion legion, LegionMember operator) {
		this.legion = Preconditions.checkNotNull(legion);
        this.operator = Preconditions.checkNotNull(operator);
	}
}
