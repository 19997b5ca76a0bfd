/*
 * Holds one calendar day as display strings (day of month, weekday name, month name) together with
 * its Date; the values are set once and have getters only.
 */
package com.welvovo.bean;

import java.util.Date;

public class DayMonth
{
	private String dayOfMonth;
	private String weekName;
	private String monthName;
	private Date date;

	public DayMonth(String dayOfMonth, String weekName, String monthName, Date date)
	{
		this.dayOfMonth = dayOfMonth;
		this.weekName = weekName;
		this.monthName = monthName;
		this.date = date;
	}

	public String getDayOfMonth()
	{
		return dayOfMonth;
	}

	public String getWeekName()
	{
		return weekName;
	}

	public String getMonthName()
	{
		return monthName;
	}

	public Date getDate()
	{
		return date;
	}
}
