package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Adds to table_currencies the built-in currencies it does not have yet.
 */
public class AddNewCurrencies {

    public AddNewCurrencies(Context context) {
        Database database = new Database(context);
        for (String[] currency : Database.CURRENCIES) {
            if (!database.existISOCode(currency[0])) {
                database.writeCurrency(0, currency[0], currency[1], "");
            }
        }
    }
}
