/*
 * Holds one entry for a simple report: concept, label, date, sign and amount, plus detail, account
 * and ISO code when the full constructor is used. Only date and amount can change after
 * construction, and isAd separates ad placeholders from data rows.
 */
package mic.app.gastosdiarios_clasico.models;

import com.google.android.gms.ads.AdView;

/**
 * A report row with one signed amount, or an ad row when built from an AdView.
 */
public class ModelReportSimple {

    private final String concept;
    private final String label;
    private String date;
    private final String sign;
    private double amount;
    private final String detail;
    private final String account;
    private final String isoCode;
    private final AdView adView;
    private final boolean ad;

    public ModelReportSimple(String concept, String label, String date, String sign, double amount,
                             String detail, String account, String isoCode) {
        this.concept = concept;
        this.label = label;
        this.date = date;
        this.sign = sign;
        this.amount = amount;
        this.detail = detail;
        this.account = account;
        this.isoCode = isoCode;
        // Data rows carry no AdView, so getAdView returns null for them.
        this.adView = null;
        this.ad = false;
    }

    public ModelReportSimple(String concept, String label, String date, String sign, double amount) {
        // The short form fills detail, account and isoCode with empty strings rather than null, so
        // their getters can be used without null checks.
        this(concept, label, date, sign, amount, "", "", "");
    }

    /**
     * Ad rows keep amount at 0.0 and every text field except the date empty.
     */
    public ModelReportSimple(AdView adView, String date) {
        this.concept = "";
        this.label = "";
        this.date = date;
        this.sign = "";
        this.detail = "";
        this.account = "";
        this.isoCode = "";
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
     * Returns the concept, so an ad row's index is an empty string.
     */
    public String getIndex() {
        return concept;
    }

    public String getConcept() {
        return concept;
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

    public String getSign() {
        return sign;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDetail() {
        return detail;
    }

    public String getAccount() {
        return account;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
