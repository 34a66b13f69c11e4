/*
 * Estimates a position on the line between the two nodes named by the first two device readings,
 * weighting the offset by squared RSSI.
 */
package orbit.com.orbitcore;

import java.util.ArrayList;

/**
 * 藍牙訊號定位演算法與功能的包裝類別，依兩個節點的訊號強度在兩節點間推算位置
 */
public class OBBTNavigation {

	public static ArrayList<Integer> CalPersonAt(ArrayList<String> NodeID,
			ArrayList<String> DeviceID, ArrayList<Short> DeviceRSSI,
			ArrayList<Integer> NodeX, ArrayList<Integer> NodeY) {
		int IndexOfNode_0 = NodeID.indexOf(DeviceID.get(0));
		int IndexOfNode_1 = NodeID.indexOf(DeviceID.get(1));
		
		int DeviceRSSIFit_0 = DeviceRSSI.get(0).shortValue(); 
		int DeviceRSSIFit_1 = DeviceRSSI.get(1).shortValue();
				
		int FromX = -1;  
		int FromY = -1;
		
		ArrayList<Integer> ResultXY = new ArrayList<Integer>();
		
		// Both IDs must be found in NodeID, else [-1, -1] is returned; the offset from node 0 is
		// r0²/(r0²+r1²) of the gap in integer division, e.g. RSSI -60 and -80 with X 0 and 100
		// give 3600*100/10000 = 36.
		if(IndexOfNode_0 != -1 && IndexOfNode_1 != -1){
			FromX = NodeX.get(IndexOfNode_0) + (DeviceRSSI.get(0) * DeviceRSSIFit_0 * (NodeX.get(IndexOfNode_1) - NodeX.get(IndexOfNode_0)) / 
					((DeviceRSSIFit_0 * DeviceRSSIFit_0) + (DeviceRSSIFit_1 * DeviceRSSIFit_1)));				
			
			FromY = NodeY.get(IndexOfNode_0) + ((DeviceRSSI.get(0)*DeviceRSSI.get(0)) * (NodeY.get(IndexOfNode_1) - NodeY.get(IndexOfNode_0)) / 
					((DeviceRSSI.get(0)*DeviceRSSI.get(0)) + (DeviceRSSI.get(1)*DeviceRSSI.get(1))));			
		}
		ResultXY.add(FromX);
		ResultXY.add(FromY);
		
		return ResultXY;
	}
}
