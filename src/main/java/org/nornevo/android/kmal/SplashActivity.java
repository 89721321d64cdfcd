/*
 * Startup screen that plays a timed intro animation, gates the app on runtime permissions, and
 * then either forwards to MainActivity or shows start and privacy buttons. onCreate schedules the
 * animations on the field handler. onResume checks permissions and, when all are granted, looks
 * for an enabled account in MelodyProvider; if it finds one, it starts MelodyService and opens
 * MainActivity after 1200 ms. The static statusText and backgroundSound fields are shared with the
 * public static showStatus, showError and showLoading methods, through which other code can report
 * connection progress on this screen, and each use of those fields checks for null.
 */
package org.nornevo.android.kmal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.style.DotRing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.nornevo.R;
import org.nornevo.android.Chats.ChatDetailsInfo;
import org.nornevo.android.dbsqlitfor.MelodyProvider;
import org.nornevo.android.jhfss.dsfdsf;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.ChatEventListener;
import org.nornevo.chatui.CrashHandler2;
import org.nornevo.chatui.StoragePaths;

public class SplashActivity extends android.support.v7.app.AppCompatActivity implements ChatEventListener {
	/**
	 * Set to this activity in onCreate and used by the posted animation runnables and by
	 * writeDeviceLog in onResume.
	 */
	Context context;
	private ImageView rocketImage;
	private ImageView progressImage;
	private ImageView topImage;
	private ImageView bottomImage;
	private TextView titleText;
	/**
	 * Static so that the static status methods can reach the label. It keeps the last assigned
	 * view even after the activity finishes.
	 */
	private static TextView statusText;
	LinearLayout bottomLayout, logenLayout;
	private Button startButton, privacyButton;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted
	 * through it runs there.
	 */
	Handler handler = new Handler();
	/**
	 * Assigned in onResume once permissions are granted, and null before that.
	 */
	private static MelodyService melodyService;

	static {
		new Hashtable();
	}
	
	
	public static void showStatus(final Context context, String msg) {

		try {
			// Sets the text directly on the calling thread, unlike showError and showLoading,
			// which route their text changes through a handler or the service.
			if (statusText != null)
	            statusText.setText(msg);

					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						@Override
					    public void run() {
							if (SplashActivity.backgroundSound != null) {
								SplashActivity.backgroundSound.stop();
							}
					    }
					};
					// Even with a zero delay, the stop waits in the main looper's queue until the
					// current message finishes.
					mainHandler.postDelayed(myRunnable, 0);
		} catch (NullPointerException e) {

			e.printStackTrace();
		}
	}

    /**
     * Started only by showLoading, and stopped by the other status methods and openMainActivity.
     * Every use checks it for null.
     */
    private static DotRing backgroundSound;

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(SplashActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener)
                .create()
                .show();
    }
	public static void showError(final String account, final String msg) {

		try {
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
						
					    @Override 
					    public void run() {
					    	if (backgroundSound != null) {
								backgroundSound.stop();
							}
					    } 
					};

					mainHandler.postDelayed(myRunnable, 0);

			// A 401 reply means the password was rejected
			final boolean wrongPassword = msg.contains("401");
			// Two timed label changes follow. At 400 ms the label is shown with the error, and at
			// 1400 ms it is reset to a fixed label. Example: the msg error 401 sets wrongPassword,
			// so the 400 ms step shows R.string.Thepasswordisincorrect; any other msg is shown as
			// given.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (null != statusText) {

						statusText.setVisibility(View.VISIBLE);
					}
					if (statusText != null) {
						if (wrongPassword)
							statusText.setText(R.string.Thepasswordisincorrect);
						else
							statusText.setText(msg);
					}
				} 
				}, 400);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (statusText != null)
						statusText.setText("الحساب");
				} 
			}, 1400);
			// Reported to the service at once, before either timed label change runs. A null msg
			// throws at contains, which the catch absorbs, so this call and both label changes are
			// skipped while the sound stop is already queued.
			MelodyService.getInstance().onConnectionError(account);
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * melodyService is only set in onResume after permissions pass; before that the call throws
	 * NullPointerException, which is caught, and the sound start below is then skipped.
	 */
	public static void showLoading(final Context context, String msg) {
		try {
			// The label change goes through melodyService.post rather than being set directly on
			// the calling thread.
			melodyService.post(new Runnable() { 
	            public void run() { 
					if (statusText != null)
						statusText.setText(msg);
	            } 
	        });
				
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
						
					    @Override 
					    public void run() {
							if (backgroundSound != null) {
								backgroundSound.start();
							}
					    } 
					};

					// Unlike the other status methods, this one starts the loading animation
					// rather than stopping it.
					mainHandler.postDelayed(myRunnable, 0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Set when a permission request is issued, and cleared only by the positive button of the
     * rationale dialog.
     */
    private boolean permissionsRequested;

    private boolean checkPermissions() {
        // Six permissions are checked, but READ_EXTERNAL_STORAGE is added to the request only on
        // API 16 and later.
        int resultInternet = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int resultNetworkState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        int resultStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int resultCamera = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultRead = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int recorder = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (recorder != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        if (resultInternet != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        if (resultNetworkState != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (resultStorage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (resultCamera != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        if (resultRead != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Example: with CAMERA and RECORD_AUDIO denied, the first call requests those two. Later
        // calls, such as the ones from each onResume, return false without asking again.
        if (!listPermissionsNeeded.isEmpty()) {
            if (!permissionsRequested) { // one request until the user asks again, not one per resume
                permissionsRequested = true;
                // Request code 88 is the value that onRequestPermissionsResult matches on.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 88);
            }
            return false;
        }
        // True only when nothing was added to the list, meaning every checked permission is
        // granted or, for read storage below API 16, skipped.
        return true;
    }

	private void showSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("تصريح للتطبيق");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Send user to app settings page
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:org.nornevo"));
                // The package in the settings uri is fixed here, not taken from getPackageName().
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining to open settings closes the splash screen.
                finish();
            }
        });
        builder.show();
    }

	private void openMainActivity() {
		// The loading animation is stopped before the screen is left.
		if (backgroundSound != null)
			backgroundSound.stop();
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
		// Called after finish() to replace the default transition with the slide animations.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

	/**
	 * Registered with AppRegistry.eventDispatcher in onCreate and removed in onPause; onResume
	 * does not register it again. Every event is ignored.
	 */
	@Override
	public void onEvent(int event, String name, Bundle extras,
			ChatDetailsInfo info) {
		
	}
	
	
	public void writeDeviceLog(Context context) {
		// Takes the first eight characters of rxsem.md5 of the ANDROID_ID, so rxsem.md5 must
		// return at least eight characters or substring throws.
		String deviceId = rxsem.md5(Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID)).substring(0, 8);
		if (deviceId.contains("unknown"))
			deviceId = rxsem.deviceId;
		File file = new File(StoragePaths.androidDir + "log");
		// The id is written only when the log file is absent, so an existing file keeps its first
		// value. Write and close failures are ignored.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			FileWriter fw = null;
			try {
				fw = new FileWriter(file, false);
				fw.write(deviceId);
			} catch (IOException io) {
			} finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// Hides the status bar for the splash layout. On Lollipop and later the status bar colour
		// is also set at the end of onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		
		rocketImage = (ImageView) findViewById(R.id.SplashRocket);
		progressImage = (ImageView) findViewById(R.id.progressImage);
		topImage = (ImageView) findViewById(R.id.splashTop);
		bottomImage = (ImageView) findViewById(R.id.splashBottom);
		titleText = (TextView) findViewById(R.id.splashTitle);
		statusText = (TextView) findViewById(R.id.splashSub);
		bottomLayout = (LinearLayout) findViewById(R.id.splashBottomLay);
		logenLayout = (LinearLayout) findViewById(R.id.logen);
		privacyButton = (Button) findViewById(R.id.privacyButton);
		startButton = (Button) findViewById(R.id.logenstart);
		// Timeline from here, all on the main handler: the rocket bounces at 500 ms and both bars
		// slide in at 590 ms. The title fades in at 1000 ms, the status label at 1500 ms and the
		// progress image at 2000 ms. At 2500 ms the progress image starts rotating, and the
		// buttons appear as the bars slide out again.
		animateBarsIn();
		
		//Rocket image animation
		handler.postDelayed(new Runnable() {
	
				@Override
				public void run() {
					// Load the animation like this
					Animation myAnim1 = AnimationUtils.loadAnimation(context, R.anim.bounce_anim);
					rocketImage.startAnimation(myAnim1);
				}
			}, 500);
		
		handler.postDelayed(new Runnable() {
			@SuppressLint("WrongConstant")
			@Override
			public void run() {
				Animation myAnim2 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
				titleText.setVisibility(View.VISIBLE);
				titleText.startAnimation(myAnim2);
			}
		}, 1000);
		
		//Status text animation
		handler.postDelayed(new Runnable() {
			@SuppressLint("WrongConstant")
			@Override
			public void run() {
				Animation myAnim3 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
				statusText.setVisibility(View.VISIBLE);
				statusText.startAnimation(myAnim3);
			}
		}, 1500);
		
		//Progress image animation
		handler.postDelayed(new Runnable() {
			@SuppressLint("WrongConstant")
			@Override
			public void run() {
				Animation myAnim4 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
				progressImage.setVisibility(View.VISIBLE);
				progressImage.startAnimation(myAnim4);
				
			}
		}, 2000);
		
		// Targets the same view as the 2000 ms step; the rotate animation replaces the fade.
		handler.postDelayed(new Runnable() {
			@SuppressLint("WrongConstant")
			@Override
			public void run() {
				Animation myAnim5 = AnimationUtils.loadAnimation(context, R.anim.rotate);
				progressImage.setVisibility(View.VISIBLE);
				progressImage.startAnimation(myAnim5);
				
			}
		}, 2500);
		
		// Posted after the rotation with the same 2500 ms delay, so the message queue runs it
		// after the rotation starts.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animateButtonsIn();
			}
		}, 2500);
		
		
		// Set exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler2(this));
		
		
        // The instance is not kept; only its constructor, which opens the preferences file, has an
        // effect.
        new WelcomePrefs(this);
           
        // Listener id 1089, removed again in onPause.
        AppRegistry.eventDispatcher.addListener(this, 1089);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xfff45d17);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppRegistry.eventDispatcher.removeListener(this);
		
	}
	
	 @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	        // Only answers code 88 from checkPermissions. An empty grantResults, as for an
	        // interrupted request, changes nothing.
	        if (requestCode == 88) {
	            // Initialize the map with all requested permissions
	            Map<String, Integer> perms = new HashMap<>();
	            // Defaulting to granted means that permissions left out of this request, because
	            // they were already granted, pass the denial check below.
	            perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
	            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

	            // READ_EXTERNAL_STORAGE is left out of the map below API 16; the denied
	            // check unboxes it without a null check.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

	            perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

	            // Fill with results
	            if (grantResults.length > 0) {
	                // Results overwrite the defaults pair by pair, since the platform returns one
	                // grant result for each requested permission.
	                for (int i = 0; i < permissions.length; i++) {
	                    perms.put(permissions[i], grantResults[i]);
	                }

	                // Check whether any permission was denied
	                if (perms.get(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
	                        || perms.get(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
	                        || perms.get(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
	                        || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
	                        || perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
	                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	                	// On a denial the code checks rationales. If the system would show a
	                	// rationale for any of the six, the app asks again through its own dialog.
	                	// Otherwise each denial is permanent or the permission is granted, and the
	                	// user is sent to the settings page.
	                	Log.d("jjj", "Some permissions are not granted ask again ");
	                	 //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
	      		        //  shouldShowRequestPermissionRationale will return true
	      		        //show the dialog saying its necessary and try again
	                	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET) ||
	                			 ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE) ||
	                			 ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO) ||
	                			 ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
	                			 ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
	                			 ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
	      		            // OK clears permissionsRequested and calls checkPermissions, which
	      		            // issues a fresh request; Cancel finishes the activity.
	      		            showDialog("Service Permissions are required for this app", new DialogInterface.OnClickListener() {
	      		                @Override
	      		            public void onClick(DialogInterface dialog, int which) {
	      		                switch (which) {
	      		                
	      		                case DialogInterface.BUTTON_NEGATIVE:
	      		                    finish();
	      		                    break;
	      		                case DialogInterface.BUTTON_POSITIVE:
	      		                    // Cleared so that checkPermissions issues a new request
	      		                    // instead of just returning false.
	      		                    permissionsRequested = false;
	      		                    checkPermissions();
	      		                 
	      		                    break;
	     	      		                 
	      		                }
	      		            }
	      		        });
	      		            
	     	      		        
	                	}else {
	                		
	                		//permission is denied (and never ask again is checked)
	                        //shouldShowRequestPermissionRationale will return false
	                		
		                	showSettingsDialog();
	                		
	                			                		
	                	}  
	       		  		                            
	                }
	               
	            }
	        }
	    }
	  
	/**
	 * Runs on every resume, so returning from the settings page or the permission dialog re-checks
	 * the permissions; a denied request is made again only when the user asks for it.
	 */
	@Override
	public void onResume() {

		super.onResume();
		// When permissions are missing, nothing else runs; the next resume checks again.
		if (checkPermissions()) {
            writeDeviceLog(context);
            melodyService = MelodyService.getInstance();
            // Looks for any account row whose enabled column is '1'.
            final Cursor enabledCursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
            // With an enabled account, the service is started if it is not already running, and
            // MainActivity opens after 1200 ms. With none, the splash stays up for the start or
            // privacy button.
            if (enabledCursor != null && enabledCursor.getCount() >= 1) {
                enabledCursor.close();
                if (!melodyService.isRunning()) {
                    Intent intent = new Intent(this, MelodyService.class);
                    startService(intent);

                }
                // The new Handler binds to the main looper, because onResume runs on the main
                // thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        openMainActivity();
                    }
                }, 1200);
            } else if (enabledCursor != null) {
                enabledCursor.close();
            }
        }

	}

    @SuppressLint("WrongConstant")
    public void startActivity(View v){

        Animation ranim =AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        ranim.setDuration(200);
        topImage.startAnimation(ranim);
        topImage.setVisibility(View.GONE);
        Animation lanim =AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        lanim.setDuration(200);
        bottomImage.startAnimation(lanim);
        bottomImage.setVisibility(View.GONE);
        // The logenstart button opens rxsem; any other view opens dsfdsf.
        if (v.getId() == R.id.logenstart)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, rxsem.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, 200);
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, dsfdsf.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, 200);

    }

    @SuppressLint("WrongConstant")
	public void animateButtonsIn() {

        Animation ranim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        ranim.setDuration(200);
        topImage.startAnimation(ranim);
        topImage.setVisibility(View.GONE);
        Animation lanim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        lanim.setDuration(200);
        bottomImage.startAnimation(lanim);
        bottomImage.setVisibility(View.GONE);

        bottomLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Animation PrivacyIn = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_in);
                privacyButton.startAnimation(PrivacyIn);
                privacyButton.setVisibility(View.VISIBLE);
            }
        }, 150);
        logenLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Animation StartIn = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_in);
                startButton.startAnimation(StartIn);
                startButton.setVisibility(View.VISIBLE);
            }
        }, 150);
    }

    @SuppressLint("WrongConstant")
	public void animateBarsIn() {
        // Both bars slide in together 590 ms after the call, which onCreate makes while setting up
        // its timeline.
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation lanim1 = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_left_in);
                topImage.startAnimation(lanim1);
                topImage.setVisibility(View.VISIBLE);
            }
        }, 590);
        handler.postDelayed(new Runnable() {
            public void run() {
                Animation ranim1 = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.push_right_in);
                bottomImage.startAnimation(ranim1);
                bottomImage.setVisibility(View.VISIBLE);
            }
        }, 590);
    }
}
