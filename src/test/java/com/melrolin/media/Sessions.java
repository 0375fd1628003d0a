/*
 * Builds in-process fakes of the media session binder interfaces out of dynamic proxies. install
 * registers a session manager whose createSession makes a Session, which pairs an ISession proxy
 * used by the app's session with an ISessionController proxy used by its controllers. Setters
 * called on the session fill a value map that the controller's getters read back, and three of
 * them are also forwarded to every registered controller callback. Controller commands are renamed
 * to ISessionCallback methods and invoked with this process's pid and uid inserted, all
 * synchronously on the caller's thread.
 */
package com.melrolin.media;

import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the system's media session service does for the app and Robolectric doesn't (its binder
 * answers every call with nothing): a controller's transport controls and media buttons reach the
 * session's callback, and what the session publishes (state, metadata, extras) reaches the
 * controllers' callbacks. Install before the session is made; tests also run with {@link Controller}
 * so that MediaController asks the session instead of Robolectric's detached stand-in.
 */
final class Sessions {
    private Sessions() {
    }

    /** MediaController as the platform has it: nothing shadowed. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    /**
     * Any ISessionManager call other than createSession returns null or a zero default;
     * createSession's first two arguments are taken as the package name and the callback.
     */
    static void install() {
        ISessionManager service = proxy(ISessionManager.class, (p, m, a) -> m.getName().equals("createSession")
                ? new Session((String) a[0], (ISessionCallback) a[1]).session : null);
        // Registered under media_session, so session managers created after this use the proxy.
        ShadowServiceManager.addBinderService("media_session", ISessionManager.class, service);
        // The app's session manager may already hold Robolectric's binder.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class),
                "mService", service);
    }

    /**
     * Makes the proxy act as a binder: asBinder always returns the same Binder, and
     * attachInterface lets that Binder's local lookup hand back the proxy itself. A dynamic proxy
     * that returns null for a primitive return type throws, so such results become zero values
     * here.
     */
    private static <T extends IInterface> T proxy(Class<T> type, InvocationHandler handler) {
        Binder binder = new Binder();
        @SuppressWarnings("unchecked")
        T proxy = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return binder;
            Object result = handler.invoke(p, m, a);
            // Non-null results and object return types pass through unchanged; void gets null,
            // boolean gets false, long 0L, float 0f, and other primitive types the Integer 0.
            if (result != null || !m.getReturnType().isPrimitive()) return result;
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == void.class ? null
                    : m.getReturnType() == long.class ? (Object) 0L : m.getReturnType() == float.class ? (Object) 0f : (Object) 0;
        });
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }

    /**
     * One fake per createSession call; its stored values and its callback list belong to that
     * session only.
     */
    private static final class Session {
        private final String pkg;
        private final ISessionCallback callback;
        /**
         * Keyed by getter name: setPlaybackState stores under getPlaybackState, so the
         * controller's getter returns the last value set.
         */
        private final Map<String, Object> values = new HashMap<>();
        private final List<ISessionControllerCallback> controllers = new ArrayList<>();
        final ISessionController controller;
        final ISession session;

        Session(String pkg, ISessionCallback callback) {
            this.pkg = pkg;
            this.callback = callback;
            // Both proxies are made per session, and getController on the session proxy returns
            // this controller.
            controller = proxy(ISessionController.class, this::fromController);
            session = proxy(ISession.class, this::fromSession);
        }

        /** The session sets something: stored for the controllers' getters, passed to their callbacks. */
        private Object fromSession(Object p, Method m, Object[] a) throws Exception {
            String name = m.getName();
            if (name.equals("getController")) return controller;
            // Calls that are not setters, or that carry no arguments, store nothing and return
            // null.
            if (!name.startsWith("set") || a == null) return null;
            values.put("get" + name.substring(3), a[0]);
            String event = name.equals("setMetadata") ? "onMetadataChanged"
                    : name.equals("setPlaybackState") ? "onPlaybackStateChanged"
                    : name.equals("setExtras") ? "onExtrasChanged" : null;
            if (event != null) {
                // Loops over a copy, so a callback that registers or unregisters during delivery
                // does not disturb the iteration.
                for (ISessionControllerCallback c : new ArrayList<>(controllers)) {
                    // The callback method is looked up by the setter's parameter type, so the
                    // value reaches the overload taking that type.
                    ISessionControllerCallback.class.getMethod(event, m.getParameterTypes()[0]).invoke(c, a[0]);
                }
            }
            return null;
        }

        /** A controller asks or commands: commands go to the session's callback as the system sends them. */
        private Object fromController(Object p, Method m, Object[] a) throws Exception {
            String name = m.getName();
            switch (name) {
                case "getPackageName":
                    return pkg;
                case "registerCallback":
                    // The callback is the second argument of registerCallback; the first is not
                    // used here.
                    controllers.add((ISessionControllerCallback) a[1]);
                    return null;
                case "unregisterCallback":
                    // Removes each registered callback whose binder is the very same object as the
                    // given callback's binder.
                    controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) a[0]).asBinder());
                    return null;
                case "sendMediaButton":
                    // The key event, the second argument, is wrapped in a media button intent, and
                    // true tells the controller the button was taken.
                    callback.onMediaButtonFromController(pkg, Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.view.KeyEvent) a[1]));
                    return true;
            }
            if (name.startsWith("get")) {
                Object v = values.get(name);
                // A stored Integer is widened when the getter returns long, so a 3 comes back as
                // 3L instead of failing to convert to the proxy's long return.
                return v instanceof Integer && m.getReturnType() == long.class ? (Object) (long) (Integer) v : v;
            }
            // Three commands have irregular names; any other becomes on plus its name with the
            // first letter capitalised, so play becomes onPlay and fastForward onFastForward.
            String target = name.equals("sendCustomAction") ? "onCustomAction" : name.equals("sendCommand") ? "onCommand"
                    : name.equals("skipToQueueItem") ? "onSkipToTrack"
                    : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method c : ISessionCallback.class.getMethods()) {
                // The callback variant takes two more parameters: the controller's first argument
                // stays first, pid and uid go second and third, and the rest follow, so (a0, a1,
                // a2) becomes (a0, pid, uid, a1, a2).
                if (c.getName().equals(target) && c.getParameterCount() == a.length + 2) {
                    Object[] args = new Object[a.length + 2];
                    args[0] = a[0];
                    args[1] = Process.myPid();
                    args[2] = Process.myUid();
                    System.arraycopy(a, 1, args, 3, a.length - 1);
                    c.invoke(callback, args);
                }
            }
            return null;
        }
    }
}
