/*
 * Makes a MediaSession's controllers deliver their commands to that session's own callback, with
 * no system media session service in between. route builds a dynamic ISessionController proxy:
 * sendMediaButton becomes onMediaButtonFromController, a command named x becomes the
 * ISessionCallback method onX with the caller's package, pid and uid in front of the remaining
 * arguments, and anything unmatched returns a default value. The proxy replaces the binder in the
 * session token and in the controller the session already made, so route must run after the
 * session exists and before commands are sent.
 */
package com.vellabex.app;

import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media session service, which Robolectric leaves out: the commands of
 * controllers made from the session's token (transport controls, media buttons) reach the
 * session's callback, as the system routes them.
 */
final class SessionService {
  private SessionService() {
  }

  static void route(MediaSessionCompat compat) {
    MediaSession session = (MediaSession) compat.getMediaSession();
    // The session's own callback binder; every routed command is invoked on it.
    ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");
    Object controller = Proxy.newProxyInstance(SessionService.class.getClassLoader(), new Class<?>[] {ISessionController.class},
        (proxy, method, args) -> {
          String name = method.getName();
          // The first argument is the calling package when it is a String; otherwise "test" is
          // used.
          String pkg = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : "test";
          if (name.equals("sendMediaButton")) {
            callback.onMediaButtonFromController(pkg, Process.myPid(), Process.myUid(),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.view.KeyEvent) args[1]));
            return true;
          }
          // For example seekTo becomes onSeekTo.
          String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
          for (Method command : ISessionCallback.class.getMethods()) {
            // The callback takes pkg, pid and uid where the controller passed only the package, so
            // it has two more parameters; seekTo(pkg, 4200) matches a four-parameter onSeekTo.
            if (command.getName().equals(target) && args != null && command.getParameterCount() == args.length + 2) {
              Object[] forwarded = new Object[args.length + 2];
              forwarded[0] = pkg;
              forwarded[1] = Process.myPid();
              forwarded[2] = Process.myUid();
              // Copies every argument after the package into slots 3 onward.
              System.arraycopy(args, 1, forwarded, 3, args.length - 1);
              return command.invoke(callback, forwarded);
            }
          }
          Class<?> type = method.getReturnType();
          // Calls with no matching command return false, 0, 0L or null for their return type.
          return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
        });
    // Controllers made from the token afterwards talk to the proxy.
    ReflectionHelpers.setField(session.getSessionToken(), "mBinder", controller);
    // The session made its own controller before this; it takes the same route.
    Object impl = ReflectionHelpers.getField(compat.getController(), "mImpl");
    ReflectionHelpers.setField(ReflectionHelpers.getField(impl, "mControllerFwk"), "mSessionBinder", controller);
  }
}
