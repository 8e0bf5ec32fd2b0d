/*
 * Reads the display options from prefs and the ISO code and symbol from the database once, at
 * construction, then formats amounts from those cached values. format produces display text with
 * grouping and a fixed number of decimals, while roundDouble produces plain text for editing. All
 * fields are final, so an instance keeps the old options after the prefs change; a new instance is
 * needed to pick up new ones.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Money formatting for the app currency, with the options saved by FragmentCurrencyFormat.
 */
public class Currency {

    private static final int GRAVITY_RIGHT = 1;

    private final boolean isVisibleSymbol;
    private final boolean isVisibleIsoCode;
    private final int gravity;
    private final int format;
    private final int decimals;
    private final String isoCode;
    private final String symbol;

    public Currency(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);
        // Gravity 1 (GRAVITY_RIGHT) places symbol and code after the number; any other value
        // places them before it.
        gravity = preferences.getInt("currency_gravity", 0);
        format = preferences.getInt("currency_format", 0);
        decimals = preferences.getInt("decimals_number", 2);

        Database database = new Database(context);
        isoCode = database.getISOCode();
        symbol = database.getSymbol();
    }

    /**
     * Same rendering as the sample of FragmentCurrencyFormat: format 1 gives "1.234,56", otherwise
     * "1,234.56"; the symbol and the ISO code go on the side given by the gravity.
     */
    public String format(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        char decimal = (format == 1) ? ',' : '.';
        symbols.setGroupingSeparator((format == 1) ? '.' : ',');
        symbols.setDecimalSeparator(decimal);
        DecimalFormat moneyFormat = new DecimalFormat("#,##0.00", symbols);
        // Minimum and maximum both equal decimals, so with 0 decimals 1234.56 becomes "1,235", and
        // with 2 decimals 5 becomes "5.00".
        moneyFormat.setMaximumFractionDigits(decimals);
        moneyFormat.setMinimumFractionDigits(decimals);

        String formatted = moneyFormat.format(value);
        if (isVisibleSymbol) {
            formatted = (gravity == GRAVITY_RIGHT) ? formatted + " " + symbol : symbol + " " + formatted;
        }
        // The ISO code is added after the symbol, so it ends up outermost: with both visible and
        // gravity 0, the symbol "$" and the code "USD" turn 5 into "USD $ 5.00", and with gravity
        // 1 into "5.00 $ USD".
        if (isVisibleIsoCode) {
            formatted = (gravity == GRAVITY_RIGHT) ? formatted + " " + isoCode : isoCode + " " + formatted;
        }
        return formatted;
    }

    public boolean isCurrencyHidden() {
        return !isVisibleSymbol && !isVisibleIsoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    /**
     * The amount as editable text: '.' decimal separator, no grouping, at most the chosen decimals.
     */
    public String roundDouble(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("0", symbols);
        decimalFormat.setGroupingUsed(false);
        // Only a maximum is set, so trailing zeros are dropped: with 2 decimals, 3.50 gives "3.5",
        // 3.0 gives "3" and 1234.567 gives "1234.57".
        decimalFormat.setMaximumFractionDigits(decimals);
        return decimalFormat.format(value);
    }
}
