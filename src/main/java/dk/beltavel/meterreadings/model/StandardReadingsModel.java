/*
 * Keeps meter readings in memory, derives the usage between each pair of consecutive readings, and
 * turns that usage into chart values: usage per group, usage per day, averages, labels and costs.
 * addReading appends a reading, raises its adjusted value across meter rollovers and replacements,
 * and records a Period between it and the previous reading. Queries build date groups through
 * getDateGroups and calculateGroupsFor, then getUsageBetween spreads each period's usage over the
 * groups by minute overlap. Results are memoized in one string-keyed cache, and the
 * startingUsageIndex cursor must be reset to zero before each run of getUsageBetween calls over
 * ascending intervals.
 */
package dk.beltavel.meterreadings.model;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * This is a easy to work with in-memory meter readings storage.
 */
public class StandardReadingsModel implements ReadingsModel {
	private static final long serialVersionUID = -7776337921684203495L;

	/**
	 * An empty model over a reading type with id -1 and description "No meter". Being a static
	 * field, it is one instance shared by every caller.
	 */
	public static StandardReadingsModel PLACEHOLDER = new StandardReadingsModel(new SimpleReadingType(-1,
			"No meter", "", SimpleReadingType.Interval.MONTHLY, 0, SimpleReadingType.MeterType.STANDARD, "", 0.0,
			0.0)); // Place holder

	/**
	 * Stored as doubles so that dividing a long millisecond span gives a fraction, e.g. 36 hours
	 * divided by DAY is 1.5.
	 */
	private final double MINUTE = 60 * 1000;
	private final double DAY = 24 * 60 * MINUTE;

	/**
	 * Kept in insertion order, and each new reading is compared only with the last one, so
	 * readings must be added in time order.
	 */
	private ArrayList<Reading> readings;
	/**
	 * Entry i spans readings i and i+1, so once two readings exist there is always one period
	 * fewer than readings.
	 */
	private ArrayList<Period> periods;
	/**
	 * Holds memoized results under the key prefixes "usage_", "avg_" and "partial_set_". Boolean
	 * results are stored as BigDecimal 1 or 0.
	 */
	private HashMap<String, BigDecimal> cache;
	/**
	 * Counts drops in the raw reading since the last meter replacement; each one adds
	 * getMaxMeterValue to the adjusted reading.
	 */
	private int meterResets;
	/**
	 * Running sum of the raw gaps left by meter replacements, added to every later adjusted
	 * reading.
	 */
	private float meterReplacementAdjustments;
	/**
	 * Largest number of decimals seen in any raw reading, never lowered.
	 */
	private int maxDecimalCount;

	private ReadingType type;

	public StandardReadingsModel(ReadingType type) {
		readings = new ArrayList<Reading>();
		periods = new ArrayList<Period>();
		cache = new HashMap<String, BigDecimal>();
		meterResets = 0;
		meterReplacementAdjustments = 0;
		maxDecimalCount = 0;

		this.type = type;
	}

	public void addReading(int readingId, long timestamp, float reading) {
		addReading(readingId, timestamp, reading, "");
	}

	public void addReading(int readingId, GregorianCalendar dateTime, float reading) {
		addReading(readingId, dateTime.getTimeInMillis(), reading, "");
	}

	public void addReading(int readingId, GregorianCalendar dateTime, float reading, String note) {
		addReading(readingId, dateTime.getTimeInMillis(), reading, note);
	}

	/**
	 * Every overload lands here. The adjusted reading starts equal to the raw reading and is
	 * raised only when an earlier reading exists.
	 */
	public void addReading(int readingId, long timestamp, float reading, String note) {
		// Done before the reading is stored, so the decimal count already includes the first
		// reading.
		calculateMaxDecimalCount(reading);
		Reading item = new Reading(readingId, timestamp, reading, reading, note);

		// The first reading only seeds the list, because a period needs a start reading and an end
		// reading.
		if (readings.size() > 0) {
			Reading start = readings.get(readings.size() - 1);
			Reading end = item;

			// A lower raw value than the previous reading is taken as the meter rolling over its
			// maximum.
			if (end.getReading() < start.getReading())
				meterResets++;

			// A meter change occurred, so we need to make a simulated meter-reset to adjust for
			// the discrepancy in readings
			if (start.getNormalizedTimestamp() == end.getNormalizedTimestamp()) {
				// A replacement zeroes the rollover count and lets the new meter continue from the
				// old meter's adjusted reading instead. Example: old meter ends adjusted at 5000 and
				// the new one reads 0 at the same normalized time, so the adjustment becomes 5000
				// and the adjusted reading stays 5000, giving a period with zero usage.
				meterResets = 0;
				meterReplacementAdjustments = start.getAdjustedReading() - end.getReading();
			}

			// Worked example with a maximum of 10000 and no replacements: previous raw 9990, new
			// raw 15, so meterResets is 1 and the adjusted value is 1*10000 + 15 = 10015, giving a
			// usage of 25.
			end.setAdjustedReading(meterResets * type.getMaxMeterValue() + reading + meterReplacementAdjustments);

			// Length of the period in whole minutes, rounded to the nearest minute.
			double minutes = java.lang.Math.round(java.lang.Math
					.round((end.getNormalizedTimestamp() - start.getNormalizedTimestamp()) / MINUTE));
			// Usage comes from adjusted values, so rollovers and replacements do not produce
			// negative usage.
			float usage = end.getAdjustedReading()
					- readings.get(readings.size() - 1).getAdjustedReading();
			BigDecimal usagePrMinute = new BigDecimal(0);
			// A zero-minute period, such as a meter replacement, keeps a rate of zero instead of
			// dividing by zero.
			if (minutes > 0) {
				BigDecimal bdUsage = new BigDecimal(usage);
				// The rate is kept at 30 decimal places, so small per-minute rates survive later
				// multiplication.
				usagePrMinute = bdUsage.divide(new BigDecimal(minutes), DEFAULT_SCALE,
						DEFAULT_ROUNDING_MODE);
			}
			periods.add(new Period(start, end, usage, usagePrMinute));
		}

		// Appended only after the period is built, so the lookup above still sees the previous
		// reading as the last one.
		readings.add(item);
	}

	/*
	 * Check if the current reading has more decimals than any of the previous. This is needed so we can later
	 * display the usage using the correct amount of decimals
	 */
	private void calculateMaxDecimalCount(float reading) {
		// Works from the float's decimal string. Example: 12.25f gives "12.25", fraction "25",
		// count 2; 12f gives "12.0", whose fraction parses to 0, count 0.
		String[] splitReading = Float.toString(reading).split("\\.");
		try {
			if (Integer.parseInt(splitReading[1]) == 0) {
				setMaxDecimalCountIfGreater(0);
			} else {
				setMaxDecimalCountIfGreater(splitReading[1].length());
			}
		} catch (NumberFormatException nfe) {
			// No decimals in reading
		} catch (NullPointerException npe) {
			// No decimals in reading
		}
	}

	private void setMaxDecimalCountIfGreater(int decimalCount) {
		if (decimalCount > maxDecimalCount)
			maxDecimalCount = decimalCount;
	}

	public int getMaxDecimalCount() {
		return maxDecimalCount;
	}

	private void recalculatePeriodAndUsage() {
		cache.clear();
		periods.clear();

		if (readings.size() > 1) {
			for (int i = 1; i < readings.size(); i++) {
				Reading start = readings.get(i - 1);
				Reading end = readings.get(i);

				double minutes = java.lang.Math.round(java.lang.Math
						.round((end.getNormalizedTimestamp() - start.getNormalizedTimestamp()) / MINUTE));
				float usage = (readings.get(i).getAdjustedReading())
						- readings.get(i - 1).getAdjustedReading();

				BigDecimal usagePrMinute = new BigDecimal(0);
				if (minutes > 0) {
					BigDecimal bdUsage = new BigDecimal(usage);
					usagePrMinute = bdUsage.divide(new BigDecimal(minutes), DEFAULT_SCALE,
							DEFAULT_ROUNDING_MODE);
				}
				periods.add(new Period(start, end, usage, usagePrMinute));
			}
		}
	}

	public String getUnit() {
		return type.getUnit();
	}

	public String getReadingsType() {
		return type.getDescription();
	}

	public ReadingType getType() {
		return type;
	}

	/**
	 * Returns null when there are no readings.
	 */
	public Reading getLastReading() {
		return readings.size() > 0 ? readings.get(readings.size() - 1) : null;
	}

	/**
	 * Returns null until at least two readings exist.
	 */
	public Period getLastPeriod() {
		return periods.size() == 0 ? null : periods.get(periods.size() - 1);
	}

	/**
	 * Returns one usage value per date group, oldest first.
	 */
	public double[] getUsage(Date currentDate, DataGroup group, DataPeriod period,
			boolean includeCurrentGroupEvenIfIncomplete) {
		long start = System.currentTimeMillis();
		DateRange[] groups = getDateGroups(currentDate, group, period, includeCurrentGroupEvenIfIncomplete);
		long stop = System.currentTimeMillis();

		// getUsageBetween advances this cursor past periods that end before its interval, so the
		// cursor must start at zero for each new ascending run of groups.
		startingUsageIndex = 0; // Reset "cursor" used to eliminate looping through old periods
		double[] values = new double[groups.length];
		for (int i = 0; i < groups.length; i++) {
			values[i] = getUsageBetween(groups[i].from, groups[i].to);
		}

		return values;
	}

	/**
	 * True for years from the first reading's year to the last reading's year, inclusive, taken in
	 * the default time zone. Example: readings from November 2011 to February 2013 give true for
	 * 2012. Fewer than two readings means there is no usage, so the result is false.
	 */
	public boolean isUsageRegisteredInYear(int year) {
		boolean isRegistered;
		if (readings.size() < 2) {
			isRegistered = false;
		} else {
			long firstYear = new java.util.Date(readings.get(0).getNormalizedTimestamp()).getYear() + 1900;
			long lastYear = new java.util.Date(readings.get(readings.size() - 1).getNormalizedTimestamp())
					.getYear() + 1900;
			isRegistered = year >= firstYear && year <= lastYear;
		}
		return isRegistered;
	}

	private ArrayList<Double> getUsageList() {
		ArrayList<Double> list;

		if (readings.size() < 2) {
			list = null;
		} else {
			list = new ArrayList<Double>();
			for (int i = 1; i < readings.size(); i++) {
				float last = readings.get(i - 1).getAdjustedReading();
				float current = readings.get(i).getAdjustedReading();
				list.add((double) current - last);
			}
		}

		return list;
	}

	/**
	 * Linear search by Reading.equals, because no index maps readings to periods. Returns null for
	 * a null reading or when no period ends at it.
	 */
	public Period getPeriodWithEndingReading(Reading reading) {
		if (reading == null)
			return null;

		for (int i = 0; i < periods.size(); i++) {
			Period period = periods.get(i);
			if (period.getEndReading().equals(reading))
				return period;
		}

		return null;
	}

	/**
	 * A year counts as partial when any of its twelve monthly usages is exactly zero. The result
	 * is cached per year.
	 */
	public boolean isPartialDataSet(int year) {
		boolean isPartialSet;
		String key = "partial_set_" + year;

		if (!cache.containsKey(key)) {
			isPartialSet = false;

			// January 1 of the next year at midnight, with milliseconds cleared. LAST_YEAR then
			// reaches back exactly twelve months to January 1 of the requested year, and
			// getDateGroups yields the twelve calendar months.
			Calendar date = new GregorianCalendar(year + 1, Calendar.JANUARY, 1, 0, 0);
			date.set(Calendar.MILLISECOND, 0);

			double[] list = getUsage(date.getTime(), DataGroup.MONTH, DataPeriod.LAST_YEAR, true);
			for (double d : list) {
				if (d == 0) {
					isPartialSet = true;
					break;
				}
			}

			cache.put(key, isPartialSet ? new BigDecimal(1) : new BigDecimal(0));
		} else {
			isPartialSet = cache.get(key).floatValue() == 1;
		}

		return isPartialSet;
	}

	/**
	 * Returns the internal list itself, so changes made by callers bypass the period bookkeeping
	 * in addReading.
	 */
	public ArrayList<Reading> getReadings() {
		return readings;
	}

	public ArrayList<Period> getPeriods() {
		return periods;
	}

	/*
	 * Calculates the usage pr. day in a certain interval
	 */
	public double[] getUsagePrDay(Date periodEndDate, DataGroup group, DataPeriod periodType,
			boolean includeCurrentGroupEvenIfIncomplete) {
		double[] values;
		// Without periods there is no data range to clamp against, so an empty array is returned.
		if (periods.isEmpty()) {
			values = new double[0];
		} else {
			DateRange[] groups = getDateGroups(periodEndDate, group, periodType,
					includeCurrentGroupEvenIfIncomplete);

			// Clamp the groups to the range between the first and last registered reading, so groups overlapping
			// the start or end date are not skewed
			long startDate = periods.get(0).getStart();
			long endDate = getLastPeriod().getStop();
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].from.getTime() < startDate)
					groups[i].from = new Date(startDate);
				if (groups[i].to.getTime() < startDate)
					groups[i].to = new Date(startDate);

				if (groups[i].from.getTime() > endDate)
					groups[i].from = new Date(endDate);
				if (groups[i].to.getTime() > endDate)
					groups[i].to = new Date(endDate);
			}

			startingUsageIndex = 0; // Reset "cursor" used to eliminate looping through old periods
			values = new double[groups.length];

			for (int i = 0; i < groups.length; i++) {
				// Fractional days, since the span is divided by the double DAY. A group lying
				// wholly outside the data range is clamped to zero length and yields 0.
				double days = (groups[i].to.getTime() - groups[i].from.getTime()) / DAY;
				if (days == 0) {
					values[i] = 0;
				} else {
					double val = getUsageBetween(groups[i].from, groups[i].to);
					values[i] = val / days;
				}
			}
		}

		return values;
	}

	/*
	 * This method returns average usage, given a certain group size and period. Partial groups can be included
	 * as well as also be ignored. The options will impact the calculation since the partial groups are not
	 * complete
	 */
	public double getAverageUsage(Date currentDate, DataGroup group, DataPeriod period,
			boolean includePartialGroups, boolean ignorePartialGroups) {
		double doubleValue;
		if (periods == null || periods.size() == 0)
			doubleValue = 0;
		else {
			String key = "avg_" + currentDate.getTime() + "_" + group.toString() + "_" + period.toString()
					+ "_" + includePartialGroups + "_" + ignorePartialGroups;
			if (!cache.containsKey(key)) {
				DateRange[] groups = getDateGroups(currentDate, group, period, includePartialGroups);
				long readingsDataExistsFrom = periods.get(0).getStart();
				long readingsDataExitsTo = periods.get(periods.size() - 1).getStop();

				BigDecimal average = new BigDecimal(0); // Use bigdecimal to avoid rounding errors

				// Count the number of groups with data. This is used to use average in groups with an incomplete
				// range (e.g. current year in a yearly average would have split data)
				int groupsWithData = 0;
				for (int i = 0; i < groups.length; i++) {

					if (ignorePartialGroups && groups[i].partial)
						continue;

					long groupFrom = groups[i].from.getTime();
					long groupTo = groups[i].to.getTime();

					// The same groups as the loop below sums, including one that holds all the data.
					if (groupTo <= readingsDataExistsFrom || groupFrom >= readingsDataExitsTo) {
						continue;
					}

					groupsWithData++;
				}

				// The groups are looped through twice, since the weighting below needs the number of groups
				// with data counted above.
				for (int i = 0; i < groups.length; i++) {

					if (ignorePartialGroups && groups[i].partial)
						continue;

					long groupFrom = groups[i].from.getTime();
					long groupTo = groups[i].to.getTime();

					// Groups are ascending, so once a group starts at or after the last reading,
					// every later group does as well, and the loop can stop.
					if (groupTo <= readingsDataExistsFrom) { // Group ends before first usage is registered, skip group
						continue;
					} else if (groupFrom >= readingsDataExitsTo) { // Group starts after last usage is registered,
																	// skip group (and the rest as well)
						break;
					}

					// Each overlap case divides the group's usage by groupsWithData * f, where f
					// is the share of the group covered by data, scaling partial usage up to a
					// full-group estimate. Example: 3 groups with data, and a group half covered
					// with usage 50, adds 50 / (3 * 0.5) = 33.33, the same as 100 / 3.
					if (groupFrom < readingsDataExistsFrom && groupTo <= readingsDataExitsTo
							&& groupTo > readingsDataExistsFrom) { // Data check: data exist for part of group
																	// (start date partial overlap)
						long expectedLength = groupTo - groupFrom;
						long realLength = groupTo - readingsDataExistsFrom;
						double f = realLength / (double) expectedLength;
						BigDecimal groupAvg = new BigDecimal(getUsageBetween(groups[i].from, groups[i].to));
						average = average.add(groupAvg.divide(new BigDecimal(groupsWithData * f), DEFAULT_SCALE,
								DEFAULT_ROUNDING_MODE));
					} else if (groupFrom < readingsDataExistsFrom && groupTo >= readingsDataExitsTo) { // Data check:
																										// data exist
																										// for part of
																										// group (entire
																										// data range
																										// inside group)
						long expectedLength = groupTo - groupFrom;
						long realLength = readingsDataExitsTo - readingsDataExistsFrom;
						double f = realLength / (double) expectedLength;
						BigDecimal groupAvg = new BigDecimal(getUsageBetween(groups[i].from, groups[i].to));
						average = average.add(groupAvg.divide(new BigDecimal(groupsWithData * f), DEFAULT_SCALE,
								DEFAULT_ROUNDING_MODE));
					} else if (groupFrom >= readingsDataExistsFrom && groupFrom < readingsDataExitsTo
							&& groupTo > readingsDataExitsTo) { // Data check: data exist for part of group (End
																// date partial overlap)
						long expectedLength = groupTo - groupFrom;
						long realLength = readingsDataExitsTo - groupFrom;
						double f = realLength / (double) expectedLength;
						BigDecimal groupAvg = new BigDecimal(getUsageBetween(groups[i].from, groups[i].to));
						average = average.add(groupAvg.divide(new BigDecimal(groupsWithData * f), DEFAULT_SCALE,
								DEFAULT_ROUNDING_MODE));
					} else if (groupFrom >= readingsDataExistsFrom && groupFrom < readingsDataExitsTo
							&& groupTo <= readingsDataExitsTo && groupTo <= readingsDataExitsTo) { // Data check:
																									// Group is within
																									// range of actual
																									// data
						BigDecimal groupAvg = new BigDecimal(getUsageBetween(groups[i].from, groups[i].to));

						// Partial groups also needs to weighted against their full length
						long expectedLength = groups[i].groupTo.getTime() - groups[i].groupFrom.getTime();
						long realLength = groupTo - groupFrom;
						double f = realLength / (double) expectedLength;
						BigDecimal weightedAvg = groupAvg.divide(new BigDecimal(groupsWithData * f), DEFAULT_SCALE,
								DEFAULT_ROUNDING_MODE);

						average = average.add(weightedAvg);
					}
				}

				// The sum of the weighted group usages is itself the average, because every term
				// was already divided by groupsWithData.
				cache.put(key, average);
				doubleValue = average.doubleValue();
			} else
				doubleValue = cache.get(key).doubleValue();
		}
		return doubleValue;
	}

	/*
	 * Calculates the number of x-groups in the given period: E.g. the number of months or weeks. The
	 * "add incomplete group" can be set to "true" if the current group is not completed, but eventually should
	 * be added. An registration in May would be if the user is viewing e.g. "Monthly use" of the last three
	 * months would be "Feb, Mar, April, May) if not added this would instead yield (Feb, March, April))
	 */
	private DateRange[] getDateGroups(Date referenceDate, DataGroup group, DataPeriod periodType,
			boolean addIncomplete) {
		// Worked example: reference April 18 2012, LAST_YEAR, MONTH. Without addIncomplete, groups
		// run April 2011 to a partial April 1 to 18 2012, and the partial last group is stripped.
		// With addIncomplete, the first group is narrowed to April 18 2011 and stripped instead,
		// keeping May 2011 to April 18 2012. Both give 12 groups.
		boolean skipFirstGroup = true;
		boolean skipLastGroup = true;

		Date to = referenceDate;
		Date from = getPeriodStartDate(referenceDate, periodType);
		DateRange[] groups = getDatesForGroupsInPeriod(from, to, group, addIncomplete);

		// Fix first group starting at registered start date, instead of group start date
		// This can be an incomplete group:
		// G1 G2
		// ------------------|--------------------|-----------
		// --x-----------------------------------------x <- Registration period
		if (addIncomplete) {
			// calculateGroupsFor snaps the first group back to its calendar start. This moves it
			// to the exact period start, while groupFrom keeps the calendar start for weighting.
			groups[0].from = from;
			groups[0].partial = true;
		}

		// Default choice: keep the incomplete current group and drop the leading one, or the
		// reverse. The switch and the last-group checks below override this.
		skipFirstGroup = addIncomplete;
		skipLastGroup = addIncomplete ? false : true;

		switch (periodType) {
		case ALL:
			// ALL starts at the first reading, so neither end is dropped.
			skipFirstGroup = false;
			skipLastGroup = false;
			break;
		case CURRENT_MONTH:
			skipFirstGroup = false;
			break;
		case CURRENT_YEAR:
			skipFirstGroup = false;
			break;
		case LAST_MONTH:
		case LAST_YEAR:
			break;
		}

		// For a reference exactly on a group boundary, e.g. January 1 with LAST_YEAR, the last
		// group is complete. The first group is then kept too, so twelve groups remain.
		DateRange lastGroup = groups[groups.length - 1];
		if (lastGroup.partial && !addIncomplete) {
			skipLastGroup = true;
		} else if (!lastGroup.partial && addIncomplete) {
			// The last group is a complete period, but we want to add the incomplete current period
			skipFirstGroup = false;
		} else if (!lastGroup.partial && !addIncomplete) {
			// The last group is a complete period, and we don't want to add the current incomplete period
			skipLastGroup = false;
		}

		// stripGroup leaves arrays of zero or one group untouched, so a single group is never
		// removed.
		groups = stripGroup(groups, skipFirstGroup, skipLastGroup);
		return groups;
	}

	/*
	 * Returns the usage in one chart "cell" Eg: "last year" viewed by "months" would be split into 12 groups.
	 */
	public double getUsageInGroup(Date referenceTime, DataGroup group) {
		Date[] groupTime = getGroupStartAndEndTime(referenceTime, group);
		// A single interval is queried, so the cursor restarts to cover all periods.
		startingUsageIndex = 0;
		return getUsageBetween(groupTime[0], groupTime[1]);
	}

	/**
	 * Returns 0 when there are no periods or the group lies wholly outside the readings. Otherwise
	 * the group is clamped to the readings before dividing by its length in days.
	 */
	public double getUsagePrDayInGroup(Date referenceTime, DataGroup group) {
		double usage;
		if (periods.size() == 0) {
			usage = 0;
		} else {
			Date[] groupTime = getGroupStartAndEndTime(referenceTime, group);
			long realStartTime = periods.get(0).getStart();
			long realEndTime = getLastPeriod().getStop();

			long startTime = groupTime[0].getTime();
			long endTime = groupTime[1].getTime();
			if (endTime < realStartTime || startTime > realEndTime) {
				usage = 0;
			} else {
				// Clamp the group to the range of registered readings, so days without data don't
				// lower the usage pr. day
				if (startTime < realStartTime)
					groupTime[0] = new Date(realStartTime);

				if (endTime > realEndTime)
					groupTime[1] = new Date(realEndTime);

				double days = (groupTime[1].getTime() - groupTime[0].getTime()) / DAY;
				startingUsageIndex = 0;
				usage = getUsageBetween(groupTime[0], groupTime[1]);
				usage = days != 0 ? usage / days : 0;
			}
		}

		return usage;
	}

	/*
	 * Given a Date and a group, this method returns start and end dates of the group set.
	 * 
	 * E.g. referenceDate = 18/4/2012
	 * 
	 * If group = month then the range 01/04/2012 - 01/05/2012 will be returned
	 * 
	 * If group = week then the range 16/04/2012 - 23/04/2012 will be returned
	 */
	private Date[] getGroupStartAndEndTime(Date referenceDate, DataGroup group) {
		Calendar cal = new GregorianCalendar();

		cal.setTimeInMillis(referenceDate.getTime());
		// Both helpers change cal in place. After this line cal sits at the group start, so the
		// next call only adds one group to reach the exclusive end.
		Date start = setToGroupStartDate(cal, group).getTime();

		long groupEndTime = setToGroupEndDate(cal, group).getTimeInMillis();
		// The same cal is reused to find the end of the group containing the current time.
		cal.setTime(new Date());

		// Last group is probably current group, meaning that it will only last until the current date/time
		if (groupEndTime == setToGroupEndDate(cal, group).getTimeInMillis()) {
			// When the reference lies in the current group, the group ends at the reference time
			// instead of a future boundary.
			groupEndTime = referenceDate.getTime();
		}

		Date end = new Date(groupEndTime);

		return new Date[] { start, end };
	}

	/**
	 * Sets a calendar pointer to the beginning of a group by resetting all fields below the group of the
	 * calendar to minimum Fx. setToGroupStartDate(cal, DataGroup.MONTH) will reset all units under month (days,
	 * hours) to minimum
	 * 
	 * @param cal
	 *          The calendar to adjust
	 * @param group
	 *          the group to use as base
	 * @return The adjusted calendar
	 */
	public static Calendar setToGroupStartDate(Calendar cal, DataGroup group) {
		switch (group) {
		case DAY:
			resetHours(cal);
			break;
		case MONTH:
			resetDays(cal);
			break;
		case QUARTER:
			// Integer division picks the quarter's first month, e.g. May (4) gives 4/3 = 1, so 3,
			// April. Days are reset before the month is set.
			int quarterStartMonth = (int) Math.floor(cal.get(Calendar.MONTH) / 3) * 3;
			resetDays(cal);
			cal.set(Calendar.MONTH, quarterStartMonth);
			break;
		case WEEK:
			// Moves to the default locale's first day of the week within the same week of the
			// calendar.
			cal.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());
			resetHours(cal);
			break;
		case YEAR:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			resetDays(cal);
			break;
		}
		return cal;
	}

	/**
	 * Sets a calendar pointer to the end of a group by resetting all fields below the group of the calendar to
	 * minimum and adding the desired group Fx. setToGroupEndDate(cal, DataGroup.MONTH) will reset all units
	 * under month (days, hours etc) to minimum and add one month
	 */
	private Calendar setToGroupEndDate(Calendar cal, DataGroup group) {
		// Returns the start of the next group, used as an exclusive end. A null calendar returns
		// null.
		if (cal == null)
			return null;

		switch (group) {
		case DAY:
			setToGroupStartDate(cal, DataGroup.DAY);
			cal.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case MONTH:
			setToGroupStartDate(cal, DataGroup.MONTH);
			cal.add(Calendar.MONTH, 1);
			break;
		case QUARTER:
			setToGroupStartDate(cal, DataGroup.QUARTER);
			cal.add(Calendar.MONTH, 3);
			break;
		case WEEK:
			setToGroupStartDate(cal, DataGroup.WEEK);
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case YEAR:
			setToGroupStartDate(cal, DataGroup.YEAR);
			cal.add(Calendar.YEAR, 1);
			break;
		}
		return cal;
	}

	public Date getPeriodStartDate(Date endDate, DataPeriod periodType) {
		Date resultDate;
		switch (periodType) {
		case CURRENT_MONTH:
			Calendar currentMonthCalendar = new GregorianCalendar();
			currentMonthCalendar.setTime(endDate);
			resetDays(currentMonthCalendar);
			resultDate = currentMonthCalendar.getTime();
			// A reference exactly at midnight on the 1st would make an empty current month, so the
			// previous full month is used instead.
			if (resultDate.compareTo(endDate) == 0) { // If dates are equal, then use previous months instead
				resultDate = getPeriodStartDate(endDate, DataPeriod.LAST_MONTH);
			}
			break;
		case CURRENT_YEAR:
			Calendar currentYearCalendar = new GregorianCalendar();
			currentYearCalendar.setTime(endDate);
			resetDays(currentYearCalendar);
			currentYearCalendar.set(Calendar.MONTH, Calendar.JANUARY);
			resultDate = currentYearCalendar.getTime();
			// The same fallback for January 1 at midnight, which reaches back twelve months.
			if (resultDate.compareTo(endDate) == 0) { // If dates are equal, then use previous year instead
				resultDate = getPeriodStartDate(endDate, DataPeriod.LAST_YEAR);
			}
			break;
		case LAST_YEAR:
			Calendar lastYearCalendar = new GregorianCalendar();
			lastYearCalendar.setTime(endDate);
			lastYearCalendar.add(Calendar.MONTH, -12);
			resultDate = lastYearCalendar.getTime();
			break;
		case LAST_MONTH:
			Calendar lastMonthCalendar = new GregorianCalendar();
			lastMonthCalendar.setTime(endDate);
			lastMonthCalendar.add(Calendar.MONTH, -1);
			resultDate = lastMonthCalendar.getTime();
			break;
		case ALL:
			if (periods.size() == 0) {
				resultDate = new Date();
			} else {
				// Uses the first period's start reading by its original timestamp. With no periods
				// the current time is used, so the range is empty.
				resultDate = new Date(periods.get(0).start.getOriginalTimestamp());
			}
			break;
		default:
			resultDate = new Date(); // This should usually never happen
		}
		return resultDate;
	}

	private Date getPeriodEndDate(Date referenceDate, DataPeriod periodType) {
		Date endDate = referenceDate;

		if (periods.size() != 0) {
			Date lastReadingDate = new Date(periods.get(periods.size() - 1).stop.getOriginalTimestamp());
			if (endDate.compareTo(lastReadingDate) > 0) {
				endDate = lastReadingDate; // Don't go past the last registered reading
			}
		}

		return endDate;
	}

	// Calculates the needed time segments between from and to of the specified DataGroup
	private DateRange[] getDatesForGroupsInPeriod(Date periodStartDate, Date periodEndDate,
			final DataGroup group, boolean fillMode) {
		DateRange[] list = null;

		switch (group) {
		case DAY:
			// Each delegate pairs snapping a date to its group start with stepping one group
			// ahead. This lets calculateGroupsFor stay unit-agnostic.
			list = calculateGroupsFor(periodStartDate, periodEndDate, new GroupCalculalatorDelegate() {
				@Override
				public void resetFromDate(Calendar date) {
					setToGroupStartDate(date, DataGroup.DAY);
				}

				@Override
				public void nextGroup(Calendar date) {
					date.add(Calendar.DAY_OF_YEAR, 1);
				}
			});
			break;
		case MONTH:
			list = calculateGroupsFor(periodStartDate, periodEndDate, new GroupCalculalatorDelegate() {
				@Override
				public void resetFromDate(Calendar date) {
					setToGroupStartDate(date, DataGroup.MONTH);
				}

				@Override
				public void nextGroup(Calendar date) {
					date.add(Calendar.MONTH, 1);
				}
			});
			break;
		case QUARTER:
			list = calculateGroupsFor(periodStartDate, periodEndDate, new GroupCalculalatorDelegate() {
				@Override
				public void resetFromDate(Calendar date) {
					setToGroupStartDate(date, DataGroup.QUARTER);
				}

				@Override
				public void nextGroup(Calendar date) {
					date.add(Calendar.MONTH, 3);
				}
			});
			break;
		case WEEK:
			list = calculateGroupsFor(periodStartDate, periodEndDate, new GroupCalculalatorDelegate() {
				@Override
				public void resetFromDate(Calendar date) {
					setToGroupStartDate(date, DataGroup.WEEK);
				}

				@Override
				public void nextGroup(Calendar date) {
					date.add(Calendar.WEEK_OF_YEAR, 1);
				}
			});
			break;
		case YEAR:
			list = calculateGroupsFor(periodStartDate, periodEndDate, new GroupCalculalatorDelegate() {
				@Override
				public void resetFromDate(Calendar date) {
					setToGroupStartDate(date, DataGroup.YEAR);
				}

				@Override
				public void nextGroup(Calendar date) {
					date.add(Calendar.YEAR, 1);
				}
			});
			break;
		default:
			list = new DateRange[] {}; // Should never happen
		}

		return list;
	}

	private DateRange[] stripGroup(DateRange[] groups, boolean stripStart, boolean stripEnd) {
		DateRange[] newGroups;
		if (groups == null || groups.length <= 1) {
			newGroups = groups;
		} else {
			int start = stripStart ? 1 : 0;
			int end = stripEnd ? groups.length - 1 : groups.length;
			newGroups = new DateRange[end - start];
			int position = 0;
			for (int i = start; i < end; i++) {
				newGroups[position] = groups[i];
				position++;
			}
		}
		return newGroups;
	}

	/**
	 * Example from the comment below: April 13 to 22 2012 by DAY gives ranges of whole days from
	 * 00:00 on April 13, with the last one ending at the period end.
	 */
	private DateRange[] calculateGroupsFor(Date periodStartDate, Date periodEndDate,
			GroupCalculalatorDelegate delegate) {
		// Find the first date, eg the start of the group containing the start of the period
		// Example: If a period is 13/4 2012 to 22/4 2012 and the group is a day, the fromDate would be set to
		// the start (00:00) of 13/4 2012
		Calendar fromDate = new GregorianCalendar();
		fromDate.setTime(periodStartDate);
		delegate.resetFromDate(fromDate);

		// The last date is the end of the period
		Calendar toDate = new GregorianCalendar();
		toDate.setTime(periodEndDate);

		ArrayList<DateRange> list = new ArrayList<DateRange>();
		Calendar c = fromDate;

		Date from;
		Date to;
		// do-while, so even a period whose start equals its end yields one group.
		do {
			from = c.getTime();
			delegate.nextGroup(c);
			to = c.getTime();
			list.add(new DateRange(from, to, false));
		} while (c.compareTo(toDate) < 0);

		// Make sure that the last group represents the real to date
		if (list.size() > 0) {
			DateRange firstRange = list.get(0);
			DateRange lastRange = list.get(list.size() - 1);

			// The last group is marked partial when the stepped boundary overshot the period end.
			// Its to is then cut back to the end, while groupTo keeps the full boundary.
			if (lastRange.to.getTime() == periodEndDate.getTime()) {
				lastRange.partial = false;
			} else {
				lastRange.partial = true;
			}
			lastRange.to = periodEndDate;
		}

		DateRange[] result = new DateRange[list.size()];
		return list.toArray(result);
	}

	private interface GroupCalculalatorDelegate {
		void resetFromDate(Calendar fromDate);

		void nextGroup(Calendar toDate);
	}

	/**
	 * Sums, for each period, the share of its usage falling inside the interval, in proportion to
	 * overlapping whole minutes. Cached per interval.
	 */
	private double getUsageBetween(Date from, Date to) {
		double sumInterval;
		String key = "usage_" + from.getTime() + "_" + to.getTime();
		if (cache.containsKey(key)) {
			sumInterval = cache.get(key).floatValue();
		} else {
			sumInterval = 0;
			long intervalStart = from.getTime();
			long intervalEnd = to.getTime();

			if (intervalStart == intervalEnd) { // Do not attempt calculation if the interval is empty
				sumInterval = 0;
			} else {
				// The periods are sorted and don't overlap. Periods ending before the current interval are
				// skipped by advancing the starting index, so old usage is not processed again
				for (int i = startingUsageIndex; i < periods.size(); i++) {
					Period period = periods.get(i);
					long periodStart = period.getStart();
					long periodStop = period.getStop();

					// The four cases below do not divide by this when it is zero, because a
					// zero-length period cannot straddle an interval edge.
					double periodMinutes = java.lang.Math.round((periodStop - periodStart) / MINUTE);

					// Only periods from the cursor onward are examined. Skipped periods are never
					// revisited until the cursor is reset, so calls between resets must move
					// forward in time.
					if (periodStop <= intervalStart) {
						// Increment index
						startingUsageIndex++;
						continue;
					} else if (periodStart >= intervalEnd) { // The usage interval from the periods is exceeding
																// our time interval, we can stop here
						break;
					}

					// Example for a period of 10:00 to 14:00 (240 minutes) with usage 8: an
					// interval starting at 12:00 gets 120/240, so 4. An interval of 11:00 to 12:00
					// falls under case 2 and gets 60/240, so 2.
					if (periodStart < intervalStart && periodStop <= intervalEnd && periodStop > intervalStart) {
						// case 1: period overlaps the start of the current chart cell
						double percentage = java.lang.Math.round((periodStop - intervalStart) / MINUTE)
								/ periodMinutes;

						sumInterval += period.getUsage() * percentage;
					} else if (periodStart < intervalStart && periodStop >= intervalEnd) {
						// case 2: the entire current chart cell lies within one period
						double percentage = java.lang.Math.round((intervalEnd - intervalStart) / MINUTE)
								/ periodMinutes;

						sumInterval += period.getUsage() * percentage;
					} else if (periodStart >= intervalStart && periodStart < intervalEnd
							&& periodStop > intervalEnd) {
						// case 3: period exceeds the end of the current chart cell
						double percentage = java.lang.Math.round((intervalEnd - periodStart) / MINUTE)
								/ periodMinutes;

						sumInterval += period.getUsage() * percentage;
					} else if (periodStart >= intervalStart && periodStart < intervalEnd
							&& periodStop <= intervalEnd && periodStop <= intervalEnd) {
						// case 4: period lies within the current chart cell
						sumInterval += period.getUsage();
					}
				}

				// Stored as a BigDecimal but read back above through floatValue, so a cached
				// result carries float precision.
				cache.put(key, new BigDecimal(sumInterval));
			}
		}
		return sumInterval;
	}

	/**
	 * Package-visible and shared by every usage query on this instance.
	 */
	int startingUsageIndex = 0; // Remember where to start looking in the periods list when calculating
								// usage. This is a minor optimisation

	/*
	 * Given a DataGroup and an end-time, this method returns an array containing the labels which should be
	 * displayed on screen. Eg. if a user wants to view the past years consumption split into months, this
	 * method will return an array of months before and including the referenceTime in the correct formatted.
	 */
	public String[] getLabels(Date referenceTime, int count, DataGroup group) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(referenceTime);
		DateFormatSymbols symbols = new DateFormatSymbols();
		String[] monthLabels = symbols.getShortMonths();
		String[] dayLabels = symbols.getShortWeekdays();

		String[] labels = new String[count];
		// Fills from the end backward, so the last label belongs to referenceTime's own group.
		// Example: April 18 2012, count 3, MONTH gives the first letters of February, March and
		// April in the default locale.
		for (int i = count; i > 0; i--) {
			String label = "";
			switch (group) {
			case DAY:
				// getShortWeekdays is indexed by Calendar.DAY_OF_WEEK values, so no offset is
				// needed.
				label = dayLabels[cal.get(Calendar.DAY_OF_WEEK)];
				cal.add(Calendar.DAY_OF_YEAR, -1);
				break;
			case QUARTER:
				// Month index divided by 3, plus 1: April (3) gives Q2.
				int quarter = (int) Math.floor(cal.get(Calendar.MONTH) / 3) + 1;
				label = String.format("Q%s", quarter);
				cal.add(Calendar.MONTH, -3);
				break;
			case MONTH:
				label = monthLabels[cal.get(Calendar.MONTH)].substring(0, 1).toUpperCase();
				cal.add(Calendar.MONTH, -1);
				break;
			case WEEK:
				label = Integer.toString(cal.get(Calendar.WEEK_OF_YEAR));
				cal.add(Calendar.WEEK_OF_YEAR, -1);
				break;
			case YEAR:
				label = Integer.toString(cal.get(Calendar.YEAR));
				cal.add(Calendar.YEAR, -1);
				break;
			}
			labels[i - 1] = label;
		}

		return labels;
	}

	// HELPER METHODS
	private static void resetDays(Calendar cal) {
		// A null calendar is ignored rather than rejected.
		if (cal != null) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
	}

	private static void resetHours(Calendar cal) {
		if (cal != null) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
	}

	/**
	 * groupFrom and groupTo keep the calendar bounds given at creation, while from and to may
	 * later be narrowed by getDateGroups, calculateGroupsFor or getUsagePrDay's clamping.
	 */
	private class DateRange {
		public Date groupFrom;
		public Date groupTo;
		public Date from;
		public Date to;
		public boolean partial; // Indicates whether the time span differs from a full group

		public DateRange(Date from, Date to, boolean partial) {
			this.groupFrom = from;
			this.groupTo = to;
			this.from = from;
			this.to = to;
			this.partial = partial;
		}
	}

	/**
	 * A plain mean of the per-day values, so every group counts equally whatever its length.
	 */
	public double getAverageUsagePrDay(Date referenceDate, DataGroup averageGroup, DataPeriod periodType,
			boolean includeCurrent, boolean filterPartials) {
		double[] usagePrDay = getUsagePrDay(referenceDate, averageGroup, periodType, includeCurrent);
		double average;
		if (usagePrDay == null || usagePrDay.length == 0) {
			average = 0;
		} else {
			double total = 0;
			for (int i = 0; i < usagePrDay.length; i++) {
				total += usagePrDay[i];
			}
			average = total / usagePrDay.length;
		}
		return average;
	}

	public double getCost(double usage, DataGroup group) {
		double cost = 0;
		// Zero usage costs nothing, not even the fixed part. Example: fixed 1200 a year, price 2 a
		// unit, monthly usage 50 gives 100 + 100 = 200.
		if (usage != 0) {
			double usageToCostFactorPrUnit = getType().getPricePrUnit();
			cost = getFixedCostPrGroup(group) + usage * usageToCostFactorPrUnit;
		}
		return cost;
	}

	public double[] getCost(double[] usage, DataGroup group) {
		double[] cost = new double[usage.length];
		double fixedCost = getFixedCostPrGroup(group);
		double usageToCostFactorPrUnit = getType().getPricePrUnit();
		for (int i = 0; i < usage.length; i++) {
			// Groups with no usage get no fixed cost either, matching the single-value overload.
			if (usage[i] == 0) {
				cost[i] = 0;
			} else {
				cost[i] = usage[i] * usageToCostFactorPrUnit + fixedCost;
			}

		}
		return cost;
	}

	private double getFixedCostPrGroup(DataGroup group) {
		double fixedCostPrGroup = 0;
		double fixedCostPrYear = getType().getFixedPrice();
		switch (group) {
		case YEAR:
			fixedCostPrGroup = fixedCostPrYear;
			break;
		case QUARTER:
			fixedCostPrGroup = fixedCostPrYear / 4;
			break;
		case MONTH:
			fixedCostPrGroup = fixedCostPrYear / 12;
			break;
		case WEEK:
			// The yearly fixed price is spread over 365/7 weeks, and over 365 days for DAY.
			fixedCostPrGroup = fixedCostPrYear / 52.142857142857142857;
			break;
		case DAY:
			fixedCostPrGroup = fixedCostPrYear / 365;
			break;
		}
		return fixedCostPrGroup;
	}
}
