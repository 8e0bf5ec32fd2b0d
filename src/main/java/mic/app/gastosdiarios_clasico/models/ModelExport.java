/*
 * Carries one line of exported data with no setters, so each row is fixed once built. The four
 * constructors differ by parameter types, so the overload a caller matches decides which fields
 * hold data.
 */
package mic.app.gastosdiarios_clasico.models;

/**
 * One export row. Each constructor fills the fields of one export layout; the others stay
 * empty or 0.
 */
public class ModelExport {

    /**
     * A row number for most layouts; the day constructor stores the day of the month here.
     */
    private final int index;
    /**
     * Initialised to "" so getters return "" rather than null for fields a constructor does not
     * set.
     */
    private String date = "";
    private String time = "";
    private String account = "";
    private String category = "";
    private String concept = "";
    private String detail = "";
    private double income;
    private double expense;
    private double amount;
    private double balance;

    public ModelExport(int index, String date, String time, String account, String category, String detail,
                       double income, double expense) {
        this.index = index;
        this.date = date;
        this.time = time;
        this.account = account;
        this.category = category;
        this.detail = detail;
        this.income = income;
        this.expense = expense;
    }

    /**
     * Note the argument order: detail comes last here, after income and expense, unlike the first
     * constructor.
     */
    public ModelExport(int index, String concept, double income, double expense, String detail) {
        this.index = index;
        this.concept = concept;
        this.income = income;
        this.expense = expense;
        this.detail = detail;
    }

    /**
     * A category with one amount; income, expense and balance stay 0.
     */
    public ModelExport(int index, String category, double amount) {
        this.index = index;
        this.category = category;
        this.amount = amount;
    }

    /**
     * A daily summary, the only constructor that sets balance; the day is kept in index.
     */
    public ModelExport(int day, double income, double expense, double balance) {
        this.index = day;
        this.income = income;
        this.expense = expense;
        this.balance = balance;
    }

    public int getIndex() {
        return index;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getAccount() {
        return account;
    }

    public String getCategory() {
        return category;
    }

    public String getConcept() {
        return concept;
    }

    public String getDetail() {
        return detail;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }
}
