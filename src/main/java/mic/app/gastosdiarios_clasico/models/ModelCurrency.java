/*
 * Immutable currency entry, with its ISO code, its symbol and whether it is the selected one, all
 * fixed at construction.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelCurrency {

    private final String isoCode;
    private final String symbol;
    private final boolean selected;

    public ModelCurrency(String isoCode, String symbol, boolean selected) {
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.selected = selected;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isSelected() {
        return selected;
    }
}
