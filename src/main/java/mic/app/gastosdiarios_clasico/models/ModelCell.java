/*
 * Holds one calendar cell: a fixed id, the numbers stored by setCellData, three flags and the
 * views bound by setCellView. Data and views are kept apart. setCellData stores values without
 * touching views, updateCellData writes text that is already formatted, and the setCell* methods
 * only recolour. setCellView must run before any method that touches views, or those fields are
 * still null and the calls throw NullPointerException.
 */
package mic.app.gastosdiarios_clasico.models;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;

/**
 * One agenda calendar cell: its data, its flags and the views of its cell_agenda layout.
 */
public class ModelCell {

    private final int id;
    /**
     * Null until setCellView binds them.
     */
    private View layoutCell;
    private TextView textDay;
    private TextView textIncome;
    private TextView textExpense;
    private TextView textBalance;

    /**
     * Starts empty, so a cell never filled returns the same "" date as a cleared one.
     */
    private String date = "";
    private int day;
    private double income;
    private double expense;
    private double balance;
    private boolean calendarDay;
    private boolean sunday;
    private boolean today;

    public ModelCell(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Adds inner to outer first, then finds every view inside inner.
     */
    public void setCellView(Context context, ViewGroup outer, View inner) {
        outer.addView(inner);
        layoutCell = inner.findViewById(R.id.layoutCell);
        textDay = inner.findViewById(R.id.textDay);
        textIncome = inner.findViewById(R.id.textIncome);
        textExpense = inner.findViewById(R.id.textExpense);
        textBalance = inner.findViewById(R.id.textBalance);
    }

    public View getLayoutCell() {
        return layoutCell;
    }

    /**
     * Resets the stored data to an empty date with zeros and drops all three flags. It leaves the
     * views' text and colours as they were, so callers restyle and rewrite them separately.
     */
    public void clear() {
        setCellData("", 0, 0, 0, 0);
        calendarDay = false;
        sunday = false;
        today = false;
    }

    public void setCellData(String date, int day, double income, double expense, double balance) {
        this.date = date;
        this.day = day;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }

    /**
     * Takes strings ready to show; no number formatting happens here.
     */
    public void updateCellData(String day, String income, String expense, String balance) {
        textDay.setText(day);
        textIncome.setText(income);
        textExpense.setText(expense);
        textBalance.setText(balance);
    }

    public void setCellNormal() {
        setStyle(Color.WHITE, Color.BLACK);
    }

    public void setCellSunday() {
        setStyle(Color.WHITE, Color.RED);
    }

    public void setCellToday() {
        // Today gets a pale yellow background with a black day number.
        setStyle(Color.rgb(255, 243, 176), Color.BLACK);
    }

    public void setCellUnused() {
        // Unused cells get a light grey background and a grey day number.
        setStyle(Color.rgb(224, 224, 224), Color.GRAY);
    }

    /**
     * Only the background and the day number's colour change; the income, expense and balance text
     * keep their colours.
     */
    private void setStyle(int background, int dayColor) {
        layoutCell.setBackgroundColor(background);
        textDay.setTextColor(dayColor);
    }

    /**
     * visibility is a View constant such as View.VISIBLE or View.GONE.
     */
    public void showIncome(int visibility) {
        textIncome.setVisibility(visibility);
    }

    public void showExpense(int visibility) {
        textExpense.setVisibility(visibility);
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isCalendarDay() {
        return calendarDay;
    }

    public void setCalendarDay(boolean calendarDay) {
        this.calendarDay = calendarDay;
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public boolean isToday() {
        return today;
    }

    public void setToday(boolean today) {
        this.today = today;
    }
}
