package com.lanvolio.unixbased;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system for the app in Robolectric: starts the activities the app asks for, as the
 * manifest resolves them, and destroys those that finish. One Host is one process: it starts with
 * the app's static state empty (the last process's database handle closed), and it is over once
 * the app calls System.exit.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    public Host() {
        // After an exit the system creates the application anew for the next process.
        if (exited()) app.onCreate();
        AppRunner.exitStatus = -1;
        Object db = ReflectionHelpers.getStaticField(Database.class, "singleton");
        if (db != null) ReflectionHelpers.<SQLiteOpenHelper>getField(db, "database").close();
        ReflectionHelpers.setStaticField(Database.class, "singleton", null);
        // The last process's DVR sessions end with it.
        GlobalVariables last = ReflectionHelpers.getStaticField(GlobalVariables.class, "singleton");
        if (last != null && GlobalVariables.deviceList() != null) {
            for (DeviceInfo device : GlobalVariables.deviceList()) {
                Dra2JniLib.draPlayDelete(device.playSession);
                Dra2JniLib.draSearchDelete(device.searchSession);
                Dra2JniLib.draLiveDelete(device.liveSession);
            }
        }
        ReflectionHelpers.setStaticField(GlobalVariables.class, "singleton", null);
        ReflectionHelpers.setStaticField(DraUtil.class, "singleton", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Localization.class, "localizeData").clear();
        // FileProvider keeps its roots per process; each test has its own external storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Starts the app as the launcher does, then runs it until nothing more is started. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
    }

    /** Opens the activity the intent resolves to, then runs as {@link #settle} does. */
    public Activity start(Intent intent, Class<? extends Activity> stopAt) {
        open(intent);
        return settle(stopAt);
    }

    /**
     * Runs the main looper, destroys finished activities and opens what the app started, up to
     * an activity of class {@code stopAt} (whose start is left pending) or until nothing is pending.
     * Returns the activity on top, or null once the process has exited.
     */
    public Activity settle(Class<? extends Activity> stopAt) {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = running.size() - 1; i >= 0 && !exited(); i--) {
                if (running.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> finished = running.remove(i);
                    if (!stopped.remove(finished)) finished.pause().stop();
                    finished.destroy();
                }
            }
            if (exited()) return null;
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next == null || stopAt != null && stopAt.getName().equals(resolve(next).name))
                return top();
            open(shadowOf(app).getNextStartedActivity());
        }
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : running) list.add(controller.get());
        return list;
    }

    /** The screen started over the top one has closed again: the top one pauses and resumes. */
    public void returnToTop() {
        running.get(running.size() - 1).pause().resume();
    }

    /** The system's configuration changes to {@code config}: the top activity is recreated unless it handles the change. */
    public Activity changeConfiguration(Configuration config) {
        running.get(running.size() - 1).configurationChange(config).visible();
        return settle(null);
    }

    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    public static boolean exited() {
        return AppRunner.exitStatus >= 0;
    }

    private ActivityInfo resolve(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(resolve(intent).name);
            ActivityController<? extends Activity> covered = running.isEmpty() ? null : running.get(running.size() - 1);
            if (covered != null && !stopped.contains(covered)) covered.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            running.add(controller);
            controller.create();
            // Ending the process in onCreate ends everything; finishing there goes straight to onDestroy.
            if (exited()) return;
            if (controller.get().isFinishing()) stopped.add(controller);
            else controller.start().postCreate(null).resume().visible();
            if (covered != null && stopped.add(covered)) covered.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
