package com.tv.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.transition.Explode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsource.bukedde.R;
import com.tv.util.TvUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets, settings are split by
 * category, with category headers shown to the left of the list of settings.
 */
public class SettingsActivity extends DelegatePreferenceActivity {
    /**
     * Private and only assigned in onCreate, so it holds the most recently created activity and is
     * never cleared.
     */
    private static SettingsActivity instance;
    private static final String TAG = "SettingsActivity";

    /**
     * Set by createImageFile to the absolute path of the latest camera target file. It stays null
     * until a photo file has been created.
     */
    private String imagePath;

    /**
     * Request code 0 must match the check in onRequestPermissionsResult.
     */
    private void requestCameraPermission(View v) {
        // Request the permission. The result will be received in onRequestPermissionResult().
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeScreen(Context context) {
        // Size buckets are ordered small 1, normal 2, large 3, xlarge 4. The masked value is
        // therefore at least XLARGE only for extra-large screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener bindSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            return updatePreferenceSummary(preference, value);
        }
    };

    /**
     * Positions follow the order built in showPhotoChooserDialog: 0 takes a photo and 1 opens the
     * library. Other positions do nothing. Returning true lets the choice be selected.
     */
    private boolean onPhotoSourceChosen(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        if (position == 0) {
            takePhoto();
        } else if (position == 1) {
            pickFromLibrary();
        }
        return true;
    }

    /**
     * Updates the summary of the preference to reflect its new value.
     *
     * @param preference the changed preference
     * @param newValue the new value
     * @return always true, so the new value is accepted
     */
    private static boolean updatePreferenceSummary(Preference preference, Object newValue) {
        // newValue must not be null. bindPreferenceSummary passes an empty string when no value is
        // stored, so it never sends null.
        String stringValue = newValue.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the value is not among the entry values, which
            // clears the summary instead of indexing out of range.
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);

            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(
                        preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null) {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null);
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }
        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the framework store the new value.
        return true;
    }


    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        try {
            // findPreference returns null for a key missing from the XML. The resulting exception
            // is caught here, so one wrong key does not stop the fragment from building.
            preference.setOnPreferenceChangeListener(bindSummaryListener);
        } catch (Exception e) {
            e.printStackTrace();

        }

        // getString throws ClassCastException when the stored value is not a String. Catching it
        // leaves that summary unset instead of crashing.
        try {
            // Trigger the listener immediately with the preference's
            // current value.
            bindSummaryListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Without the permission it goes to the snackbar and request path, which comes back here from
     * onRequestPermissionsResult once access is granted.
     */
    private void showPhotoChooserIfPermitted() {
        // Check if the Camera permission is already available.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted.

            showCameraPermissionSnackbar();
        } else {
            Log.d(TAG, "We have the permission, launcjing chooser");
            // Camera permission is available

            showPhotoChooserDialog();
        }
    }

    private void showPhotoChooserDialog() {
        // The order here fixes the positions that onPhotoSourceChosen checks.
        CharSequence[] imageSources = new CharSequence[2];
        imageSources[0] = "Take Photo";
        imageSources[1] = "Choose from Library";
        new MaterialDialog.Builder(this)
                .title(getString(R.string.choose_photo))
                .items(imageSources)
                .itemsCallbackSingleChoice(0, (dialog, itemView, position, text) -> onPhotoSourceChosen(dialog, itemView, position, text))
                .positiveText(R.string.choose)
                .cancelable(true)
                .show();
    }

    // Lets the user pick an image from the gallery.
    private void pickFromLibrary(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        // Request code 0 marks a gallery result and 1 marks a camera result.
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), 0);
    }


    private void takePhoto() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A FileProvider output URI is attached only on N and later. Below N, or when file
        // creation fails, the camera still starts but without EXTRA_OUTPUT.
        if (TvUtils.getSdkVersion() >= Build.VERSION_CODES.N){

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            if (photoFile != null) {
                // The authority must equal the FileProvider authority declared for this package,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
        }
        startActivityForResult(pictureIntent, 1);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts random characters between prefix and suffix, so two shots in the
        // same second still get distinct names. If getExternalFilesDir returns null, the file goes
        // to the default temp directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        imagePath = image.getAbsolutePath();
        Log.e("imageFilePath", imagePath);
        return image;
    }


    /**
     * After an earlier denial, an indefinite snackbar waits for OK before asking. Otherwise a
     * short notice is shown and the request is made right away.
     */
    private void showCameraPermissionSnackbar() {
        // Permission is missing and must be requested.
        // Display a SnackBar with a button to request the missing
        // permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user. This would happen
            // if the user denied the permission previously

            Snackbar.make(getListView(), R.string.camera_access_required,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, view -> requestCameraPermission(view)).show();

        } else {
            Snackbar.make(getListView(), R.string.camera_unavailable,
                    Snackbar.LENGTH_SHORT).show();
            // Request the permission. The result will be received in
            // onRequestPermissionResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    0 /* any request code */);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the fragment classes listed here may be loaded from the headers. A new preference
        // fragment must be added here or it is rejected.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || AppearancePreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With readAgain false, the defaults from pref_general are written only the first time.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        // requestFeature throws once content is set, so this block must stay before
        // super.onCreate. The transition runs for 5000 ms, which is 5 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Explode explode =  new Explode();
            explode.setDuration(5000);
            getWindow().setEnterTransition(explode);
            getWindow().setExitTransition(explode);
        }

        super.onCreate(savedInstanceState);
        setupActionBar();
        instance = this;
    }

    /**
     * Shows the two-pane layout on extra-large screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (getView() != null) {
                ListView lv = getView().findViewById(android.R.id.list);
                // onActivityCreated runs after the fragment view exists, so the list is present
                // here. The getView() check covers a fragment without a view.
                lv.setDivider(getResources().getDrawable(R.drawable.divider_settings));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Each key must exist in pref_general. A missing one is absorbed by the try/catch
            // blocks in bindPreferenceSummary.
            SettingsActivity.bindPreferenceSummary(findPreference("example_text"));
            SettingsActivity.bindPreferenceSummary(findPreference("stream_quality"));
            SettingsActivity.bindPreferenceSummary(findPreference("example_list"));
            Preference takeIntroAgainPref = findPreference("key_take_intro_again");
            takeIntroAgainPref.setOnPreferenceClickListener(preference ->
                    onIntroClicked(preference));
        }

        private boolean onIntroClicked(Preference preference) {
            if (getActivity() != null) {
                startActivity(new Intent(getActivity().getBaseContext(), IntroActivity.class));
            }
            // Returning false leaves the click unconsumed, so default preference click handling
            // still runs.
            return false;
        }
    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (getView() != null) {
                ListView lv = getView().findViewById(android.R.id.list);
                lv.setDivider(getResources().getDrawable(R.drawable.divider_settings));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            SettingsActivity.bindPreferenceSummary(findPreference("notifications_new_message_ringtone"));
        }
    }

    /**
     * This fragment shows data and sync preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (getView() != null) {
                ListView lv = getView().findViewById(android.R.id.list);
                lv.setDivider(getResources().getDrawable(R.drawable.divider_settings));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            SettingsActivity.bindPreferenceSummary(findPreference("sync_frequency"));
        }
    }

    /**
     * This fragment shows app appearance preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppearancePreferenceFragment extends PreferenceFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            View view = getView();
            if (view != null) {
                ListView lv = view.findViewById(android.R.id.list);
                lv.setDivider(getResources().getDrawable(R.drawable.divider_settings));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_appearance);
            setHasOptionsMenu(true);

            // The cast requires this key to be declared as a CheckBoxPreference in
            // pref_appearance.
            final CheckBoxPreference switchToLightMode = (CheckBoxPreference) findPreference("KEY_SWITCH_TO_LIGHT_MODE");
            switchToLightMode.setOnPreferenceChangeListener((preference, newValue) ->
                    AppearancePreferenceFragment.onLightModeChanged(switchToLightMode, preference, newValue));
        }

        // Sets the check state itself and rejects the automatic update.
        private static boolean onLightModeChanged(CheckBoxPreference pref, Preference preference, Object newValue) {
            Log.d(TAG, "Status:: " + newValue.equals(true));
            // equals(true) is true only for a Boolean true value. setChecked applies the state
            // here, and returning false stops the framework from applying it a second time.
            pref.setChecked(newValue.equals(true));
            return false;
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button; close the activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only one permission is requested, so a granted result has exactly one entry. An
        // interrupted request returns an empty array and gets the denial dialog. On a grant,
        // re-entering showPhotoChooserIfPermitted now passes the permission check.
        if (requestCode == 0 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPhotoChooserIfPermitted();
            Log.d(TAG, "showPhotoChooserDialog(SettingsActivity.this);");
        } else if (requestCode == 0) {
            new MaterialDialog.Builder(SettingsActivity.this)
                    .title(getString(R.string.error))
                    .content(R.string.cannot_select_pic_coz_perm)

                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();

            Log.d(TAG, "pERMISSION DENIED");

        }

    }
}
