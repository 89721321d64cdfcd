/*
 * Shows and edits the signed-in account's profile. On creation it wires the views, fills a
 * five-entry presence spinner and starts LoadProfileTask, which loads the account's vCard off the
 * main thread and then copies its fields into the views, along with the status text and spinner
 * position from preferences. Row clicks reach buyClick, which opens dialogs or other screens that
 * change only the views. A picked image or the loaded vCard photo is decoded, shown and reduced to
 * 170x170 JPEG bytes in avatar. The save menu item pushes presence, stores it in preferences and
 * writes the view values and avatar back into the loaded vCard on a background thread.
 */
package org.nornevo.android.MemberAdapter.profail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.nornevo.R;
import org.nornevo.android.Chats.ChatEntry;
import org.nornevo.android.Chats.ChatIdFactory;
import org.nornevo.android.Chats.ChatRegistry;
import org.nornevo.android.kmal.DataFormActivity;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.SpinnerItemAdapter;
import org.nornevo.android.kmal.StatusItem;
import org.nornevo.android.talk.AppRegistry;
import org.nornevo.android.talk.MeloDyTalkApp;
import org.nornevo.android.vrvbnm.img;
import org.nornevo.chatui.BitmapSizer;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.ui.adapters.ChatListAdapter;

import config.ServerConfig;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;

public class ProfailActivitynew extends AppCompatActivity {


  /**
   * The position selected here is read directly at save time and mapped through statusMode, so
   * entry order must match that switch.
   */
  Spinner statusSpinner;
  /**
   * Default preferences hold the keys written at save time (currentStatus, currentSelection,
   * nutmsgz), which onPostExecute reads back.
   */
  SharedPreferences prefs;
  SpinnerItemAdapter statusAdapter;
  private MelodyService service;
  private VCard vCard;
  /**
   * One fragment instance is reused for every birthday click; it writes its result into the static
   * birthdayView.
   */
  DialogFragment birthdayPicker = new ProfailActivitynew.DatePickerFragment();
  /**
   * Holds blocked contacts under keys of the form "jid_" plus the contact's jid; reassigned on
   * every onCreate.
   */
  public static SharedPreferences blockPrefs;
  ImageView avatarChangeButton;
  /**
   * Bytes most recently read, either from the picked file or from the loaded vCard photo.
   */
  private byte[] rawImage = null;
  /**
   * JPEG bytes produced by storeAvatar; they are sent with the vCard only when non-null.
   */
  private byte[] avatar = null;
  /**
   * Created in onPreExecute and dismissed in onPostExecute of the load task.
   */
  private static ProgressDialog progressDialog;
  Switch allowPmSwitch;
  TextView usernameView, nameView, countryView, statusView, genderView, mailView;
  private LinearLayout blockedRow, countryRow, mailRow, passwordRow, statusRow, genderRow, nameRow, birthdayRow;
  /**
   * Static so the static DatePickerFragment can reach it; it refers to the view of the most
   * recently created activity.
   */
  static TextView birthdayView;
  img profilePicture;

  View.OnClickListener allowPmClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Compares by identity so the listener reacts only to the switch, then stores its new
      // checked state under "nutmsgz", which onPostExecute reads back.
      if (view == allowPmSwitch) {
        if (!allowPmSwitch.isChecked()) {
          service.savePreference("nutmsgz", false);
        } else {
          service.savePreference("nutmsgz", true);
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Reassigned each time the activity is created, so the static field always points at this
    // preference file once any instance exists.
    blockPrefs = getSharedPreferences("com.MeloDyTalk.block", MODE_PRIVATE);
    // The shared service instance is used for preferences, presence updates and the XMPP
    // connection of the current account.
    service = MelodyService.getInstance();
    setContentView(R.layout.activity_my_profile);


    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);


    getSupportActionBar().setTitle(MeloDyTalkApp.getStringById(R.string.Edit_profile));

    profilePicture = (img) findViewById(R.id.profile_picture_view);
    avatarChangeButton = (ImageView) findViewById(R.id.avatar_change_button);


    usernameView = (TextView) findViewById(R.id.profile_settings_username);
    nameView = (TextView) findViewById(R.id.profile_settings_name_value);
    countryView = (TextView) findViewById(R.id.profile_settings_country_value);

    birthdayView = (TextView) findViewById(R.id.profile_settings_birthday_value);


    statusView = (TextView) findViewById(R.id.profile_settings_status_message_value);
    genderView = (TextView) findViewById(R.id.profile_settings_gender_value);
    mailView = (TextView) findViewById(R.id.profile_settings_mail_value);

    allowPmSwitch = (Switch) findViewById(R.id.profile_settings_allow_pm_switch);

    statusRow = (LinearLayout) findViewById(R.id.profile_settings_status_row);
    countryRow = (LinearLayout) findViewById(R.id.profile_settings_country_row);
    blockedRow = (LinearLayout) findViewById(R.id.profile_settings_showblockedd);
    mailRow = (LinearLayout) findViewById(R.id.profile_settings_mail);
    passwordRow = (LinearLayout) findViewById(R.id.profile_settings_password_row);
    // While this row is hidden it cannot be clicked, so the password branch in buyClick cannot be
    // reached through it.
    passwordRow.setVisibility(View.GONE);
    genderRow = (LinearLayout) findViewById(R.id.profile_settings_gender_row);
    LinearLayout allowPmRow = (LinearLayout) findViewById(R.id.profile_settings_allow_background);
    nameRow = (LinearLayout) findViewById(R.id.profile_settings_name_row);
    birthdayRow = (LinearLayout) findViewById(R.id.profile_settings_birthday_row);


    statusSpinner = (Spinner) findViewById(R.id.statuss);


    statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long itemId) {
        statusLabel(itemIndex);

      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

    allowPmSwitch.setOnClickListener(allowPmClickListener);


    // The username shown is the text before the first "@"; "ann@host" gives "ann", and an account
    // with no "@" is shown whole.
    String account = MelodyService.currentAccount;
    String[] separated = account.split("\\@");
    final String username = separated[0];
    usernameView.setText(username);


    ArrayList<StatusItem> listItems = new ArrayList<StatusItem>();


    // Index order 0 to 4 must match statusMode: Online is "available", Away is "away", Not
    // available is "xa", Do not disturb is "dnd" and Available is "chat". statusMode case 5 has no
    // spinner entry.
    listItems.add(new StatusItem(getString(R.string.online), android.R.drawable.presence_online));
    listItems.add(new StatusItem(getString(R.string.away), android.R.drawable.presence_away));
    listItems.add(new StatusItem(getString(R.string.not_available), R.drawable.ic_status_xa_18dp));
    listItems.add(new StatusItem(getString(R.string.do_not_disturb), android.R.drawable.presence_busy));
    listItems.add(new StatusItem(getString(R.string.Available), R.drawable.ic_status_chat_18dp));

    statusAdapter = new SpinnerItemAdapter(getApplicationContext(), listItems);
    statusSpinner.setDrawingCacheBackgroundColor(Color.WHITE);

    statusSpinner.setAdapter(statusAdapter);


    // The views are filled only when this task reaches onPostExecute; until then they keep their
    // layout text.
    new LoadProfileTask().execute();
  }




  /**
   * Static nested fragment, so it has no reference to an activity instance and writes through the
   * static birthdayView instead.
   */
  public static class DatePickerFragment extends DialogFragment
      implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the current date as the default date in the picker
      final Calendar c = Calendar.getInstance();
      // The picker opens on today's date, not on the birthday already shown.
      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);

      // Create a new instance of DatePickerDialog and return it
      return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

      // Calendar months count from zero, so the 1 is added for display; day 5, month index 2 and
      // year y give "5:3:y".
      int month_x = (month + 1);

      // This text is sent as the BDAY field at save time, provided it is longer than one
      // character.
      birthdayView.setText(day +":" + month_x + ":" + year);

    }



  }

  /**
   * Handles an image picked from the chooser: it decodes with sampling, scales to the screen,
   * shows the result, caches the raw bytes and derives avatar.
   */
  private void applyPhoto(byte[] rawFileBytes) {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int targetMaxWidth = metrics.widthPixels;
    int targetMaxHeight = metrics.heightPixels;
// Pull the hint image dimensions
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // The bounds-only pass returns no bitmap but fills outWidth and outHeight, which the
    // sample-size calculation needs.
    BitmapFactory.decodeByteArray(rawFileBytes, 0, rawFileBytes.length, options);
// Pick sample size based on desired size
    options.inSampleSize = BitmapSizer.calculateInSampleSize(options, targetMaxWidth, targetMaxHeight);
// Bitmap decode
    options.inJustDecodeBounds = false;
    // Returns null for bytes that are not a decodable image; in that case nothing is shown or
    // cached.
    Bitmap bitmap = BitmapFactory.decodeByteArray(rawFileBytes, 0, rawFileBytes.length, options);
    if (bitmap != null) {
// Resize the bitmap
      int width = bitmap.getWidth();
      // Example for the width branch: a 2160x1440 bitmap on a 1080-wide screen gives
      // 1440*1080/2160 = 720, so the result is 1080x720. The multiplication comes before the
      // division to keep integer precision.
      if (width > targetMaxWidth) {
        int height = bitmap.getHeight();
        // A bitmap wider than the screen is scaled to the screen's width, keeping its aspect ratio.
        bitmap = Bitmap.createScaledBitmap(bitmap, targetMaxWidth, height * targetMaxWidth / width, true);
      } else {
        // A bitmap that fits is enlarged by display density; 400x300 at density 2.0 becomes
        // 800x600, which may end up wider than the screen.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * getResources().getDisplayMetrics().density), (int) (bitmap.getHeight() * getResources().getDisplayMetrics().density), true);
      }
// Bitmap set
      try {
        // A missing picture view is caught and logged, so caching and storeAvatar still run.
        profilePicture.setImageBitmap(bitmap);
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
// Cache if available
      try {
        // The cache file is named after the full account string and is overwritten on each call.
        // It stores the original bytes, not the scaled bitmap, and any write failure is ignored.
        new File(StoragePaths.imageCacheDir).mkdirs();
        FileOutputStream out = new FileOutputStream(StoragePaths.imageCacheDir + "/" + MelodyService.currentAccount);
        out.write(rawFileBytes);
        out.close();
      } catch (Exception e) {
        // Do nothing
      }

    }
    // Runs even when decoding failed, so an undecodable pick sets avatar to null.
    storeAvatar(bitmap);

  }

  /**
   * Same pipeline for the photo from the loaded vCard. Here storeAvatar runs only after a
   * successful decode, so an undecodable photo leaves avatar unchanged.
   */
  private void applyPhotoSaved(byte[] rawFileBytes) {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int targetMaxWidth = metrics.widthPixels;
    int targetMaxHeight = metrics.heightPixels;
// Pull the hint image dimensions
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(rawFileBytes, 0, rawFileBytes.length, options);
// Pick sample size based on desired size
    options.inSampleSize = BitmapSizer.calculateInSampleSize(options, targetMaxWidth, targetMaxHeight);
// Bitmap decode
    options.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeByteArray(rawFileBytes, 0, rawFileBytes.length, options);
    if (bitmap != null) {
// Resize the bitmap
      int width = bitmap.getWidth();
      if (width > targetMaxWidth) {
        int height = bitmap.getHeight();
        // Same width-branch arithmetic as applyPhoto: height is scaled by targetMaxWidth / width.
        bitmap = Bitmap.createScaledBitmap(bitmap, targetMaxWidth, height * targetMaxWidth / width, true);
      } else {
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * getResources().getDisplayMetrics().density), (int) (bitmap.getHeight() * getResources().getDisplayMetrics().density), true);
      }
// Bitmap set

      profilePicture.setImageBitmap(bitmap);

// Cache if available
      try {
        new File(StoragePaths.imageCacheDir).mkdirs();
        // Overwrites the same per-account cache file with the server photo's original bytes.
        FileOutputStream out = new FileOutputStream(StoragePaths.imageCacheDir + "/" + MelodyService.currentAccount);
        out.write(rawFileBytes);
        out.close();
      } catch (Exception e) {
        // Do nothing
      }
      storeAvatar(bitmap);
    }

  }
  private static String statusLabel(int item) {
    switch (item) {
      case 0:
        return String.valueOf(R.string.online);
      case 1:
        return String.valueOf(R.string.away);
      case 2:
        return String.valueOf(R.string.not_available);
      case 3:
        return String.valueOf(R.string.do_not_disturb);
      case 4:
        return String.valueOf(R.string.Available);
      case 5:
        return String.valueOf(R.string.ofline);
      default:
        break;
    }
    return null;
  }
  /**
   * Maps a spinner position to the presence mode string passed to setStatus and saved as
   * currentMode. A position outside 0 to 5 returns null.
   */
  private static String statusMode(int item) {
    switch (item) {
      case 0:
        return "available";
      case 1:
        return "away";
      case 2:
        return "xa";
      case 3:
        return "dnd";
      case 4:
        return "chat";
      case 5:
        return "unavailable";
      default:
        break;
    }
    return null;
  }
  /**
   * Produces a centred 170x170 JPEG in avatar. A null bitmap, or a failed compression, sets avatar
   * to null.
   */
  public void storeAvatar(Bitmap temp) {
    Bitmap scaled = null;
    if (temp != null) {
// Scale the shorter side to 170 and the longer one to 170 times the aspect ratio
      int width = temp.getWidth();
      int height = temp.getHeight();
      // A 300x200 image gives 1.5.
      double aspectProportion = (double) Math.max(width, height) / Math.min(width, height);
      // Example: a 400x100 bitmap gives a ratio of 4, so the edge is 680 and the image is scaled
      // to 680x170 before the crop.
      double edge = 170 * aspectProportion;
      // The shorter side becomes 170 and the longer side becomes ceil(170 * ratio). A square
      // bitmap gives a ratio of 1 and goes straight to 170x170.
      scaled = Bitmap.createScaledBitmap(temp, (int) Math.ceil(width >= height ? edge : 170), (int) Math.ceil(width >= height ? 170 : edge), false);
// Crop
      if (scaled != null && aspectProportion != 1) {
        int x = 0;
        int y = 0;
        width = scaled.getWidth();
        height = scaled.getHeight();
        if (170 < width) {
          // The offset is half the overflow, so the crop keeps the centre 170x170.
          // Example: 680 wide gives x = 255, and 255 + 170 = 425 stays in bounds.
          x = (width - 170) / 2;
        }
        if (170 < height) {
          // Same centring for tall images: for 170x510, y = (510 - 170) / 2 = 170.
          y = (height - 170) / 2;
        }
        // Each dimension is clamped to 170, so a side that rounding left at 170 or below keeps its
        // own size.
        scaled = Bitmap.createBitmap(scaled, x, y, 170 < width ? 170 : width, 170 < height ? 170 : height);
      }
    }
    byte[] data = null;
    ByteArrayOutputStream baos = null;
    if (scaled != null) {
      baos = new ByteArrayOutputStream();
      // Quality 90 JPEG. If compress returns false, data stays null.
      if (scaled.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
        data = baos.toByteArray();
      }
      try {
        baos.close();
      } catch (Throwable ignored) {
      }
    }
    // Replaces any earlier avatar, so the last image processed is the one sent at save time.
    avatar = data;
  }
  /**
   * Click handler that compares the clicked view by identity with each stored row. The branches
   * only change views or open screens; nothing reaches the server until the save menu item runs.
   */
  public void buyClick(View v)
  {
    if (v == statusRow) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog,null);
      dialog.setView(dialogView);

      final EditText inputField = (EditText) dialogView.findViewById(R.id.edit1);

      dialog.setTitle(R.string.Status_text);

      dialog.setPositiveButton(getString(R.string.ok_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          // Confirming an empty field sets empty text, and the save step skips texts of length one
          // or less, so clearing a field does not clear the server value.
          statusView.setText(inputField.getText().toString());

        }
      });


      dialog.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });

      dialog.create().show();


    }

    if (v == nameRow) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog,null);
      dialog.setView(dialogView);

      final EditText inputField = (EditText) dialogView.findViewById(R.id.edit1);

      dialog.setTitle(R.string.name);

      dialog.setPositiveButton(getString(R.string.ok_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          nameView.setText(inputField.getText().toString());

        }
      });


      dialog.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });

      dialog.create().show();
    }

    if (v == birthdayRow) {
      // The same fragment instance is shown under this tag on every click.
      birthdayPicker.show(getFragmentManager(), "Theme 3");

    }

    if (v == genderRow) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      LayoutInflater inflater = getLayoutInflater();
      final View dialogView = inflater.inflate(R.layout.changecolor,(ViewGroup) findViewById(R.id.bookmarks_dialog_linear));
      dialog.setView(dialogView);
      RadioButton z1 = (RadioButton) dialogView.findViewById(R.id.z1);
      RadioButton z2 = (RadioButton) dialogView.findViewById(R.id.z2);





      // The dialog is created before the listeners so they can dismiss it. It has no buttons, so
      // choosing a radio button both sets the text and closes it.
      final AlertDialog dialog1 = dialog.create();

      z1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The gender text is stored in the vCard organization field at save time and read back
          // from it on load.
          genderView.setText(R.string.Male);
          dialog1.dismiss();
        }
      });

      z2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          genderView.setText(R.string.female);
          dialog1.dismiss();
        }
      });


      dialog1.show();


    }
    if (v == countryRow) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog,null);
      dialog.setView(dialogView);

      final EditText inputField = (EditText) dialogView.findViewById(R.id.edit1);

      dialog.setTitle(R.string.Country);

      dialog.setPositiveButton(getString(R.string.ok_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          countryView.setText(inputField.getText().toString());

        }
      });


      dialog.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });

      dialog.create().show();
    }

    if (v == passwordRow) {

      // Opens DataFormActivity for the account with the command node and the server domain as jid.
      final Intent intent = new Intent(ProfailActivitynew.this, DataFormActivity.class);

      intent.putExtra("account", MelodyService.currentAccount);

      intent.putExtra("comndx", true);
      intent.putExtra("jid", ServerConfig.domain);

      intent.putExtra("name", R.string.change_Password);
      intent.putExtra("node", "http://jabber.org/protocol/admin#repassword");

      startActivity(intent);

    }

    if (v == avatarChangeButton) {

      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      // Request code 65 must match the check in onActivityResult.
      startActivityForResult(Intent.createChooser(intent, null), 65);

    }
    if (v == blockedRow) {
      // Opens the blocked list built from the chat manager entries.
      showBlockedUsers();
    }

    if (v == mailRow) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog,null);
      dialog.setView(dialogView);

      final EditText inputField = (EditText) dialogView.findViewById(R.id.edit1);

      dialog.setTitle(R.string.email_text);

      dialog.setPositiveButton(getString(R.string.ok_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          // The email text is saved as the vCard home email.
          mailView.setText(inputField.getText().toString());

        }
      });


      dialog.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });

      dialog.create().show();
    }
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles only the image chooser's request code. A null intent, as on a cancelled pick, is
    // ignored.
    if (requestCode == 65 && data != null) {
      Uri originalUri = null;
      originalUri = data.getData();
      if (originalUri != null) {
        /* Cache the image in scratch and get it */
        ChatIdFactory.cacheFile(ChatIdFactory.getPath(this, originalUri), this);
        /* Load it into a bitmap for the preview window */
        try {
          FileInputStream fd = getContentResolver().openAssetFileDescriptor(originalUri, "r").createInputStream();
          // The array is sized from available() and filled with a single read; an empty stream
          // skips applyPhoto. Any IOException is ignored, leaving the preview unchanged.
          rawImage = new byte[fd.available()];
          fd.read(rawImage);
          if (rawImage.length > 0) {
            applyPhoto(rawImage);

          }
          fd.close();
        } catch (IOException e) {
// Do nothing
        }
      }
    }
  }

  /**
   * Ordered lifecycle: onPreExecute shows the progress dialog, doInBackground loads the vCard over
   * the network, and onPostExecute fills the views and dismisses the dialog.
   */
  private class LoadProfileTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {

      vCard = new VCard();

      try {

        // A failed load leaves no vCard, so the fields stay empty and a save does not write an
        // empty card over the server's.
        vCard.load(service.getConnection(MelodyService.currentAccount), MelodyService.currentAccount);
      } catch (Exception e) {
        vCard = null;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      // Restores values written by the save menu item; a missing currentSelection defaults to 0,
      // which is Online.
      statusView.setText(prefs.getString("currentStatus", ""));
      if(prefs.getBoolean("nutmsgz", false)) {
        allowPmSwitch.setChecked(true);
      }else {
        allowPmSwitch.setChecked(false);
      }
      int i = prefs.getInt("currentSelection",0);

      statusSpinner.setSelection(i);
      // When loading failed, the profile views keep their layout text, but the preferences above
      // are still applied and the dialog is still dismissed.
      if (vCard != null) {

      nameView.setText(vCard.getNickName());
      birthdayView.setText(vCard.getField("BDAY"));
      // Gender is read from the organization field, mirroring the save step.
      genderView.setText(vCard.getOrganization());
      mailView.setText(vCard.getEmailHome());
      countryView.setText(vCard.getAddressFieldHome("CTRY"));
      // The server photo replaces rawImage, and applyPhotoSaved then sets avatar from it, so a
      // later save sends the re-encoded photo unless a new one is picked.
      rawImage = vCard.getAvatar();
      if (rawImage != null) {
        applyPhotoSaved(rawImage);
      }}
      // The dialog is dismissed whether or not the vCard loaded.
      progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      progressDialog = new ProgressDialog(ProfailActivitynew.this, R.style.AppTheme_Dark_Dialog);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getString(R.string.Loading));
      progressDialog.show();
    }
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.backz, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the save item and home are handled; any other item returns false.
    int id = item.getItemId();

    switch(id) {

      case R.id.statuszx:

        String status = statusView.getText().toString();
        // The spinner position selects the mode through statusMode, so the spinner order and the
        // switch cases must stay aligned.
        int i = statusSpinner.getSelectedItemPosition();
        String mCurrentMode = statusMode(i);

        // Sends presence with the status text, the mode and priority 0.
        service.setStatus(MelodyService.currentAccount, status, mCurrentMode, 0);

        service.savePreference("currentSelection", i);
        service.savePreference("currentMode", mCurrentMode);
        service.savePreference("currentStatus", status);




        // The text is also kept per mode, so choosing Away with "back soon" stores it under
        // "lastStatusaway".
        service.savePreference("lastStatus" + mCurrentMode, status);


        // The vCard save runs off the main thread and reports errors only to the log. A vCard that
        // failed to load causes a NullPointerException here, which is caught, so nothing is sent.
        new Thread() {

          @Override
          public void run() {

            try {
              try {
                // Only texts longer than one character overwrite the loaded values; an empty field
                // or a single letter such as "A" keeps what the server had.
                if (nameView.getText().length() > 1) {
                  vCard.setNickName(nameView.getText().toString());
                }
                if (birthdayView.getText().length() > 1) {
                  vCard.setField("BDAY", birthdayView.getText().toString());
                }
                if (genderView.getText().length() > 1) {
                  vCard.setOrganization(genderView.getText().toString());
                }
                if (mailView.getText().length() > 1) {
                  vCard.setEmailHome(mailView.getText().toString());
                }
                if (countryView.getText().length() > 1) {
                  vCard.setAddressFieldHome("CTRY", countryView.getText().toString());
                }

                // avatar is null when no image was decoded, and the server photo is then left as
                // loaded.
                if (avatar != null) {
                  vCard.setAvatar(avatar);
                }
                // Marks the packet as a set request so that save writes the card rather than
                // querying it.
                vCard.setType(IQ.Type.SET);
                vCard.save(service.getConnection(MelodyService.currentAccount));
              } catch (XMPPException e) {
                e.printStackTrace();
              } catch (NullPointerException e) {
                e.printStackTrace();
              }
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            }
          }
        }.start();
      // Closes the activity.
      case R.id.home:
        finish();
        return true;
    }

    return false;
  }

  /**
   * Lists chat manager entries through ChatListAdapter. The positive button removes every entry
   * marked selected, both from blockPrefs under its "jid_" key and from the chat registry.
   */
  public void showBlockedUsers() {
    ChatListAdapter listAdapter = new ChatListAdapter(ProfailActivitynew.this);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.list_blocke);

    builder.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {


      }
    });


    builder.setAdapter(listAdapter,

        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
// Currently do nothing
          }
        });

    builder.setPositiveButton(getString(R.string.Removeselected), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        // Iterates by index over the live entry list and checks each entry's selected flag, which
        // is set outside this method.
        for (int i = 0; i < AppRegistry.chatManager.entries.size(); i++) {
          if (AppRegistry.chatManager.entries.get(i).isSelected()) {

            for (String key : blockPrefs.getAll().keySet()) {
              SharedPreferences.Editor editor = blockPrefs.edit();
              editor.remove("jid_" + AppRegistry.chatManager.entries.get(i).jid);
              editor.apply();
            }

            ChatRegistry registry = AppRegistry.chatManager;
            // The entry is looked up again by jid so the registry removes its own stored instance.
            ChatEntry entry = registry.findByJid(registry.entries.get(i).jid);

            AppRegistry.chatManager.remove(entry);

          }
        }
      }
    });
    builder.create().show();



  }


}
