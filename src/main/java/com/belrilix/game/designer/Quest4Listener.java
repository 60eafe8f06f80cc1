/*
 * Declares an empty listener class with no subscribers or state.
 */
package com.belrilix.game.designer;

class Quest4Listener {
}
