/*
 * Decodes the screenshot that ActivityModeFull saved and offers it to other apps through a share
 * chooser. The file goes out as a FileProvider content URI, and the app that receives it is
 * granted read permission.
 */
package talbevan.com.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import talbevan.com.util.CustomTheme;
import talbevan.com.util.FileUtils;
import talbevan.com.util.Utils;

import java.io.File;

import libs.ipcam.cameraapp.R;

// Shows the last screenshot and sends it.
public class PreviewSendEmail extends AppCompatActivity {
    /**
     * Must equal the authority of the FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    public static final String AUTHORITY = "libs.ipcam.cameraapp.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(CustomTheme.THEME[Utils.Theme_index]);
        setContentView(R.layout.preview_send_email);
        // The same path ActivityModeFull writes on each snapshot.
        final File file = new File(FileUtils.getFolderSave() + "/ScreenShot.jpg");
        ((ImageView) findViewById(R.id.img_preview)).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        findViewById(R.id.btt_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = FileProvider.getUriForFile(PreviewSendEmail.this, AUTHORITY, file);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/jpeg");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, "Send screenshot"));
            }
        });
    }
}
