package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		Calendar newYear = Calendar.getInstance();
		newYear.setTimeInMillis(today);
		newYear.set(Calendar.DAY_OF_YEAR, 1);
		boolean todayIsNewYear = newYear.getTimeInMillis() == today;
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		// Bytes: Wi-Fi, 3G used, 3G saved (a third of used).
		db.addDataUsage(ACCOUNT, today, 3000000, 900000);
		if (!todayIsNewYear) {
			db.addDataUsage(ACCOUNT, newYear.getTimeInMillis(), 1000000, 600000);
		}
		newYear.add(Calendar.DAY_OF_MONTH, -1);
		db.addDataUsage(ACCOUNT, newYear.getTimeInMillis(), 7000000, 7000000);
		db.addDataUsage("other", today, 8000000, 8000000);
		db.close();

		DataUsageActivity usage = openFromMenu(openMain(), MENU_MY_DATA_USAGE, DataUsageActivity.class);
		assertShows(usage, R.string.data_usage_total_day, "3.00", "0.90", "0.30", "3.90");

		usage.findViewById(R.id.data_of_year_button).performClick();
		if (todayIsNewYear) {
			assertShows(usage, R.string.data_usage_total_year, "3.00", "0.90", "0.30", "3.90");
		} else {
			assertShows(usage, R.string.data_usage_total_year, "4.00", "1.50", "0.50", "5.50");
		}

		// Week and month hold today and none of last year.
		for (int range : new int[] { R.id.data_of_week_button, R.id.data_of_month_button }) {
			usage.findViewById(range).performClick();
			String total = text(usage, R.id.total);
			assertTrue(total, total.endsWith(" 3.90 Mb") || total.endsWith(" 5.50 Mb"));
		}
	}

	private void assertShows(DataUsageActivity usage, int totalLabel, String wifi, String used,
			String saved, String total) {
		assertEquals(string(R.string.data_usage_wifi) + " " + wifi + " Mb", text(usage, R.id.data_wifi));
		assertEquals(string(R.string.data_usage_3g) + " " + used + " Mb", text(usage, R.id.data_3g));
		assertEquals(string(R.string.data_usage_3gsaved) + " " + saved + " Mb",
				text(usage, R.id.data_3g_saved));
		assertEquals(string(totalLabel) + " " + total + " Mb", text(usage, R.id.total));
	}
}
