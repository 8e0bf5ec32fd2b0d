/*
 * Row of a per-category report: category, sign, account, total and the transfer flag are fixed at
 * construction, while amount, counter and a display title can be changed afterwards.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelReportCategory {

    private final String category;
    private final String sign;
    private final String account;
    /**
     * Amount and counter are the only numbers left non-final, so a caller can update an existing
     * row in place through setAmount and setCounter.
     */
    private double amount;
    private final double total;
    private int counter;
    private final boolean transfer;
    private String title;

    public ModelReportCategory(String category, String sign, String account, double amount, double total,
                               int counter, boolean transfer) {
        this.category = category;
        this.sign = sign;
        this.account = account;
        this.amount = amount;
        this.total = total;
        this.counter = counter;
        this.transfer = transfer;
        // The title starts equal to the category, so getTitle returns the category until setTitle
        // replaces it.
        this.title = category;
    }

    public String getCategory() {
        return category;
    }

    public String getSign() {
        return sign;
    }

    public String getAccount() {
        return account;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTotal() {
        return total;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
