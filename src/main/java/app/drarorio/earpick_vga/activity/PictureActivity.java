package app.drarorio.earpick_vga.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import app.drarorio.earpick_vga.R;

import java.io.File;

/**
 * 	Picture Activity
 * 	Show a picture of the album
 * */

public class PictureActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        // the picture sent from the album: a file path below Android R, a MediaStore uri from R on
        Intent intent = getIntent();
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            uri = Uri.fromFile(new File(intent.getStringExtra("path")));
        } else {
            uri = intent.getParcelableExtra("uri");
        }
        ((ImageView)findViewById(R.id.img_picture)).setImageURI(uri);
    }
}
