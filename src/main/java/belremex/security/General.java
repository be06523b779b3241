/*
 * Holds static helpers used across the app: a vibration pattern, string settings kept in one
 * private SharedPreferences file named by TAG, and labels for the current time. shamsiTxt and
 * georgeTxt read the clock at call time and build a weekday plus date; unless SHORT is passed,
 * they also add a 12-hour time and AM/PM marker. shamsiTxt gets its date by passing the Gregorian
 * fields through shamsiDate.
 */
package belremex.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class General {
	public static final String TAG = "HomeSec";
	public static final int SHORT = 100;
	public static final int LONG = 200;

	/**
	 * Waits 1000 ms, vibrates 2000 ms, then pauses 2500 ms. With repeat the cycle restarts at
	 * index 1, so it keeps alternating 2000 on and 2500 off until the returned Vibrator is
	 * cancelled; -1 plays the pattern once.
	 */
	static public Vibrator Vibrate(Context ctx, boolean repeat) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

		long[] pattern = { 1000, 2000, 2500 };
		v.vibrate(pattern, repeat ? 1 : -1);

		return v;
	}

	static public void SaveSetting(Context context, String key, String val) {
		SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		editor = sp.edit();
		editor.putString(key, val);
		editor.apply();
	}

	/**
	 * Returns an empty string, not null, for a key that was never saved, so callers test for "".
	 */
	static public String GetSetting(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	static public String shamsiTxt(int reqType) {
		Calendar cal = Calendar.getInstance();
		int c_year = cal.get(Calendar.YEAR);
		int c_month = cal.get(Calendar.MONTH) + 1;
		int c_day = cal.get(Calendar.DAY_OF_MONTH);

		// Calendar.HOUR runs 0 to 11, so 0 is shown as 12. Any reqType other than SHORT adds the
		// time, and values below 10 get a leading zero, so 9:05 becomes "(09:05)".
		int c_hour = cal.get(Calendar.HOUR);
		if (c_hour == 0) c_hour = 12;
		int c_min = cal.get(Calendar.MINUTE);

		int c_day_week = cal.get(Calendar.DAY_OF_WEEK);
		int c_am_pm = cal.get(Calendar.AM_PM);

		String taq[] = { "", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنج‌شنبه", "جمعه", "شنبه" };  // 0 is not used
		String res = " " + taq[c_day_week] + " " + shamsiDate(c_year, c_month, c_day);
		if (reqType == SHORT)
			return res;

		res += "   ";
 		res += (c_hour < 10) ? ("(0" + c_hour + ":") : ("(" + c_hour + ":");
 		res += (c_min < 10) ? ("0" + c_min + ")") : (c_min + ")");
		res += (c_am_pm == 0)? (" صبح ") : (" عصر ");

		return res;
	}

	static public String georgeTxt(int reqType) {
		Calendar cal = Calendar.getInstance();

		int c_hour = cal.get(Calendar.HOUR);
		if (c_hour == 0) c_hour = 12;
		int c_min = cal.get(Calendar.MINUTE);

		int c_day_week = cal.get(Calendar.DAY_OF_WEEK);
		int c_am_pm = cal.get(Calendar.AM_PM);

		String taq[] = { "", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};  // 0 is not used
		String res = " " + taq[c_day_week] + " " + (new SimpleDateFormat("dd-MM-yyyy", Locale.US)).format(cal.getTime());
		if (reqType == SHORT)
			return res;

		res += "   ";
		res += (c_hour < 10) ? ("(0" + c_hour + ":") : ("(" + c_hour + ":");
		res += (c_min < 10) ? ("0" + c_min + ")") : (c_min + ")");
		res += (c_am_pm == 0)? (" AM ") : (" PM ");

		return res;
	}

	static private boolean gLeapYear(int year) {
		return (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0));
	}

	/**
	 * Takes the day of the year from a cumulative month table, using the one starting 0, 31, 60 in
	 * Gregorian leap years, then splits the year at day 79. Days up to 79 fall in months 10 to 12
	 * of year gy-622, counting from 10 or 11 depending on whether gy-1 was leap. Later days belong
	 * to gy-621: the first 186 form six 31-day months and the rest 30-day months.
	 */
	static private String shamsiDate(int gy, int gm, int gd) {
		int shm, shd;
		int gdm, shy, day_of_year, day_of_year1;
		String m_name[] = { "ماه", "فروردین", "اردیبهشت", "خرداد",
				"تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر",
				"دی", "بهمن", "اسفند" };

		int gd_m[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304,
				334 };

		int sh_d_m[] = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305,
				335 };

		if (gLeapYear(gy-1)) {
			day_of_year = 11;
		} else {
			day_of_year = 10;
		}

		if (gLeapYear(gy)) {
			gdm = sh_d_m[gm - 1];
		}
		else {
			gdm = gd_m[gm - 1];
		}

		// Example: with gy and gy-1 both non-leap, gm=4 and gd=1 give gdm=90 and day_of_year1=91.
		// That is past 79, so day_of_year1 becomes 12, which gives day 12 of month 1.
		day_of_year1 = gd + gdm;
		if (day_of_year1 <= 79) {
			shy = gy - 622;
			day_of_year += day_of_year1;
			// An exact multiple of 30 is the last day of the month before, so it maps to day 30
			// one month lower; day_of_year 60 gives month 11, day 30.
			if (day_of_year % 30 != 0) {
				shm = (day_of_year / 30) + 10;
				shd = day_of_year % 30;
			} else {
				shm = (day_of_year / 30) + 9;
				shd = 30;
			}
		} else {
			shy = gy - 621;
			day_of_year1 = day_of_year1 - 79;
			if (day_of_year1 <= 186) {
				if (day_of_year1 % 31 == 0) {
					shm = day_of_year1 / 31;
					shd = 31;
				} else {
					shm = (day_of_year1 / 31) + 1;
					shd = day_of_year1 % 31;
				}
			} else {
				day_of_year1 = day_of_year1 - 186;
				if (day_of_year1 % 30 != 0) {
					shm = (day_of_year1 / 30) + 7;
					shd = day_of_year1 % 30;
				} else {
					shm = (day_of_year1 / 30) + 6;
					shd = 30;
				}
			}
		}

		return shd + " " + m_name[shm] +" "+ shy;
	}
}
