/*
 * One reel entry; TreasureAdapter shows its name as the row text.
 */
package com.solrinia.game.ui.treasure

data class TreasureItem(val name: String)
