/*
 * Plain JUnit tests of OBBTNavigation.CalPersonAt, which places a person from the nodes seen and
 * their signals, and of the command byte arrays built by OBVS1Control.
 */
package orbit.com.orbitcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class OrbitCoreTest {
	private static ArrayList<Integer> At(String... seen) {
		// Three nodes with coordinates (0, 50), (100, 150) and (300, 0), two signal strengths, and
		// the names seen.
		return OBBTNavigation.CalPersonAt(new ArrayList<String>(Arrays.asList("N1", "N2", "N3")),
				new ArrayList<String>(Arrays.asList(seen)), new ArrayList<Short>(Arrays.asList((short) -60, (short) -80)),
				new ArrayList<Integer>(Arrays.asList(0, 100, 300)), new ArrayList<Integer>(Arrays.asList(50, 150, 0)));
	}

	@Test
	public void personIsPlacedBetweenTheTwoNodesByTheirSignals() {
		// The expected 36 and 86 lie the same 36 along 0 to 100 and 50 to 150; an unknown name
		// gives (-1, -1).
		assertEquals(Arrays.asList(36, 86), At("N1", "N2"));
		assertEquals(Arrays.asList(-1, -1), At("N1", "N9"));
	}

	@Test
	public void outputCommandIsTheLittleEndianHeaderWithTheFlag() {
		assertArrayEquals(new byte[] {0x64, 0x6D, 0x43, 0x41, 0x30, 0x08, 0x12, 0x20, 0x05, 0x10, 0x02, 0x01, 0x10, 0, 0, 0},
				OBVS1Control.DOControlBy((short) 0x0102));
	}

	@Test
	public void gateCommandCarriesTheMacPinAndTheUpOrDownCommand() {
		byte[] down = OBVS1Control.GateControlBy("AABBCCDDEE0F", 1);
		assertEquals(37, down.length);
		// Bytes 16 to 21 carry the MAC from its hex string, byte 22 the command 1, and 'D' sits at
		// 34; command 0 puts 'C' there.
		assertArrayEquals(new byte[] {0x64, 0x6D, 0x43, 0x41, 0x30, 0x08, 0x12, 0x20, 0x09, 0x10, 0x02, 0x00, 0x25, 0, 0, 0,
				(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x0F, 0x01, '0', '0', '0', '0', 0, 0, 0, 0, 0, 0x03, 0x00,
				'D', 0x0D, 0x0A}, down);
		assertArrayEquals(new byte[] {'C', 0x0D, 0x0A}, Arrays.copyOfRange(OBVS1Control.GateControlBy("AABBCCDDEE0F", 0), 34, 37));
	}
}
