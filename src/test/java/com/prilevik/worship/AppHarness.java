/*
 * Helpers that start the app the way the host does and find views the way a user sees them.
 * bindService gives every catalogue track a 200 s duration, creates PlaybackService and registers
 * its binder, so the app's later binds reach that instance. launch builds on bindService, so the
 * binder is in place before MainActivity is set up. named, click and find all walk the visible
 * view tree depth first through collect. idle advances the main looper so that posted work settles
 * after each step.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as the host does (PlaybackService bound, launcher intent) and finds views as a user would. */
final class AppHarness {
    private AppHarness() {}

    /** Binds PlaybackService as the host would; every catalogue song lasts 200 s. */
    static PlaybackService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // A Catalog is opened here only to read each track's audio URL, and it is closed once the
        // durations are registered.
        Catalog catalog = new Catalog(app, new LocalSongs(app));
        // Each duration is keyed by the track's audio URL, so the shadow metadata retriever
        // answers 200000 ms for any catalogue track looked up by that exact URL.
        for (Track track : catalog.tracks()) duration(track.audioUrl, 200_000);
        catalog.close();
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        // Without this mapping, a bind to PlaybackService would not reach this service instance,
        // and the ComponentName has to be the same one the bind uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent(app, PlaybackService.class)));
        return service;
    }

    /** Another installed app (a car), trusted when it holds MEDIA_CONTENT_CONTROL: its context for a controller. */
    static Context outsideApp(String packageName, int uid, boolean trusted) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // Only a trusted package records MEDIA_CONTENT_CONTROL. The two arrays are parallel, so
        // index 0 of the flags marks index 0 of the permissions as granted.
        if (trusted) {
            info.requestedPermissions = new String[] {Manifest.permission.MEDIA_CONTENT_CONTROL};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        // The wrapper reports the given package name and ApplicationInfo and passes everything
        // else to the application, so a controller built on it identifies as that package.
        return new ContextWrapper(app) {
            @Override public String getPackageName() { return packageName; }
            @Override public ApplicationInfo getApplicationInfo() { return info.applicationInfo; }
        };
    }

    /**
     * Metadata is keyed by the URI's DataSource, so the string must match exactly what is later
     * handed to the retriever.
     */
    static void duration(String uri, long ms) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    /** The launcher's start: service bound, MainActivity created, started and resumed. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // Binding first means the binder is registered before setup() runs create, start and
        // resume.
        bindService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package's own launcher entry, so launch() takes the
        // same path as tapping the app icon.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /**
     * 100 ms of looper time runs posts and short delays. Tasks delayed longer than that stay
     * pending.
     */
    static void idle() { idle(100); }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that is due by then.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Views that are not TextViews give "", so predicates can compare without null checks.
     */
    static String text(View view) { return view instanceof TextView ? ((TextView) view).getText().toString() : ""; }

    static String description(View view) { return view.getContentDescription() == null ? "" : view.getContentDescription().toString(); }

    /** The visible view whose text or content description is exactly this. */
    static View named(Activity activity, String name) {
        // Matches only exact text or an exact description. When several views match, find keeps
        // the last one in tree order.
        View view = find(activity, v -> name.equals(text(v)) || name.equals(description(v)));
        // The name is the failure message, so a missing label names itself.
        assertNotNull(name, view);
        return view;
    }

    /** Clicks the named view, or the clickable row or tab that holds it. */
    static void click(Activity activity, String name) {
        View view = named(activity, name);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static View find(Activity activity, Predicate<View> test) { return find(activity.getWindow().getDecorView(), test); }

    /** The last visible match, so the newest screen's view wins. */
    static View find(View root, Predicate<View> test) {
        List<View> found = all(root, test);
        // Collection is depth first with parents before children, so views added after the
        // content, such as an overlay or a newer screen, come last.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        collect(root, test, found);
        return found;
    }

    private static void collect(View view, Predicate<View> test, List<View> found) {
        // A view that is invisible or gone hides its whole subtree, so nothing under it is
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), test, found);
    }
}
