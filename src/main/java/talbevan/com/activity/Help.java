/*
 * Shows the static help layout; the chosen theme is set before setContentView, which it must
 * precede to take effect.
 */
package talbevan.com.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import talbevan.com.util.CustomTheme;
import talbevan.com.util.Utils;

import libs.ipcam.cameraapp.R;

public class Help extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(CustomTheme.THEME[Utils.Theme_index]);
        setContentView(R.layout.help);
    }
}
