/*
 * Feeds RateCalculator points of elapsed time and total bytes, then checks the rate it reports
 * over its last period.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RateCalculatorTest {

	@Test
	public void measuresTheRateOverTheLastPeriod() {
		RateCalculator calc = new RateCalculator(1000000, 10);
		long bytes = 0;
		for (int i = 1; i <= 5; i++) {
			calc.addDataPt(i * 100000L, bytes += 12500);
		}
		// less than a period of history
		assertEquals(0, calc.getRateKbps());
		for (int i = 6; i <= 15; i++) {
			calc.addDataPt(i * 100000L, bytes += 12500);
		}
		// Ten steps of 12500 bytes each, 100000 time units apart, fill one period of 1000000 units
		// with 125000 bytes, or 1000000 bits, which is reported as 1000.
		assertEquals(1000, calc.getRateKbps());
		for (int i = 16; i <= 60; i++) {
			calc.addDataPt(i * 100000L, bytes += 25000);
		}
		assertEquals(2000, calc.getRateKbps());
		calc.addDataPt(6000000L, bytes += 25000);
		// A second point at the time of the last one adds 25000 bytes without adding time, so the
		// period now holds 275000 bytes and the rate rises to 2200.
		assertEquals(2200, calc.getRateKbps());
		calc.clearData();
		assertEquals(0, calc.getRateKbps());
	}
}
