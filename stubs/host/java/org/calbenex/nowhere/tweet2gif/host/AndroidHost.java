package org.calbenex.nowhere.tweet2gif.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.DownloadService;
import org.calbenex.nowhere.tweet2gif.MediaStorageManager;
import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryRepository;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.DirectorySelectorActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the parts of the Android system that Robolectric does not play: it launches the
 * app's activities from their intents, starts DownloadService for each service intent the app
 * sends (destroying one that stopped itself before the next is built) and runs it while idling
 * the main looper (with the clock moving as real time passes), and sets the app's native library
 * folder to the ffmpeg stand-in, as the installer would.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every activity intent the app or the service started, in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    /** The activities launched from those intents that belong to the app. */
    public final List<Activity> shown = new ArrayList<>();
    private ServiceController<DownloadService> service;

    public AndroidHost() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/ffmpeg").getAbsolutePath();
        SiteStandIn.ensureStarted();
    }

    /** Launches MainActivity from the launcher's intent, or from the given one (e.g. a share). */
    public MainActivity launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pump();
        return main;
    }

    /** Hands on what the app asked of the system since the last call; true while a download runs. */
    public boolean pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startedActivities.add(intent);
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                shown.add(Robolectric.buildActivity(classOf(intent), intent).setup().get());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service != null && !shadowOf(service.get()).isStoppedBySelf();
    }

    /** Runs the system until no download is running, at most timeoutMillis of real time. */
    public void runUntilIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (pump() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        pump();
    }

    /** Lets the background work that follows a download (history rows) reach the screen. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the storage location screen, as Settings' storage entry does. */
    public DirectorySelectorActivity launchSelector() {
        return Robolectric.buildActivity(DirectorySelectorActivity.class).setup().get();
    }

    /** The user picks the folder in the system's document-tree picker, opened from the selector. */
    public void pickFolder(Activity selector, File folder) {
        selector.findViewById(R.id.but_pick_folder).performClick();
        Intent picker = shadowOf(selector).getNextStartedActivityForResult().intent;
        Uri tree = FolderDocumentsProvider.register(folder);
        shadowOf(selector).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** The notification with the given id, or null. */
    public Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The text of the notification with the given id, or null. */
    public String notificationText(int id) {
        Notification n = notification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The text that the activity's TextView (or EditText) with that id shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process starts without the app's singletons: forget them before the next app starts. */
    public static void endProcess() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {MediaStorageManager.class, HistoryRepository.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
