package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.os.Bundle;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.HelpPages;

/**
 * The contact page on phones (tablets show it in a dialog of FragmentSettings).
 */
public class ActivityDevelopment extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_development);
        new HelpPages(this).setDevelopment(findViewById(android.R.id.content));
    }
}
