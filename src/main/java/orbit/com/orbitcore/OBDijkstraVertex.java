/*
 * Graph vertex holding its outgoing edges, its best known distance (infinite until reached) and
 * its predecessor; compareTo orders vertices by that distance.
 */
package orbit.com.orbitcore;

/**
 * 實作路徑演算法的點資料類別
 */
public class OBDijkstraVertex implements Comparable<OBDijkstraVertex> {
	public final String name;
	public OBDijkstraEdge[] adjacencies;
	public double minDistance = Double.POSITIVE_INFINITY;
	public OBDijkstraVertex previous;

	public OBDijkstraVertex(String argName) {
		name = argName;
	}

	public String toString() {
		return name;
	}

	public int compareTo(OBDijkstraVertex other) {
		return Double.compare(minDistance, other.minDistance);
	}

}
