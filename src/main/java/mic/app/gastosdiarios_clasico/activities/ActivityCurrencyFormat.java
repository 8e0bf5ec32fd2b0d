/*
 * Full-screen host that puts FragmentCurrencyFormat into the root content view.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.fragments.FragmentCurrencyFormat;

public class ActivityCurrencyFormat extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and replacing it again would throw away the restored one and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentCurrencyFormat()).commit();
        }
    }
}
