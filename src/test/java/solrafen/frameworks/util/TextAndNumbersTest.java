/*
 * Covers the static helpers of the util package. These include string-to-number, boolean and enum
 * conversions with defaults, hex and Windows file-time conversions, and string reshaping and
 * escaping. They also include the user-facing printing of sizes, rates, durations and nearby
 * dates, unit and golden-ratio arithmetic, range checks, sorted insertion into a list, and Pair's
 * equality and hashing.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class TextAndNumbersTest {

	@Test
	public void conversionsFallBackToTheDefault() throws Exception {
		// Surrounding spaces are trimmed before parsing, while 4x is no number, so the default -1
		// is returned.
		assertEquals(42, ConversionUtils.intFromString(" 42 ", -1));
		assertEquals(-1, ConversionUtils.intFromString("4x", -1, false));
		assertEquals(7L, ConversionUtils.longFromString("7", 0, false));
		assertEquals(2.5, ConversionUtils.doubleFromString("2.5", 0, false), 0);
		assertTrue(ConversionUtils.booleanFromString(" TRUE ", false));
		assertTrue(ConversionUtils.booleanFromString("yes", true));
		// Matching ignores case, so False yields false despite the default of true.
		assertFalse(ConversionUtils.booleanFromString("False", true));
		assertEquals(MiscUtils.Os.MAC, ConversionUtils.toEnum(MiscUtils.Os.class, "MAC", MiscUtils.Os.LINUX));
		// Enum names must match in case: mac falls back to the default LINUX.
		assertEquals(MiscUtils.Os.LINUX, ConversionUtils.toEnum(MiscUtils.Os.class, "mac", MiscUtils.Os.LINUX));
		// The bytes cover both ends of the signed range and the 15/16 step where the high hex
		// digit first becomes nonzero.
		byte[] bytes = { 0, 15, 16, 127, -1, -128 };
		assertArrayEquals(bytes, ConversionUtils.toBytesFromHex(ConversionUtils.toHex(bytes)));
		// A hex string of odd length gives an empty array.
		assertEquals(0, ConversionUtils.toBytesFromHex("abc").length);
		// Both converters, in ConversionUtils and in CalcUtils, map this file time to Java time 0.
		assertEquals(0L, ConversionUtils.filetimeToJavaTime(116444736000000000L));
		assertEquals(0L, CalcUtils.javaTimeFromWindowsTime(116444736000000000L));
		assertEquals("café", ConversionUtils.stringFromInputStream(new ByteArrayInputStream("café".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void stringsAreReshaped() {
		// Underscore-separated words become camel case, and the flag decides whether the first
		// letter is upper case.
		assertEquals("myFieldName", StringUtils.camelizeUnderscored("MY_FIELD_NAME", false));
		assertEquals("MyField", StringUtils.camelizeUnderscored("my_field", true));
		// Leading, trailing and doubled underscores leave no empty words behind.
		assertEquals("MyField", StringUtils.camelizeUnderscored("_my__field_", true));
		// The quoted path with spaces stays one element, with its quotes removed.
		assertEquals("C:\\Program Files\\App\\app.exe", WindowsRegistry.splitUnquote("\"C:\\Program Files\\App\\app.exe\" /open \"%1\"")[0]);
		assertEquals("MY_FIELD", StringUtils.underscoreCamelized("myField", true));
		// A run of capitals stays one word: XMLFile becomes xmlfile, not x_m_l_file.
		assertEquals("xmlfile", StringUtils.underscoreCamelized("XMLFile", false));
		// Only the missing quote is added.
		assertEquals("\"a\"", StringUtils.addQuotes("\"a"));
		assertEquals("done.", StringUtils.addPeriod("done"));
		assertEquals("done.", StringUtils.addPeriod("done."));
		assertEquals("files", StringUtils.pluralize("file", 2));
		assertEquals("file", StringUtils.pluralize("file", 1));
		// Slash, backslash, question mark and colon are removed, not replaced.
		assertEquals("abc.txt", StringUtils.sanitizeFileName("a/b\\c?:.txt"));
		assertEquals("say \\\"hi\\\"", StringUtils.escapeCommandLine("say \"hi\""));
		assertEquals("caf\\u00E9", StringUtils.toUnicodeEscaped("café", true));
		// A path made only of slashes strips down to the empty string.
		assertEquals("", StringUtils.stripTrailingSlashes("//"));
		assertTrue(StringUtils.getCaseInsensitiveCollator().compare("abc", "ABC") == 0);
		assertNotEquals(0, StringUtils.getCaseSensitiveCollator().compare("abc", "ABC"));
	}

	@Test
	public void sizesRatesAndDurationsPrintForAUser() {
		// Size formatting follows the default locale, so it is set to US for these checks and
		// restored in finally for the tests that follow.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			// 1536 bytes is 1.5 KB to one decimal, while 1023 stays in bytes with a grouping
			// comma.
			assertEquals("1.5 KB", PrintUtils.stringFromSize(1536));
			assertEquals("1,023 B", PrintUtils.stringFromSize(1023));
		}
		finally {
			Locale.setDefault(locale);
		}
		assertEquals("1.2 Mbps", PrintUtils.stringFromRate(1234567));
		// 0.9 rather than 1.0 shows the decimal is cut off, not rounded.
		assertEquals("0.9 Kbps", PrintUtils.stringFromRate(999));
		// 5000 and 20000 bytes are 4.88 and 19.53 KiB, printed as 4 and 19, so both are divided by
		// 1024 and cut off.
		assertEquals("4 / 19 KB", PrintUtils.stringFromSizeFraction(5000, 20000));
		assertEquals("3 / 9 B", PrintUtils.stringFromSizeFraction("3", "9"));
		assertEquals("45s", PrintUtils.timePeriodStringFromSeconds(45));
		assertEquals("2m 5s", PrintUtils.timePeriodStringFromSeconds(125));
		// Past an hour only hours and minutes appear, and the minutes are rounded: 7180 s is 1h
		// 59m 40s, which prints as 2h 0m.
		assertEquals("1h 30m", PrintUtils.timePeriodStringFromSeconds(5400));
		assertEquals("2h 0m", PrintUtils.timePeriodStringFromSeconds(7180));
		// Past a day only days and hours appear, rounded the same way: 1d 23h 40m prints as 2d 0h.
		assertEquals("2d 0h", PrintUtils.timePeriodStringFromSeconds(86400 + 23 * 3600 + 40 * 60));
		assertEquals("1,2,3", PrintUtils.stringFromArray(new int[] { 1, 2, 3 }, ","));
	}

	@Test
	public void timesNearNowSayTodayTomorrowOrYesterdayOnlyInTheSameYear() {
		Calendar now = new GregorianCalendar();
		// Noon keeps the shifted dates well inside their calendar days.
		now.set(Calendar.HOUR_OF_DAY, 12);
		Calendar lastYear = (Calendar) now.clone();
		lastYear.add(Calendar.YEAR, -1);
		Calendar lastYearDayBefore = (Calendar) lastYear.clone();
		lastYearDayBefore.add(Calendar.DAY_OF_MONTH, -1);
		Calendar tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);

		// A time on today's date prints only the time, in h:mm a form.
		assertEquals(PrintUtils.timeStringFromCalendar(now, "h:mm a"), PrintUtils.timeStringFromCalendar(now));
		// Checked only when tomorrow falls in the same month, which also keeps it in the same
		// year.
		if (tomorrow.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
			assertTrue(PrintUtils.timeStringFromCalendar(tomorrow).startsWith("Tomorrow at"));
		}
		assertEquals(PrintUtils.timeStringFromCalendar(lastYear, "MMMM d 'at' h:mm a"), PrintUtils.timeStringFromCalendar(lastYear));
		// Even the day before a date a year ago prints as month and day, not as a relative day,
		// because the year differs.
		assertEquals(PrintUtils.timeStringFromCalendar(lastYearDayBefore, "MMMM d 'at' h:mm a"),
				PrintUtils.timeStringFromCalendar(lastYearDayBefore));
	}

	@Test
	public void calculationsValidationSortedListsAndPairs() {
		// Seconds are rounded to the nearest minute: 90 gives 2 and 89 gives 1; 5400 s, 1.5 hours,
		// likewise gives 2.
		assertEquals(2, CalcUtils.secondsToMinutes(90));
		assertEquals(1, CalcUtils.secondsToMinutes(89));
		assertEquals(2, CalcUtils.secondsToHours(5400));
		assertEquals(7200, CalcUtils.hoursToSeconds(2));
		assertEquals(120, CalcUtils.minutesToSeconds(2));
		// 10 times about 1.618 is 16.18 and 100 divided by it is 61.8; 16 and 61 show both results
		// are cut off.
		assertEquals(16, CalcUtils.goldenRatioLarge(10));
		assertEquals(61, CalcUtils.goldenRatioSmall(100));

		// Port 0 counts as valid, and 65535 is the highest.
		assertTrue(ValidationUtils.isPortValid(0));
		assertTrue(ValidationUtils.isPortValid(65535));
		assertFalse(ValidationUtils.isPortValid(65536));
		assertFalse(ValidationUtils.isBetweenExclusive(5, 5, 10));
		assertTrue(ValidationUtils.isBetweenInclusive(5, 5, 10));

		List<Integer> list = new ArrayList<Integer>(Arrays.asList(1, 5, 9));
		// The value goes where the list stays ascending; with false a value already present is
		// refused with -1 and the list is left as it was, while the plain call adds the duplicate.
		ListUtils.addSorted(list, 6);
		assertEquals(-1, ListUtils.addSorted(list, 5, false));
		ListUtils.addSorted(list, 5);
		assertEquals(Arrays.asList(1, 5, 5, 6, 9), list);

		Pair<String, Integer> pair = new Pair<String, Integer>("a", 1);
		assertEquals(new Pair<String, Integer>("a", 1), pair);
		assertEquals(new Pair<String, Integer>("a", 1).hashCode(), pair.hashCode());
		// setValue returns the value it replaced.
		assertEquals(Integer.valueOf(1), pair.setValue(2));
		assertEquals("a=2", pair.toString());
		// A null key is compared without throwing and is unequal to a.
		assertFalse(pair.equals(new Pair<String, Integer>(null, 2)));
	}
}
