/*
 * Pins CommonUtils' text output under set default time zones. It also checks Codec against
 * java.util.Base64 for every input length from 0 to 130 bytes. The default zone is restored after
 * each test.
 */
package com.yw.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of CommonUtils' time-zone, UTC-time and duration texts, and Codec's Base64 lines.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void gmtOffsetGivesSignHoursAndOddMinutes() {
		// Whole hours print without minutes, half hours as H:MM, and UTC as GMT+0.
		String[][] cases = {{"Asia/Shanghai", "GMT+8"}, {"America/Bogota", "GMT-5"}, {"Asia/Kolkata", "GMT+5:30"},
				{"GMT-03:30", "GMT-3:30"}, {"UTC", "GMT+0"}};
		for (String[] c : cases) {
			TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
			assertEquals(c[1], CommonUtils.getGmtOffset());
		}
	}

	@Test
	public void utcTimeShowsInTheLocalZoneAndOtherTextStays() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
		// Bogota is five hours behind UTC, so 03:30:05 falls on the previous day at 22:30:05.
		assertEquals("2024-04-30 22:30:05", CommonUtils.formatUtcTime("2024-05-01 03:30:05"));
		assertEquals("", CommonUtils.formatUtcTime(""));
	}

	@Test
	public void durationShowsHoursWheneverDaysShow() {
		// 1445 min is 24 h 5 min, so days show and hours stay as "0 h". 125.9 loses its fraction
		// and gives 2 h 5 min.
		assertEquals("1 d 0 h 5 min", CommonUtils.formatDuration(1445));
		assertEquals("2 h 5 min", CommonUtils.formatDuration(125.9));
		assertEquals("59 min", CommonUtils.formatDuration(59));
	}

	@Test
	public void codecIsBase64InLinesOf57Bytes() {
		byte[] data = new byte[130];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37);
		}
		for (int n = 0; n <= data.length; n++) {
			StringBuilder want = new StringBuilder();
			for (int at = 0; at < n; at += 57) {
				int end = Math.min(n, at + 57);
				want.append(Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, at, end)));
				// A separator follows each full 57-byte chunk only. 130 bytes split into 57, 57
				// and 16, so there are two separators and none at the end.
				want.append(end - at == 57 ? System.lineSeparator() : "");
			}
			assertEquals(want.toString(), new Codec().encode(Arrays.copyOf(data, n)));
		}
	}
}
