/*
 * Edits the global settings held in Utils and stores them with SetSettings. onCreate copies the
 * current values into the checkboxes and radio groups, and close_setting copies them back.
 * close_setting then recomputes the shown group and restarts MatrixActivity, so the new theme and
 * tile count take effect there.
 */
package talbevan.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import talbevan.com.util.CustomTheme;
import talbevan.com.util.Utils;

import libs.ipcam.cameraapp.R;

// The app's settings; closing saves them and starts MatrixActivity again.
public class Setting extends AppCompatActivity {
    private CheckBox check_show_label, check_keep_screen, check_start_full_mode;
    private RadioGroup group_theme, group_mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(CustomTheme.THEME[Utils.Theme_index]);
        setContentView(R.layout.setting);
        check_show_label = findViewById(R.id.check_show_label);
        check_keep_screen = findViewById(R.id.check_keep_screen);
        check_start_full_mode = findViewById(R.id.check_start_full_mode);
        group_theme = findViewById(R.id.group_theme);
        group_mode = findViewById(R.id.group_mode);
        check_show_label.setChecked(Utils.show_label);
        check_keep_screen.setChecked(Utils.keep_screen);
        check_start_full_mode.setChecked(Utils.auto_full_mode);
        // Theme index 0 is the dark theme and any other index the light one; close_setting writes
        // back 0 or 1.
        group_theme.check(Utils.Theme_index == 0 ? R.id.radio_theme_dark : R.id.radio_theme_light);
        group_mode.check(Utils.MODE == Utils.MODE2 ? R.id.radio_mode_2 : R.id.radio_mode_4);
        findViewById(R.id.btt_save_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close_setting();
            }
        });
    }

    @Override
    public void onBackPressed() {
        close_setting();
    }

    private void close_setting() {
        Utils.show_label = check_show_label.isChecked();
        Utils.keep_screen = check_keep_screen.isChecked();
        Utils.auto_full_mode = check_start_full_mode.isChecked();
        Utils.Theme_index = group_theme.getCheckedRadioButtonId() == R.id.radio_theme_dark ? 0 : 1;
        Utils.MODE = group_mode.getCheckedRadioButtonId() == R.id.radio_mode_2 ? Utils.MODE2 : Utils.MODE4;
        Utils.SetSettings(this);
        // the group follows the new number of tiles
        Utils.group = Utils.dbHelper.get_first_group();
        startActivity(new Intent(this, MatrixActivity.class));
        finish();
    }
}
