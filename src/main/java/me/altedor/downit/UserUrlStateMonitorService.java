/*
 * Static hub that watches clipboard changes through a NotificationService. For each URL it raises
 * a flag, posts a notification, shows a toast and runs a replaceable action. markAsRead reads the
 * flag and clears it under the class lock that the listener also uses. init must run with a
 * service before anything is reported. The other helpers open a popup, the download activity, or a
 * floating overlay bubble.
 */
package me.altedor.downit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import me.altedor.tools.Async;

public class UserUrlStateMonitorService {


    /**
     * Defaults to a no-op, so the listener can run it before initOnChanged is called.
     */
    public static Runnable onChangedAction = () -> {};
    public static String mInitialUrl = "";
    /**
     * Set for each clipboard URL and cleared only by markAsRead.
     */
    private static Boolean isChanged = false;
    private static boolean changed = false;
    private static ClipboardUrlDataListener urlListener;
    private static NotificationService listenedService;


    /**
     * Several URLs before one call still give a single true, and the next call gives false.
     */
    public static boolean markAsRead() {
        synchronized (UserUrlStateMonitorService.class) {
            boolean changed = isChanged;
            isChanged = false;
            return changed;
        }
    }




    public static void initOnChanged(Runnable onChange) {
        // Locks the current action object, then replaces the field, so the listener never runs an
        // action while it is being swapped for that same object.
        synchronized (onChangedAction) {
            onChangedAction = onChange;
        }
    }


    private static boolean initCalled = false;

    public static void init(NotificationService service) {
        initCalled = true;

        // A new notifier is made on every call, but only the one captured by a newly registered
        // listener is used.
        UserNotifier notifier = new UserNotifier(service);

        // One listener per service, posting through that service's notifier; a later init for the
        // same service registers no second one.
        if (listenedService != service) {
            listenedService = service;
            urlListener = new ClipboardUrlDataListener(url -> {
                // Every clipboard text is recorded, even when it is not a URL.
                UserUrlStateMonitorService.mInitialUrl = url;
                if (ClipboardUrlDataListener.isUrl(url)) {
                    synchronized (UserUrlStateMonitorService.class) {
                        changed = true;
                        isChanged = true;
                        notifier.sendNotification();
                        showToast(service);

                        if (onChangedAction != null)
                            synchronized (onChangedAction) {
                                onChangedAction.run();
                            }
                    }
                }
            });

            // Earlier notifications are cleared once, when the listener is first registered for
            // this service.
            notifier.cancelAllPrevNotifications();
            service.addOnClipboardDataChanged(urlListener);
        }
    }


    private static void showToast(Context context) {
        // A toast built from a custom layout, shown for the long duration.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(
                LayoutInflater
                        .from(context)
                        .inflate(R.layout.toast_view, null, false)
        );


        toast.show();
    }


    public static void showPopup(Context context) {

        View root = LayoutInflater.from(context).inflate(R.layout.toast_view, null, false);
        // Fixed 280 × 160 size, not focusable. The context must be an Activity, or the cast below
        // throws.
        PopupWindow popup = new PopupWindow(root, 280, 160, false);
        // It shows over the activity's window: the popup's own view has none yet.
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popup.setTouchable(true);
        popup.setClippingEnabled(true);
        popup.setOutsideTouchable(true);

    }


    private static void showDialog(NotificationService service) {
        Intent i = new Intent(service, DownloadToolActivity.class);
        // NEW_TASK is needed because the activity is started from a service, not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(i);
    }

    private static void showFloatingBubble(NotificationService service) {
        // The overlay window type draws over other apps. NOT_FOCUSABLE leaves key input to the
        // windows behind it.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Placed 100 px in from the bottom-right corner.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = 100;
        params.y = 100;

        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        View root = LayoutInflater.from(service).inflate(R.layout.bubble_dialog, null);
        wm.addView(root, params);

        // A tap sends a text share intent with a fixed extra to Main through a PendingIntent, then
        // removes the bubble. A failed send is ignored, and the bubble is still removed.
        root.setOnClickListener(v -> {
            Intent i = new Intent(service, Main.class);
            i.putExtra(Intent.EXTRA_TEXT, "https://clipboard");
            i.setType("text/plain");
            i.setAction(Intent.ACTION_SEND);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent p = PendingIntent.getActivity(service, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                p.send();
            } catch (Exception ignored) {
            }
            wm.removeView(root);
        });

        Async
                .run(() -> {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ignored) {

                    }
                });
    }


    /**
     * Only resets initCalled, which init sets again.
     */
    public static void enableNotifications(){
        initCalled = false;
    }


}
