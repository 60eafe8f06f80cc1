/*
 * Empty class with no fields or methods.
 */
package com.belrilix.common.contract;

public class Incident {
}
