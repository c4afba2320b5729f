/*
 * Acts as the home screen of the app. onCreate sets up the shared singletons, starts and binds
 * ContentChangeListenerService and AppLockerService, and sends an analytics screen view. Each
 * onStart inflates the layout again and gives every tile a MainMenuOnClick that vibrates and opens
 * one activity, and onStop removes those views again. The view fields are therefore only valid
 * between onStart and onStop. The options menu flags unseen break-in attempts, and until the
 * isRated preference is stored, a back press is answered with a rate dialog.
 */
package com.lornelix.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdView;
import com.lornelix.DAO.BreakInAttemptDAO;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.pro.OnlineLoginActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.services.AppLockerService;
import com.lornelix.services.ContentChangeListenerService;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;

import java.util.ArrayList;

public class MainMenuActivity extends AlwaysSafeBaseActivity {
    private Button mUpgradeButton;
    private SharedPreferences mPreferences;
    private PremiumMaintenance mPremiumMaintenance;
    private Vibrator vibra;

    private MenuItem breakInAlerts;
    private View mPhotosView;
    private View mVideoView;
    private View mSmsAndCallsView;
    private View mAppLockerView;
    private View mFacebookView;
    private View mOnlineBackupView;

    /**
     * Set once both bindService calls are issued and cleared by doUnbindService, so onDestroy
     * unbinds at most once.
     */
    private boolean mIsBound = false;

    private AdView adView;

    private ActionBar mActionBar;

    /**
     * One connection object serves both services: a component name equal to
     * ContentChangeListenerService takes the first branch, and every other name is treated as
     * AppLockerService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            if (className.equals(new ComponentName(getApplicationContext(),
                    ContentChangeListenerService.class))) {
                ContentChangeListenerService.LocalBinder binder = (ContentChangeListenerService.LocalBinder) service;
                ContentChangeListenerService mService = binder.getService();
            } else {
                AppLockerService.LocalBinder binder = (AppLockerService.LocalBinder) service;
                AppLockerService mService = binder.getService();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (className.equals(new ComponentName(getApplicationContext(),
                    ContentChangeListenerService.class))) {

            } else {

            }
        }
    };

    /**
     * Both bindings go through the same mConnection, and BIND_AUTO_CREATE creates each service if
     * it is not already running.
     */
    void doBindServices() {
        bindService(new Intent(this, ContentChangeListenerService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AppLockerService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The mIsBound check avoids calling unbindService on a connection that was never bound, which
     * would throw IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This preferences file is read in onBackPressed and written by the rate dialog's Yes
        // button under the isRated key.
        mPreferences = getSharedPreferences("always_safe_prefs",
                MODE_PRIVATE);
        vibra = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        FilesProvider.getInstance();
        DAOFactory.getInstance(getApplicationContext());
        mPremiumMaintenance = PremiumMaintenance.getInstance(this);

        // A failure to initialize the encryption singleton is only printed, so the home screen
        // still opens.
        try {
            EncryptionManager.getInstance(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Common.setActionBarFont(this);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        // The services are started as well as bound, so they do not depend on this activity's
        // bindings, which are dropped in onDestroy.
        startService(new Intent(this, ContentChangeListenerService.class));
        startService(new Intent(this, AppLockerService.class));
        doBindServices();

        // getTracker is called before getDefaultTracker so that a tracker exists when the home
        // screen view is sent.
        GoogleAnalytics.getInstance(this).getTracker(
                "UA-XXXXXXXX-X");
        Tracker defaultTracker = GoogleAnalytics.getInstance(this)
                .getDefaultTracker();
        defaultTracker.send(MapBuilder.createAppView()
                .set(Fields.SCREEN_NAME, "Home screen").build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout is inflated on every start because onStop removes all content views, so the
        // tile fields and their listeners are rebuilt here rather than in onCreate.
        setContentView(R.layout.activity_main_menu);
        mPhotosView = findViewById(R.id.linearLayoutPhotos);
        mVideoView = findViewById(R.id.linearLayoutVideos);
        mSmsAndCallsView = findViewById(R.id.linearLayoutSmsAndCallLogs);
        mAppLockerView = findViewById(R.id.linearLayoutAppLocker);
        mFacebookView = findViewById(R.id.linearLayoutFacebook);
        mOnlineBackupView = findViewById(R.id.linearLayoutVaultOnline);

        mUpgradeButton = (Button) findViewById(R.id.buttonUpgradePremiumBreakInActivity);
        adView = AdHelper.prepareAdViewWithDefinedUnitId(this,
                R.id.adViewMainMenu);
        Common.setButtonIstokFont(mUpgradeButton);
        mUpgradeButton.setOnClickListener(new MainMenuOnClick(
                PremiumUpgradeActivity.class));
        mFacebookView.setOnClickListener(new MainMenuOnClick(
                FacebookChatActivity.class));

        mPhotosView.setOnClickListener(new MainMenuOnClick(
                PicturesActivity.class));
        mVideoView.setOnClickListener(new MainMenuOnClick(
                VideosActivity.class));
        mOnlineBackupView.setOnClickListener(new MainMenuOnClick(
                OnlineLoginActivity.class));
        mAppLockerView.setOnClickListener(new MainMenuOnClick(
                LockedAppsListActivity.class));
        // The SMS and call logs tile only gets a listener when the device has telephony and the
        // layout contains that view; otherwise tapping it does nothing.
        if (Common.isTelephonyAvailable(getApplicationContext())
                && mSmsAndCallsView != null) {
            mSmsAndCallsView.setOnClickListener(new MainMenuOnClick(
                    ContactsListActivity.class));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button is looked up again because onStop nulls the field; onStart always runs before
        // onResume, so the lookup finds the newly inflated view.
        mUpgradeButton = (Button) findViewById(R.id.buttonUpgradePremiumBreakInActivity);

        // Premium users see the features text; for everyone else the layout's own label stays.
        if (mPremiumMaintenance.isPremium()) {
            mUpgradeButton.setText(getResources().getText(
                    R.string.activity_premium_text_view_features));
        }
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
        if (adView != null)
            adView.destroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Emptying the content frame and dropping every view reference lets the old view tree be
        // collected while stopped; onStart inflates a new one.
        ViewGroup v = (ViewGroup) findViewById(android.R.id.content);
        v.removeAllViews();
        mUpgradeButton = null;
        mPhotosView = null;
        mVideoView = null;
        mSmsAndCallsView = null;
        mAppLockerView = null;
        mFacebookView = null;
        mOnlineBackupView = null;
        mActionBar = null;
        
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While isRated is false, back shows the non-cancelable rate dialog, and its buttons
        // finish the back press through super.onBackPressed. A null mPreferences falls back to
        // normal back handling.
        if (mPreferences != null) {
            boolean isRated = mPreferences.getBoolean("isRated",
                    false);

            if (!isRated) {
                Dialog rateDialog = createRateDialog();
                rateDialog.show();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        breakInAlerts = menu.findItem(R.id.action_break_in_attempts);

        // Any nonzero count of unseen attempts, e.g. 1 or 5, swaps in the new-alert icon; with
        // zero the icon from the menu resource stays.
        BreakInAttemptDAO binDao = DAOFactory.getInitializedInstance()
                .getBreakInAttemptDao();
        ArrayList<BreakInAttempt> unseenAttempts = binDao.getUnseen();
        int binCount = unseenAttempts.size();
        if (binCount > 0)
            breakInAlerts.setIcon(R.drawable.actionbar_breakin_new);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_break_in_attempts:
                startActivity(new Intent(this, BreakInAttemptsActivity.class));
                // The plain icon returns as soon as the list is opened; the count is only checked
                // again the next time the menu is created.
                breakInAlerts.setIcon(R.drawable.actionbar_breakin);
                break;
            case R.id.action_dashboard:
                startActivity(new Intent(this, DashboardActivity.class));
                break;
            case R.id.action_share:
                Common.shareApp(this);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }

        // Every item, whether handled above or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Yes opens the store listing through a market Uri, commits isRated so the dialog is not shown
     * again, and then completes the back press. No only completes the back press, so the dialog
     * returns on the next back.
     */
    private Dialog createRateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                MainMenuActivity.this);
        dialogBuilder.setTitle("Rate us");
        dialogBuilder.setMessage("Do you want to rate our application?");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("market://details?id=com.lornelix"));
                        startActivity(intent);
                        mPreferences.edit()
                                .putBoolean("isRated", true).commit();
                        MainMenuActivity.super.onBackPressed();
                    }
                });

        dialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainMenuActivity.super.onBackPressed();
                    }
                });

        return dialogBuilder.create();
    }

    /**
     * Each tile gets its own instance holding its target activity class; a click gives short
     * haptic feedback and then starts that activity from the application context.
     */
    private class MainMenuOnClick implements View.OnClickListener {

        Class<?> mClass;

        MainMenuOnClick(Class<?> activityClass) {
            this.mClass = activityClass;
        }

        @Override
        public void onClick(View arg0) {
            vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
            Intent intent = new Intent(getApplicationContext(), mClass);
            startActivity(intent);
        }
    }

    /**
     * A convenience method to get a string from the resources.
     */
    private String getStringFromRes(int id) {

        return getApplicationContext().getResources().getString(id);

    }
}
