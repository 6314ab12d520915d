/*
 * Turns a start day and an end day, each picked as a year, a zero-based month and a day number,
 * into a pair of Calendar bounds that cover both whole days. The bounds are then offered as epoch
 * milliseconds or as formatted text. Callers set the selected fields first and then call
 * setAllTimes, which builds both calendars; only after that are the millis and string getters
 * usable. Before that, or after setStartCal or setEndCal is passed null, those getters throw
 * NullPointerException. Changing a selected field later has no effect until setAllTimes runs
 * again.
 */
package com.solritia.locator_gprs.utils.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateQueryModel {
    /**
     * Null until setAllTimes or the matching setter runs; the setters store the given Calendar as
     * it is, without adjusting its time of day.
     */
    private Calendar startCal, endCal;

    /**
     * Months follow Calendar.MONTH numbering, so 0 means January; all six selected fields default
     * to 0.
     */
    private int selectedStartMonth;
    private int selectedEndMonth;
    private int selectedStartDate;
    private int selectedEndDate;
    private int selectedStartYear;
    private int selectedEndYear;

    /**
     * Both formats use the default time zone and locale, and they print the month one-based, so
     * month index 0 shows as 01.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy/MM/dd");


    public void setAllTimes() {

        Log.d("ViewUtils", "setAllTimes selectedStartMonth "+selectedStartMonth);
        Log.d("ViewUtils", "setAllTimes selectedEndMonth "+selectedEndMonth);

        // Calendar.getInstance is lenient by default, so an out-of-range day rolls forward: start
        // day 31 with month 3 (April) becomes May 1.
        startCal = Calendar.getInstance();
        startCal.set(Calendar.YEAR, selectedStartYear);
        startCal.set(Calendar.MONTH, selectedStartMonth);
        startCal.set(Calendar.DATE, selectedStartDate);
        // Start at 00:00:00.000 and end at 23:59:59.999 so that both picked days are included in full.
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        endCal = Calendar.getInstance();
        endCal.set(Calendar.YEAR, selectedEndYear);
        endCal.set(Calendar.MONTH, selectedEndMonth);
        endCal.set(Calendar.DATE, selectedEndDate);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Returns the instant of local midnight at the start of the start day, so the value depends on
     * the device's time zone.
     */
    public long getStartCalMillis() {

        return startCal.getTimeInMillis();
    }

    public long getEndCalMillis() {
        return endCal.getTimeInMillis();
    }

    public String getStartCalShortString() {
        return sdfShort.format(startCal.getTime());
    }

    public String getEndCalShortString() {
        return sdfShort.format(endCal.getTime());
    }

    public String getStartCalString() {
        return sdf.format(startCal.getTime());
    }

    public String getEndCalString() {
        return sdf.format(endCal.getTime());
    }


    public Calendar getStartCal() {
        return startCal;
    }

    public void setStartCal(Calendar startCal) {
        this.startCal = startCal;
    }

    public Calendar getEndCal() {
        return endCal;
    }

    public void setEndCal(Calendar endCal) {
        this.endCal = endCal;
    }

    public int getSelectedStartYear() {
        return selectedStartYear;
    }

    public void setSelectedStartYear(int selectedStartYear) {
        this.selectedStartYear = selectedStartYear;
    }

    public int getSelectedStartMonth() {
        return selectedStartMonth;
    }

    public void setSelectedStartMonth(int selectedStartMonth) {
        this.selectedStartMonth = selectedStartMonth;
    }

    public int getSelectedStartDate() {
        return selectedStartDate;
    }

    public void setSelectedStartDate(int selectedStartDate) {
        this.selectedStartDate = selectedStartDate;
    }

    public int getSelectedEndYear() {
        return selectedEndYear;
    }

    public void setSelectedEndYear(int selectedEndYear) {
        this.selectedEndYear = selectedEndYear;
    }

    public int getSelectedEndMonth() {
        return selectedEndMonth;
    }

    public void setSelectedEndMonth(int selectedEndMonth) {
        this.selectedEndMonth = selectedEndMonth;
    }

    public int getSelectedEndDate() {
        return selectedEndDate;
    }

    public void setSelectedEndDate(int selectedEndDate) {
        this.selectedEndDate = selectedEndDate;
    }
}
