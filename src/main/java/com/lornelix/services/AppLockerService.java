/*
 * Watches which app is in front while any app is on the locked list. When a locked app comes
 * forward, it sends the user to the home screen, opens a prompt (CrashDialogActivity for premium
 * items, LoginActivity otherwise) and kills that app's process. onCreate registers a screen
 * receiver whose callbacks start and cancel the polling Timer, and onStartCommand and
 * notifyLockedAppsListChange also start it when the locked list is non-empty. Each 750 ms tick
 * runs checkForegroundApp on a new thread, which reacts only when the top package differs from
 * lastFrontAppPkg. mInstance is set in onCreate and cleared in onDestroy.
 */
package com.lornelix.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.CrashDialogActivity;
import com.lornelix.activities.LoginActivity;
import com.lornelix.models.ApplicationItemInfo;
import com.lornelix.receivers.ScreenLockReceiver;
import com.lornelix.utils.IScreenListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppLockerService extends Service implements IScreenListener{

    private final IBinder mBinder = new LocalBinder();
    /**
     * Set only when onCreate passes the storage check, so it stays null if that check stopped the
     * service.
     */
    private static AppLockerService mInstance;

    private ScreenLockReceiver mScreenReceiver;

    /**
     * Package of the last foreground app seen; written by the polling threads and read by
     * checkIfAppIsLocked to pick the matching locked entry.
     */
    private String lastFrontAppPkg = "";
    /**
     * Static so setPasswordChecked works without an instance; while true, the next foreground
     * package change is let through unchecked and the flag is cleared.
     */
    private static boolean isPasswordChecked = false;
    /**
     * Null whenever polling is stopped; each start path tests for null before creating a timer,
     * and each stop path cancels it and nulls it again.
     */
    private Timer mTimer;

    /**
     * Loaded lazily by getLockedAppsList and replaced wholesale by notifyLockedAppsListChange.
     */
    private List<ApplicationItemInfo> mLockedAppsList;


    /**
     * When no instance exists yet, this asks the system to start the service and still throws, so
     * callers must catch the exception and retry once onCreate has run.
     */
    public static AppLockerService getInstance(Context pContext) throws NullPointerException {
        if (mInstance == null){
            pContext.startService(new Intent(pContext, AppLockerService.class));
            throw new NullPointerException("Service instance isn't initialized");
        }
        return mInstance;
    }

    public static void setPasswordChecked(boolean passwordChecked) {
        isPasswordChecked = passwordChecked;
    }

    /**
     * Lets clients bound in the same process get the service object directly.
     */
    public class LocalBinder extends Binder {
        public AppLockerService getService() {
            return AppLockerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Returns START_STICKY_COMPATIBILITY when storage is missing and the service stops;
     * otherwise returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
    //Check if external storage is broken : if it is, service will stop to prevent FC
    
                                        ((AlwaysSafeApplication) getApplicationContext()).checkExternalStorageAvailable();
                                        if(!((AlwaysSafeApplication) getApplication()).isExternalStorageAvailable()){
                                                Log.e("storage problem", "problem_with_external_storage - not available for app locker service onstartcommand");
                                                stopSelf();
                                                return START_STICKY_COMPATIBILITY;
                                        }else{
        // Polling is also started here, not only in onScreenOn, because a SCREEN_ON broadcast may
        // never arrive if the screen is already on when the service starts.
        if (isAnyAppLocked() && mTimer == null) {
            listenForApplicationsRun();
        }
        return START_STICKY;
    }
    }

    @Override
    public void onCreate() {
            
        //Check if external storage is broken : if it is, service will stop to prevent FC
        
                            ((AlwaysSafeApplication) getApplication()).checkExternalStorageAvailable();
                            if(!((AlwaysSafeApplication) getApplication()).isExternalStorageAvailable())
                            {
                                Log.e("storage problem", "problem_with_external_storage - not available for app locker service oncreate");
                                stopSelf();
                            }else{
        // The receiver is registered only on this branch, which is why onDestroy tolerates
        // IllegalArgumentException from unregistering.
        mInstance = this;

        mScreenReceiver = new ScreenLockReceiver();
        mScreenReceiver.addScreenListener(this);
        IntentFilter tFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        tFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, tFilter);

        super.onCreate();
    }
    }

    @Override
    public void onDestroy() {
        // If onCreate stopped early, the receiver was never registered and unregisterReceiver
        // throws IllegalArgumentException, which is caught here.
        try{
            unregisterReceiver(mScreenReceiver);
        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
            Log.e("error", "attention not needed");
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mInstance = null;
    }

    private void listenForApplicationsRun() {
        // Each tick starts a fresh thread, so a check that locks an app (sleeping about 600 ms)
        // does not hold up the timer; the first tick runs at once (delay 0).
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Thread t = new Thread() {
                    public void run() {
                        checkForegroundApp();
                    }
                };
                t.start();
            }
        }, 0, 750);
    }

    private void checkForegroundApp() {
        // getRunningTasks(1) returns just the top task, whose top activity gives both the package
        // and class names.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = ((ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo .topActivity.getPackageName();
        String foregroundTaskActivityName = foregroundTaskInfo.topActivity.getClassName();
        
        // Only a change of package counts, so staying in an app is not re-checked every tick;
        // going from A to B checks B once, and B to B does nothing.
        if (!foregroundTaskPackageName.equals(lastFrontAppPkg)) {

            lastFrontAppPkg = foregroundTaskPackageName;

               // A set flag consumes exactly one package change, so the app reached right after a
               // passed password prompt opens without a second prompt.
               if (!isPasswordChecked) {
            checkIfAppIsLocked(foregroundTaskActivityName);
               } else {
            isPasswordChecked = false;
        }
    }
    }

    private List<ApplicationItemInfo> getLockedAppsList() {
        if (mLockedAppsList == null) {
            mLockedAppsList = DAOFactory.getInstance(getApplicationContext()).getAppLockerDao().getEverything();
        }
        return mLockedAppsList;
    }

    /**
     * Reloads the list from the DAO, then starts polling if anything is locked or cancels it if
     * the list is now empty.
     */
    public void notifyLockedAppsListChange() {
        mLockedAppsList = DAOFactory.getInstance(getApplicationContext()).getAppLockerDao().getEverything();
        if (isAnyAppLocked()) {
            if (mTimer == null) {
                listenForApplicationsRun();
            }
        } else if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * For each locked entry matching lastFrontAppPkg, this sends the user home, waits 100 ms,
     * opens the prompt, waits 500 ms, then kills the app's process; the passed activity name only
     * goes into the prompt's extras.
     */
    private void checkIfAppIsLocked(String foregroundTaskActivityName) {
        for (ApplicationItemInfo info : getLockedAppsList()) {
            String nameOfProcess = info.getPackageName();
            if (lastFrontAppPkg.equals(nameOfProcess)) {
                Intent startMain = new Intent();
                startMain.setAction(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The extras give the prompt the locker origin plus the package and activity that
                // were in front.
                startActivity(new Intent().setClass(getApplicationContext(),
                        info.isPremium()? CrashDialogActivity.class : LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("from_applocker", true)
                        .putExtra("package_name", lastFrontAppPkg)
                        .putExtra("activity_name", foregroundTaskActivityName));
                // Waiting at this moment for password prompt to start.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> listOfProcesses = manager.getRunningAppProcesses();
                // A contains match also catches secondary process names that include the package;
                // only the first matching process is killed before the loop breaks.
                for (ActivityManager.RunningAppProcessInfo process : listOfProcesses) {
                    if (process.processName.contains(nameOfProcess))
                    {
                        android.os.Process.killProcess(process.pid);
                        android.os.Process.sendSignal(process.pid, android.os.Process.SIGNAL_KILL);
                        manager.killBackgroundProcesses(process.processName);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks if there are any applications on password protection list.
     * @return {@code true} if there's at least one application on list, otherwise returns {@code false}.
     */
    private boolean isAnyAppLocked() {
        return !getLockedAppsList().isEmpty();
    }

    @Override
    public void onScreenOn() {
        // Resumes polling after the screen turns on, but only if something is locked and no timer
        // is already running.
        if (isAnyAppLocked() && mTimer == null) {
            listenForApplicationsRun();
        }
    }

    @Override
    public void onScreenOff() {
        // Polling stops while the screen is off; lastFrontAppPkg is kept, so the same app still in
        // front at screen-on is not checked again.
        if (mTimer!= null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
