/*
 * Holds either income and expense for a title and label, or a placeholder that only carries an
 * AdView and a date; isAd tells the two kinds apart, and only date, income and expense can change
 * later.
 */
package mic.app.gastosdiarios_clasico.models;

import com.google.android.gms.ads.AdView;

/**
 * A report row with income and expense, or an ad row when built from an AdView.
 */
public class ModelReportDouble {

    private final String title;
    private final String label;
    private String date;
    private double income;
    private double expense;
    private final AdView adView;
    private final boolean ad;

    public ModelReportDouble(String title, String label, String date, double income, double expense) {
        this.title = title;
        this.label = label;
        this.date = date;
        this.income = income;
        this.expense = expense;
        // Data rows hold no AdView, so getAdView returns null for them.
        this.adView = null;
        this.ad = false;
    }

    /**
     * The ad form leaves income and expense at 0.0 and sets title and label to empty strings.
     */
    public ModelReportDouble(AdView adView, String date) {
        this.title = "";
        this.label = "";
        this.date = date;
        this.adView = adView;
        this.ad = true;
    }

    public boolean isAd() {
        return ad;
    }

    public AdView getAdView() {
        return adView;
    }

    /**
     * Returns the title, so an ad row's index is an empty string.
     */
    public String getIndex() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }
}
