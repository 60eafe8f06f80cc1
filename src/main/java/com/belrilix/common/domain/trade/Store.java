/*
 * Declares an empty store type with no state or behavior.
 */
package com.belrilix.common.domain.trade;

public class Store {
}
