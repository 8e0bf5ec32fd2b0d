/*
 * Adds the intro fragment to its container only on a fresh start, because the fragment manager
 * restores it after recreation. The Start button only finishes this activity.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentIntro01;

/**
 * First-run screen: hosts FragmentIntro01 (currency choice and licence restore) until Start.
 */
public class ActivityIntro extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.layoutIntro, new FragmentIntro01()).commit();
        findViewById(R.id.buttonStart).setOnClickListener(view -> finish());
    }
}
