/*
 * Handles the buttons on slot reminder notifications. Each intent carries a slot minute value, a
 * notification id and a date; the notification is dismissed first, and the action runs only when
 * the date is today. Resisted, smoked and log-extra actions run as suspend actions in a background
 * coroutine under goAsync, while snooze schedules the slot worker again after 15 minutes with an
 * increased snooze count.
 */
package com.callemex.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callemex.app.CalleMexApplication;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import unnamed.BackgroundContext;
import unnamed.Coroutines;
import unnamed.DataChecks;
import unnamed.Dispatcher;
import unnamed.DispatcherHolder;
import unnamed.LogExtraAction;
import unnamed.NotificationHelper;
import unnamed.ReceiverTask;
import unnamed.RequestBuilder;
import unnamed.ResistedAction;
import unnamed.ScheduledWork;
import unnamed.Scopes;
import unnamed.SmokedAction;
import unnamed.SuspendAction;
import unnamed.WorkData;
import unnamed.WorkEntry;
import unnamed.WorkScheduler;

public final class NotificationActionReceiver extends BroadcastReceiver {
    /**
     * The pending result travels into the task so the broadcast can be finished after the action
     * completes.
     */
    public static void launchAction(CalleMexApplication app, BroadcastReceiver.PendingResult pending, SuspendAction action) {
        Dispatcher dispatcher = DispatcherHolder.defaultDispatcher;
        Coroutines.launch(Scopes.scopeOf(BackgroundContext.INSTANCE), null, null, new ReceiverTask(action, app, pending, null, (byte) 14), 3);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing slot reads as -1 and ends handling; a missing notification id becomes -1 as
        // well.
        int slot = intent.getIntExtra("extra_slot_minutes", -1);
        int notificationId = intent.getIntExtra("extra_notification_id", -1);
        if (slot >= 0) {
            // Cancelling before the date check means an outdated notification is still dismissed
            // even though its action is ignored.
            new NotificationHelper(context).notificationManager.cancel(null, notificationId);
            String date = intent.getStringExtra("extra_date");
            if (date != null) {
                // LocalDate.toString gives the ISO year-month-day form, so the date extra must be
                // written in that same form to match.
                String today = LocalDate.now().toString();
                // Actions from notifications of an earlier day are ignored.
                if (date.equals(today)) {
                    Context applicationContext = context.getApplicationContext();
                    CalleMexApplication application = (CalleMexApplication) applicationContext;
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "com.callemex.app.ACTION_RESISTED":
                                BroadcastReceiver.PendingResult pendingResult = goAsync();
                                launchAction(application, pendingResult, new ResistedAction(date, slot, null));
                                return;
                            case "com.callemex.app.ACTION_SMOKED":
                                BroadcastReceiver.PendingResult pendingResult2 = goAsync();
                                launchAction(application, pendingResult2, new SmokedAction(date, slot, context, null));
                                return;
                            case "com.callemex.app.ACTION_SNOOZE":
                                // Snooze does not use goAsync; it only hands a work request to the
                                // scheduler.
                                int snoozeCount = intent.getIntExtra("extra_snooze_count", 0);
                                LinkedHashMap linkedHashMap = new LinkedHashMap();
                                linkedHashMap.put("slot_minutes", Integer.valueOf(slot));
                                String today2 = LocalDate.now().toString();
                                linkedHashMap.put("date", today2);
                                // The stored count is one higher: a first snooze, with no count
                                // extra, sends 1, and a notification already snoozed twice sends
                                // 3.
                                linkedHashMap.put("snooze_count", Integer.valueOf(snoozeCount + 1));
                                WorkData inputData = new WorkData(linkedHashMap);
                                // The input map is validated before it is attached to the request.
                                DataChecks.validate(inputData);
                                RequestBuilder workBuilder = new RequestBuilder(SlotNotificationWorker.class);
                                // The worker runs 15 minutes from now, with the slot, today's date
                                // and the new count as its input.
                                workBuilder.setInitialDelay(15L, TimeUnit.MINUTES);
                                ((WorkEntry) workBuilder.workSpec).input = inputData;
                                ScheduledWork workRequest = workBuilder.build();
                                WorkScheduler.getInstance(context).enqueue(workRequest);
                                return;
                            case "com.callemex.app.ACTION_LOG_EXTRA":
                                BroadcastReceiver.PendingResult pendingResult3 = goAsync();
                                launchAction(application, pendingResult3, new LogExtraAction(date, context, null, (byte) 1));
                                return;
                            // Unknown actions are ignored, after the notification has already been
                            // cancelled.
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }
}
