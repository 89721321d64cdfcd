/*
 * Activity that plays the video at the path passed in the launching intent's "vidpath" extra, with
 * on-screen playback controls, starting playback as soon as it is created.
 */
package org.nornevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class playvid extends Activity
{
  private String videoPath;
  /** Called when the activity is first created. */
@Override
  public void onCreate(Bundle savedInstanceState)
  {  super.onCreate(savedInstanceState); 
	   setContentView(R.layout.vidconsult);
	   final VideoView vidview = findViewById(R.id.vidview);
	   new MediaController(playvid.this).setAnchorView(vidview);
	   Intent intt = getIntent();
	 
	   // Null when the extra is absent, so the view gets no video source.
	   videoPath = intt.getStringExtra("vidpath");
	   Log.e("tttggt  ", "" + videoPath );
	   
	  vidview.setVideoPath(videoPath);
	  // Attaching this controller gives the user play, pause and seek controls over the view.
	  vidview.setMediaController(new MediaController(playvid.this));
	   vidview.requestFocus();
	   vidview.start();
  }
}
