/*
 * Checks that choosing a currency on ActivityIntro writes it as the app's ISO code and to every
 * account row. A second account with another code is added first, so a single DISTINCT value
 * afterwards shows that all rows were rewritten, not just one.
 */
package mic.app.gastosdiarios_clasico.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;

@RunWith(RobolectricTestRunner.class)
public class ActivityIntroTest {

    @Test
    public void currencyChoiceSetsEveryAccount() {
        Database database = new Database(RuntimeEnvironment.getApplication());
        database.createAccounts(true);
        database.writeAccount(0, "", "Bank", "acc_bank", "MXN", 1, 0);

        ActivityIntro activity = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        // Idles so that start-up work posted to the main looper runs before the spinner is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.spinnerCurrency).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView listView = dialog.findViewById(R.id.listView);
        int position = 0;
        while (!((ModelCurrency) listView.getAdapter().getItem(position)).getIsoCode().equals("EUR")) position++;
        listView.performItemClick(null, position, position);

        assertEquals("EUR", database.getISOCode());
        Cursor cursor = database.getCursor("SELECT DISTINCT iso_code FROM table_accounts");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("EUR", cursor.getString(0));
        cursor.close();
    }
}
