/*
 * Calendar day decorator: shouldDecorate tests each day against the set of days given at
 * construction, and decorate puts a dot of the stored colour under every day that matches.
 */
package com.welvovo.common;

import java.util.Collection;
import java.util.HashSet;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

/**
 * Puts a dot of the given colour under each of the given days.
 */
public class EventDecorator implements DayViewDecorator
{
	private int color;
	private HashSet<CalendarDay> dates;

	public EventDecorator(int color, Collection<CalendarDay> dates)
	{
		this.color = color;
		// Copied into a HashSet, so later changes to the caller's collection have no effect and
		// each lookup is a hash check.
		this.dates = new HashSet<CalendarDay>(dates);
	}

	@Override
	public boolean shouldDecorate(CalendarDay day)
	{
		return dates.contains(day);
	}

	@Override
	public void decorate(DayViewFacade view)
	{
		// 5 is the radius passed to DotSpan, drawn in the stored colour.
		view.addSpan(new DotSpan(5, color));
	}
}
