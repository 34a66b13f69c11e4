/*
 * Immutable weighted link to a target vertex, used for shortest-path search.
 */
package orbit.com.orbitcore;

/**
 * 實作路徑演算法的邊資料類別
 */
public class OBDijkstraEdge {
	public final OBDijkstraVertex target;
	public final double weight;

	public OBDijkstraEdge(OBDijkstraVertex argTarget, double argWeight) {
		target = argTarget;
		weight = argWeight;
	}	
}
