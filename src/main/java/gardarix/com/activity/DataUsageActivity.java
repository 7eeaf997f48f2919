/*
 * Reads per-day usage records for the stored account number from DatabaseManagement, between the
 * start of the chosen range and the next midnight, sums them and fills four labels. onCreate shows
 * today at once. Each button click recomputes everything from scratch, with its own database open
 * and close. The total adds Wi-Fi and 3G used; 3G saved is shown separately and not added in.
 */
package gardarix.com.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import zensato.com.util.Logger;

import gardarix.com.R;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.DataUsageDay;

/**
 * Data usage of today, this week, this month or this year, summed from the per-day records.
 */
public class DataUsageActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = DataUsageActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_usage_activity);

		findViewById(R.id.data_of_day_button).setOnClickListener(this);
		findViewById(R.id.data_of_week_button).setOnClickListener(this);
		findViewById(R.id.data_of_month_button).setOnClickListener(this);
		findViewById(R.id.data_of_year_button).setOnClickListener(this);

		showUsage(R.id.data_of_day_button);
	}

	@Override
	public void onClick(View v) {
		showUsage(v.getId());
	}

	/**
	 * Shows the sums of the range the button stands for, from its first day to the end of today.
	 */
	private void showUsage(int buttonId) {
		// Midnight at the start of today in local time; "to" is next midnight, so today is covered
		// in full for every range.
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.DAY_OF_MONTH, 1);

		int totalLabel;
		switch (buttonId) {
		case R.id.data_of_week_button:
			// Moves back within the current week to the locale's first day; e.g. on a Wednesday in
			// a Sunday-first locale it goes to the preceding Sunday, keeping the midnight time.
			from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
			totalLabel = R.string.data_usage_total_week;
			break;
		case R.id.data_of_month_button:
			// Only "from" moves; "to" stays at tomorrow's midnight for every range.
			from.set(Calendar.DAY_OF_MONTH, 1);
			totalLabel = R.string.data_usage_total_month;
			break;
		case R.id.data_of_year_button:
			from.set(Calendar.DAY_OF_YEAR, 1);
			totalLabel = R.string.data_usage_total_year;
			break;
		default:
			totalLabel = R.string.data_usage_total_day;
			break;
		}

		DatabaseManagement databaseManagement = new DatabaseManagement(this);
		// Opened and closed around this one read, so no connection is kept between clicks.
		databaseManagement.open();
		List<DataUsageDay> days = databaseManagement.getDataUsage(
				mVpnPreferences.getAccountNumber(), from.getTimeInMillis(), to.getTimeInMillis());
		databaseManagement.close();
		long[] sums = sum(days);
		Logger.d(TAG, "showUsage", "days: " + days.size());

		((TextView) findViewById(R.id.data_wifi)).setText(getString(R.string.data_usage_wifi) + " "
				+ formatKilobytes(sums[0]));
		((TextView) findViewById(R.id.data_3g)).setText(getString(R.string.data_usage_3g) + " "
				+ formatKilobytes(sums[1]));
		((TextView) findViewById(R.id.data_3g_saved)).setText(getString(R.string.data_usage_3gsaved)
				+ " " + formatKilobytes(sums[2]));
		((TextView) findViewById(R.id.total)).setText(getString(totalLabel) + " "
				+ formatKilobytes(sums[0] + sums[1]));
	}

	/**
	 * Wi-Fi, 3G used and 3G saved, each summed over the days (kilobytes).
	 */
	static long[] sum(List<DataUsageDay> days) {
		// Index 0 is Wi-Fi, 1 is 3G used and 2 is 3G saved; an empty list gives three zeros.
		long[] sums = new long[3];
		for (DataUsageDay day : days) {
			sums[0] += day.getWiFiData();
			sums[1] += day.get3gDataUsed();
			sums[2] += day.get3gDataSaved();
		}
		return sums;
	}

	private static String formatKilobytes(long kilobytes) {
		// Divides by 1000, so 2500 kilobytes shows as "2.50 Mb"; String.format uses the default
		// locale, so the decimal mark may be a comma.
		return String.format("%.2f Mb", kilobytes / 1000.0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This screen's own menu item is consumed with no action.
		case MENU_MY_DATA_USAGE:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
