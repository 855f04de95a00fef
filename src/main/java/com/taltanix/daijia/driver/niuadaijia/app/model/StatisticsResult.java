/*
 * Plain holder for task counts and income totals for today, yesterday and the current month.
 */
package com.taltanix.daijia.driver.niuadaijia.app.model;

public class StatisticsResult {

    public int todayTasks;
    public int yesterdayTasks;
    public int thisMonthTasks;

    public double todayIncome;
    public double yesterdayIncome;
    public double thisMonthIncome;
}
