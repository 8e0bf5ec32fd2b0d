package mic.app.gastosdiarios_clasico.models;

/**
 * One day of the agenda list. Account, category, month and year are accepted for the callers'
 * convenience but not kept.
 */
public class ModelCalendar {

    private final String date;
    private int day;
    private final double dayIncome;
    private final double dayExpense;
    private final double dayBalance;

    public ModelCalendar(String account, String category, String date, int day, int month, int year,
                         double dayIncome, double dayExpense, double dayBalance) {
        this.date = date;
        this.day = day;
        this.dayIncome = dayIncome;
        this.dayExpense = dayExpense;
        this.dayBalance = dayBalance;
    }

    public String getDate() {
        return date;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public double getDayIncome() {
        return dayIncome;
    }

    public double getDayExpense() {
        return dayExpense;
    }

    public double getDayBalance() {
        return dayBalance;
    }
}
