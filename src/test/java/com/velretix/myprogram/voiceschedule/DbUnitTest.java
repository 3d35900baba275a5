/*
 * Checks the schedule queries of the DbUnit singleton against rows that TestSupport.addSchedule
 * inserts. Each test seeds one-off schedules (repeat 0) and weekly ones (a bitmask of weekday
 * flags), then reads them back by day, by date range, by the rest of a day, by weekday or as
 * history. Results are compared as title lists, so the tests also fix the order each query
 * returns, which is by time of day. Month arguments to at are zero-based, so at(2030, 2, 4, ...)
 * is the Monday named above.
 */
package com.velretix.myprogram.voiceschedule;

import static com.velretix.myprogram.voiceschedule.TestSupport.addSchedule;
import static com.velretix.myprogram.voiceschedule.TestSupport.at;
import static com.velretix.myprogram.voiceschedule.model.ScheduleModel.ALL_DAY;
import static com.velretix.myprogram.voiceschedule.model.ScheduleModel.FRIDAY;
import static com.velretix.myprogram.voiceschedule.model.ScheduleModel.MONDAY;
import static com.velretix.myprogram.voiceschedule.model.ScheduleModel.TUESDAY;
import static com.velretix.myprogram.voiceschedule.model.ScheduleModel.WEDNESDAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** 2030-03-04 is a Monday. */
@RunWith(RobolectricTestRunner.class)
public class DbUnitTest {

	private DbUnit db;

	@Before
	public void setUp() throws Exception {
		// Reset runs before the instance is fetched, so each test sees only the schedules it adds.
		TestSupport.reset();
		db = DbUnit.getInstance(TestSupport.app());
	}

	@Test
	public void oneDayHoldsThatDaysOneOffsAndItsWeekdaysWeeklies() {
		addSchedule("evening", at(2030, 2, 4, 20, 0), 0, null);
		addSchedule("weekly", at(2030, 2, 4, 9, 0), MONDAY | FRIDAY, null);
		addSchedule("noon", at(2030, 2, 4, 12, 0), 0, null);
		addSchedule("tuesday", at(2030, 2, 5, 8, 0), 0, null);
		// 2030-02-25 is also a Monday, but a one-off on another date must stay out of the Monday
		// list, as must the weekly on Tuesday below.
		addSchedule("last monday", at(2030, 1, 25, 8, 0), 0, null);
		addSchedule("tuesdays", at(2030, 2, 4, 7, 0), TUESDAY, null);

		// The 15:30 query time does not narrow the day, and the 9:00 weekly leads because entries
		// sort by time of day, not by insertion.
		assertEquals(Arrays.asList("weekly", "noon", "evening"),
				titles(db.getOneDayScheduleByDate(at(2030, 2, 4, 15, 30).getTime())));
		assertEquals(Arrays.asList("tuesdays", "tuesday"),
				titles(db.getOneDayScheduleByDate(at(2030, 2, 5, 0, 0).getTime())));
		assertEquals(Arrays.asList("weekly"), titles(db.getOneDayScheduleByDate(at(2030, 2, 8, 23, 59).getTime())));
	}

	@Test
	public void duringRangeKeysEveryDayWithWeekliesOnTheirWeekdays() {
		addSchedule("gym", at(2030, 1, 4, 18, 0), MONDAY | WEDNESDAY, null);
		addSchedule("dentist", at(2030, 2, 5, 10, 0), 0, null);
		addSchedule("early", at(2030, 2, 5, 9, 0), 0, null);
		// These two one-offs sit one minute before and exactly after the covered days and must not
		// appear.
		addSchedule("before", at(2030, 2, 3, 23, 59), 0, null);
		addSchedule("after", at(2030, 2, 18, 0, 0), 0, null);

		Map<String, List<ScheduleModel>> map = db.getDuringScheduleByDate(at(2030, 2, 4, 12, 0).getTime(),
				at(2030, 2, 17, 8, 0).getTime());
		// Hours of the bounds are ignored: 12:00 on the 4th through 08:00 on the 17th still yields
		// all 14 days from 4 to 17 as keys, empty days included.
		assertEquals(14, map.size());
		for (int day = 4; day <= 17; day++) {
			List<String> expected = new ArrayList<String>();
			if (day == 5)
				expected.addAll(Arrays.asList("early", "dentist"));
			// Days with remainder 4 or 6 mod 7 are this range's Mondays (4, 11) and Wednesdays (6,
			// 13).
			if (day % 7 == 4 || day % 7 == 6)
				expected.add("gym");
			// Keys are year, month and day without zero padding, so the 5th is "2030-3-5".
			assertEquals("2030-3-" + day, expected, titles(map.get("2030-3-" + day)));
		}
	}

	@Test
	public void dayRestRunsFromTheMomentToTheDaysEndOnThatDay() {
		addSchedule("late", at(2030, 2, 4, 23, 30), 0, null);
		addSchedule("now", at(2030, 2, 4, 12, 0), 0, null);
		addSchedule("past", at(2030, 2, 4, 11, 59), 0, null);
		addSchedule("tomorrow", at(2030, 2, 5, 8, 0), 0, null);
		addSchedule("weekly", at(2030, 1, 4, 13, 0), MONDAY, null);
		addSchedule("weekly past", at(2030, 1, 4, 11, 0), MONDAY, null);
		addSchedule("tuesdays", at(2030, 1, 5, 14, 0), TUESDAY, null);
		addSchedule("last minute", at(2030, 1, 11, 23, 59), ALL_DAY, null);

		List<ScheduleModel> rest = db.getTheDayNotOccurSchedule(at(2030, 2, 4, 12, 0).getTime());
		// At 12:00 the one-off at exactly 12:00 is kept while those at 11:59 and the 11:00 weekly
		// drop out, so the start bound is inclusive.
		assertEquals(Arrays.asList("now", "weekly", "late", "last minute"), titles(rest));
		// Weeklies come back with their date moved onto the queried day, and the ALL_DAY one at
		// 23:59 shows the day's last minute still counts.
		assertEquals(at(2030, 2, 4, 13, 0).getTime(), rest.get(1).getDate());
		assertEquals(at(2030, 2, 4, 23, 59).getTime(), rest.get(3).getDate());
	}

	@Test
	public void weeklyByWeekdayExcludesOneOffs() {
		addSchedule("friday", at(2030, 2, 8, 17, 0), FRIDAY, null);
		addSchedule("daily", at(2030, 1, 20, 6, 0), ALL_DAY, null);
		addSchedule("monday", at(2030, 2, 4, 8, 0), MONDAY | FRIDAY, null);
		addSchedule("one-off monday", at(2030, 2, 4, 7, 0), 0, null);

		// The lookup accepts a Calendar, a Date or a Calendar weekday constant; one-offs never
		// appear and ALL_DAY matches every weekday, Sunday included.
		assertEquals(Arrays.asList("daily", "monday", "friday"), titles(db.getScheduleByRepeat(at(2030, 2, 8, 0, 0))));
		assertEquals(Arrays.asList("daily", "monday"), titles(db.getScheduleByRepeat(at(2030, 2, 11, 0, 0).getTime())));
		assertEquals(Arrays.asList("daily"), titles(db.getScheduleByRepeat(Calendar.SUNDAY)));
		// A null Date yields null, not an empty list.
		assertNull(db.getScheduleByRepeat((Date) null));
	}

	@Test
	public void historyHoldsOnlyPastOneOffs() {
		Calendar now = Calendar.getInstance();
		addSchedule("two months ago", at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - 2, 10, 9, 0), 0, null);
		addSchedule("next year", at(now.get(Calendar.YEAR) + 1, 0, 10, 9, 0), 0, null);
		// A weekly that began a year ago is excluded like the one-off dated next year; dates here
		// are relative to the real clock.
		addSchedule("weekly", at(now.get(Calendar.YEAR) - 1, 0, 10, 9, 0), MONDAY, null);
		assertEquals(Arrays.asList("two months ago"), titles(db.getHistory()));
	}

	private static List<String> titles(List<ScheduleModel> list) {
		List<String> titles = new ArrayList<String>();
		for (ScheduleModel model : list)
			titles.add(model.getTitle());
		return titles;
	}
}
