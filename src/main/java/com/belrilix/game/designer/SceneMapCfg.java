/*
 * Holds a directed graph of scene ids as adjacency lists; addEdge creates a list on first use and
 * keeps duplicate edges, and hasEdge answers false for an unknown source.
 */
package com.belrilix.game.designer;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

public class SceneMapCfg {
	
	private TIntObjectMap<TIntList> graph = new TIntObjectHashMap<>();
	
	public void addEdge(int from, int to) {
		TIntList edges = graph.get(from);
		if (!graph.containsKey(from)) {
			edges = new TIntArrayList();
			graph.put(from, edges);
		}
		edges.add(to);
	}
	
	public boolean hasEdge(int from, int to) {
		if (!graph.containsKey(from)) {
			return false;
		}
		return graph.get(from).contains(to);
	}
}
