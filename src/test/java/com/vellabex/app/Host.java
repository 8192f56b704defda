/*
 * Gives the tests an Android host. The constructor resets the static state that the app keeps
 * between runs: companion and AppStore values through their setters, private statics through
 * reflection. It also removes the Dart handlers on four channels, so no listener left from an
 * earlier test answers. Started services are kept as one ServiceController per class, created on
 * first delivery and reused for later ones, each start getting a higher start id.
 */
package com.vellabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import bridge.AppStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The Android side of the host: clears what one test leaves in the process, and hands the
 * services that the app started to one instance per service, as Android does.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * There is one controller per service class, so repeated starts reach the same instance, as they
   * do on a device.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * This counts up from 1, one step per delivered start, so each start command gets its own id.
   */
  private int startId;

  /**
   * Each set names a private static field exactly; a misspelt name fails at once with an
   * AssertionError.
   */
  Host() {
    MainActivity.Companion.setPendingUrl(null);
    MainActivity.Companion.setPendingVideo(null);
    AppStore.INSTANCE.setPendingShareUrl(null);
    AppStore.INSTANCE.setPendingOpenStudio(false);
    set(MediaScannerChannel.class, "mainActivity", null);
    set(DownloadForegroundService.class, "active", false);
    set(DownloadForegroundService.class, "foregroundAllowed", true);
    set(DownloadForegroundService.class, "completedCount", 0);
    set(DownloadForegroundService.class, "notifiedCount", 0);
    set(DownloadForegroundService.class, "lastCompletedTime", 0L);
    set(PlaybackNotificationService.class, "active", false);
    set(PlaybackNotificationService.class, "backgroundAllowed", true);
    for (String channel : new String[] {Dart.INTENT, Dart.PLAYBACK, Dart.MEDIA, "com.vellabex.app/pip"}) {
      // A null handler removes the one a previous test set on this channel.
      Dart.messenger().setDartHandler(channel, null);
    }
  }

  /**
   * Only static fields can be set, since no target object is passed. Reflection failures become an
   * AssertionError, so callers need not declare checked exceptions.
   */
  static void set(Class<?> owner, String name, Object value) {
    try {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The intents of the services started since the last call, in order. */
  List<Intent> startedServices() {
    List<Intent> intents = new ArrayList<>();
    // getNextStartedService takes each intent off the queue, so an intent is returned only once;
    // the loop ends when the queue gives null.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) intents.add(i);
    return intents;
  }

  /** Delivers every started service intent to its service; returns the intents. */
  List<Intent> runServices() {
    List<Intent> intents = startedServices();
    // The component's class name from each explicit intent picks the service to run.
    for (Intent intent : intents) service(intent.getComponent().getClassName(), intent);
    return intents;
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    // This works only after runServices has delivered a start for the type; otherwise the map has
    // no controller for it.
    return (T) services.get(type).get();
  }

  private void service(String className, Intent intent) {
    try {
      Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
      ServiceController<? extends Service> controller = services.get(type);
      if (controller == null) {
        // create() runs onCreate only the first time a class is seen.
        controller = Robolectric.buildService(type, intent).create();
        services.put(type, controller);
      }
      // withIntent sets the intent that this start command delivers, together with the next start
      // id.
      controller.withIntent(intent).startCommand(0, ++startId);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** A red square PNG of the given size in the cache dir, as a downloaded picture. */
  String redPicture(String name, int size) throws IOException {
    File file = new File(app.getCacheDir(), name);
    Bitmap red = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect and the pixels stay pure red.
      red.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }

  Notification notification(int id) {
    // The shadow gives null when no notification with this id is posted, which the tests use to
    // assert absence.
    return shadowOf(notifications()).getNotification(id);
  }

  NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
