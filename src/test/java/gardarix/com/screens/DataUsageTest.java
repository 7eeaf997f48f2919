/*
 * Seeds DatabaseManagement with usage rows on known days and checks the day, year, week and month
 * totals that DataUsageActivity shows. ACCOUNT gets rows on today, on New Year's Day and on the
 * previous New Year's Eve, and another account gets a row that no range may count. Which older
 * rows a range includes depends on the current date, so the expected week and month totals are
 * computed from the range starts. Values are stored in bytes and shown in Mb with two decimals.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gardarix.com.R;
import gardarix.com.activity.DataUsageActivity;
import gardarix.com.bandwidth.DatabaseManagement;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest extends ScreenFixture {

	@Test
	public void eachRangeSumsItsDays() {
		long today = DatabaseManagement.getDayStart(System.currentTimeMillis());
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(today);
		// Same week, moved to the locale's first day of the week, as the start of the week range.
		day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
		long weekStart = day.getTimeInMillis();
		day.setTimeInMillis(today);
		day.set(Calendar.DAY_OF_MONTH, 1);
		long monthStart = day.getTimeInMillis();
		// Day 1 of the year; one day back from it is the last day of the previous year.
		day.set(Calendar.DAY_OF_YEAR, 1);
		long newYear = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, -1);
		long newYearsEve = day.getTimeInMillis();
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		// Bytes: Wi-Fi, 3G used (3G saved is a third of used).
		db.addDataUsage(ACCOUNT, today, 3000000, 900000);
		// On 1 January, today and New Year's Day are the same day, so no second row is added.
		if (newYear != today) {
			db.addDataUsage(ACCOUNT, newYear, 1000000, 600000);
		}
		db.addDataUsage(ACCOUNT, newYearsEve, 7000000, 7000000);
		// Another account's row on today must never appear in any total.
		db.addDataUsage("other", today, 8000000, 8000000);
		db.close();
		// Totals (Mb) of New Year's Day and Eve, counted where a range holds them.
		double newYearTotal = newYear != today ? 1.6 : 0;

		DataUsageActivity usage = openFromMenu(openMain(), MENU_MY_DATA_USAGE, DataUsageActivity.class);
		// Today's row: 3000000 Wi-Fi bytes and 900000 3G bytes show as 3.00 and 0.90 Mb, the saved
		// amount is 0.30 (a third of 0.90), and the total is 3.00 + 0.90 = 3.90.
		assertShows(usage, R.string.data_usage_total_day, "3.00", "0.90", "0.30", "3.90");

		usage.findViewById(R.id.data_of_year_button).performClick();
		if (newYear == today) {
			assertShows(usage, R.string.data_usage_total_year, "3.00", "0.90", "0.30", "3.90");
		} else {
			// The year adds New Year's Day: Wi-Fi 3.00 + 1.00 = 4.00, used 0.90 + 0.60 = 1.50,
			// saved 0.50 and total 5.50. New Year's Eve belongs to last year and stays out.
			assertShows(usage, R.string.data_usage_total_year, "4.00", "1.50", "0.50", "5.50");
		}

		usage.findViewById(R.id.data_of_week_button).performClick();
		// The week can reach back to New Year's Eve, and its 14 Mb count only then.
		assertTotal(usage, R.string.data_usage_total_week, 3.9 + (newYear >= weekStart ? newYearTotal : 0)
				+ (newYearsEve >= weekStart ? 14 : 0));
		usage.findViewById(R.id.data_of_month_button).performClick();
		// The month never includes New Year's Eve, which lies in the previous month.
		assertTotal(usage, R.string.data_usage_total_month, 3.9 + (newYear >= monthStart ? newYearTotal : 0));
	}

	private void assertShows(DataUsageActivity usage, int totalLabel, String wifi, String used,
			String saved, String total) {
		assertEquals(string(R.string.data_usage_wifi) + " " + wifi + " Mb", text(usage, R.id.data_wifi));
		assertEquals(string(R.string.data_usage_3g) + " " + used + " Mb", text(usage, R.id.data_3g));
		assertEquals(string(R.string.data_usage_3gsaved) + " " + saved + " Mb",
				text(usage, R.id.data_3g_saved));
		assertEquals(string(totalLabel) + " " + total + " Mb", text(usage, R.id.total));
	}

	private void assertTotal(DataUsageActivity usage, int totalLabel, double total) {
		assertEquals(string(totalLabel) + " " + String.format("%.2f", total) + " Mb", text(usage, R.id.total));
	}
}
