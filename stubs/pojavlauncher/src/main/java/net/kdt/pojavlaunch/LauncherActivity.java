// Stands in for PojavLauncher's LauncherActivity: after login it sets up the account and shows the menu.
package net.kdt.pojavlaunch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.melretro.MelreTro;
import net.melretro.MelreTroMenuFragment;

public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelreTro.setupAccount(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MelreTroMenuFragment(), MelreTroMenuFragment.TAG)
                    .commit();
        }
    }
}
