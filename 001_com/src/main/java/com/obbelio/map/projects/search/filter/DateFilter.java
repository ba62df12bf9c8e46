/*
 * Decides whether a workspace's date matches a typed date expression. It compares the first
 * four-digit year in the text, and an optional two-digit day and month, with the date a subclass
 * returns from getDate. The year is blanked out first, so its digits are never read as a day or
 * month.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateFilter implements ProjectFilter {
	
	public abstract Date getDate(WorkspaceExt workspaceExt);
	
	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		String litteral = (String)expression;
        String year_regex = "[\\W]?([0-9]{4})[\\W]?";//contains 4 digits
        String month_regex = "[\\W]?([0-3][0-9])?\\W?([0-1][0-9])[\\W]?";//can contain numero de jour and numero de mois
        String day_regex = "[\\W]?([0-3][0-9])\\W([0-1][0-9])[\\W]?";//contain 2 digits separated by non althabetic char
		
        int year1=0, year2=0, month1=0, month2=0, day1=0, day2=0;
		Matcher m1 =  Pattern.compile(year_regex).matcher(litteral);
		Matcher m2 =  Pattern.compile(month_regex).matcher(litteral.replaceFirst(year_regex, " "));
		Matcher m3 =  Pattern.compile(day_regex).matcher(litteral.replaceFirst(year_regex, " "));
		if(m1.find()){
			year1 = Integer.parseInt(m1.group(1));
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(getDate(workspaceExt));
			year2 = calendar.get(Calendar.YEAR);
		}
		if(m2.find()){
			month1 = Integer.parseInt(m2.group(2));
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(getDate(workspaceExt));
			// Calendar.MONTH counts from 0, hence month2 + 1 below.
			month2 = calendar.get(Calendar.MONTH);
		}
		if(m3.find()){
			day1 = Integer.parseInt(m3.group(1));
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(getDate(workspaceExt));
			day2 = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		// With no year in the text both years stay 0 and this check passes, and with no month any
		// date in the year passes; day and month are also tried swapped, so 03/15/2012 (month1 =
		// 15, day1 = 3) matches 15 March 2012.
		return year1 == year2
				&& (month1 == 0
						|| (month1 == month2+1 && (day1 == 0 || day1 == day2))
						|| (month1 == day2 && day1 == (month2+1)));
	}
}
