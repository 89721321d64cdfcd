package org.nornevo.imageslider;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import org.nornevo.R;

/**
 * Shows one image (extra "image": a file path or a web address) over the whole screen; the title is the owner's
 * jid (extra "jidrr", "/" written as "%"). A tap closes it.
 */
public class FullScreenViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jid = getIntent().getStringExtra("jidrr");
        if (jid != null) {
            setTitle(jid.replace("%", "/"));
        }
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image fills the whole screen, so a tap anywhere closes it.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);

        String path = getIntent().getStringExtra("image");
        // Any string starting with "http" (https included) is loaded as a web address; anything
        // else is tried as a local file.
        if (path != null && path.startsWith("http")) {
            Picasso.with(this).load(path).into(imageView);
        } else if (path != null && new File(path).exists()) {
            Picasso.with(this).load(new File(path)).into(imageView);
        } else {
            // A null path or a file that does not exist shows the default contact avatar.
            imageView.setImageResource(R.drawable.avatar_contact);
        }
    }
}
