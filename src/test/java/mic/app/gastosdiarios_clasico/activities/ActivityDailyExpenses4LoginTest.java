/*
 * Robolectric tests for the login screen of ActivityDailyExpenses4Login against a local stub
 * server that is started once for the class. Before each test, setUp points the de4_server_url
 * preference at the stub's request path. login builds a fresh activity, fills the e-mail and
 * password fields and presses Send. The tests that reach the server then poll with waitFor,
 * because the result arrives asynchronously.
 */
package mic.app.gastosdiarios_clasico.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class ActivityDailyExpenses4LoginTest {

    private static StubServerProcess server;
    private Context context;
    private SharedPreferences preferences;

    @BeforeClass
    public static void startServer() throws Exception {
        // The credential string matches the pair that knownUserUploadsTables logs in with;
        // wrongPasswordShowsNotFound keeps the e-mail and changes only the password.
        server = new StubServerProcess("ana@mail.com:secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = new Functions(context).getSharedPreferences();
        // Written before any activity is built, so the login request goes to the stub.
        preferences.edit().putString("de4_server_url", server.url + "api_2.0/request.php").apply();
    }

    private ActivityDailyExpenses4Login login(String email, String password) {
        ActivityDailyExpenses4Login activity = Robolectric.buildActivity(ActivityDailyExpenses4Login.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.buttonSend).performClick();
        return activity;
    }

    @Test
    public void knownUserUploadsTables() throws Exception {
        Database database = new Database(context);
        // Seeds the accounts and one expense with a known detail, so the upload has a movement to
        // look for.
        database.createAccounts(true);
        database.writeMovement(0, context.getString(R.string.cash), "Food", "12.5", "-", "lunch", "05/03/2024", "01:30 pm",
                "20240305133000", "", "", true, false);

        login("ana@mail.com", "secret");
        // de4_last_transfer is written once the transfer finishes, so its presence is the signal
        // to stop waiting.
        StubServerProcess.waitFor(() -> preferences.contains("de4_last_transfer"));

        // The stored transfer date must equal today's date as Functions formats it.
        assertEquals(new Functions(context).getDate(), preferences.getString("de4_last_transfer", ""));
        // The stub keeps uploads under its store's import folder; the first upload lands in 1.json
        // and must carry the movements table and the lunch detail.
        Path upload = server.store.resolve("import").resolve("1.json");
        String json = new String(Files.readAllBytes(upload));
        assertTrue(json.contains("\"table\":\"table_movements\""));
        assertTrue(json.contains("\"detail\":\"lunch\""));
    }

    @Test
    public void wrongPasswordShowsNotFound() throws Exception {
        login("ana@mail.com", "wrong");
        String notFound = context.getString(R.string.de4_message_not_found);
        // Until the reply arrives, the latest dialog may lack the line or show other text, so the
        // check tolerates null.
        StubServerProcess.waitFor(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
            return title != null && title.getText().toString().equals(notFound);
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(notFound, ((TextView) dialog.findViewById(R.id.textLine1)).getText().toString());
    }

    @Test
    public void emptyEmailShowsFieldError() {
        // An empty e-mail is rejected right after the click, with no waiting, and the error is set
        // on the e-mail field itself.
        EditText editEmail = login("", "secret").findViewById(R.id.editEmail);
        assertEquals(context.getString(R.string.de4_message_error_email), editEmail.getError().toString());
    }
}
