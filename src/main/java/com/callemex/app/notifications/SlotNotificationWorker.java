/*
 * Builds and posts the reminder for one planned slot from the work input's "slot_minutes", "date"
 * and "snooze_count" values. Nothing is shown when the slot is missing or the date is not today.
 * Each of the four actions is a broadcast to NotificationActionReceiver. The broadcast carries the
 * slot, the date and the current snooze count, so the receiver knows which reminder to answer and
 * how often it was snoozed.
 */
package com.callemex.app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import com.callemex.app.R;

import java.time.LocalDate;

import unnamed.ModelsKt;
import unnamed.NotificationHelper;
import unnamed.WorkData;

/**
 * Shows the reminder for one slot of today's plan, with an action button for each answer. The slot's
 * minute is also the notification id, so a snoozed reminder replaces the one before it.
 */
public final class SlotNotificationWorker implements Runnable {
    private final Context context;
    private final WorkData input;

    public SlotNotificationWorker(Context context, WorkData input) {
        this.context = context;
        this.input = input;
    }

    @Override
    public void run() {
        // A missing slot reads as -1, which the check below treats as nothing to show.
        int slot = input.getInt("slot_minutes", -1);
        String date = input.getString("date");
        // A reminder that comes due after its day is over shows nothing.
        if (slot < 0 || !LocalDate.now().toString().equals(date)) {
            return;
        }
        int snoozeCount = input.getInt("snooze_count", 0);
        Notification notification = new Notification.Builder(context, "smoke_slot_channel")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.reminder_title, ModelsKt.clock(slot)))
                .setContentText(context.getString(R.string.reminder_text))
                .addAction(action("com.callemex.app.ACTION_RESISTED", R.string.resisted, slot, date, snoozeCount))
                .addAction(action("com.callemex.app.ACTION_SMOKED", R.string.smoked, slot, date, snoozeCount))
                .addAction(action("com.callemex.app.ACTION_SNOOZE", R.string.snooze, slot, date, snoozeCount))
                .addAction(action("com.callemex.app.ACTION_LOG_EXTRA", R.string.log_extra, slot, date, snoozeCount))
                .build();
        new NotificationHelper(context).notificationManager.notify(slot, notification);
    }

    private Notification.Action action(String action, int label, int slot, String date, int snoozeCount) {
        Intent intent = new Intent(action)
                .setClass(context, NotificationActionReceiver.class)
                .putExtra("extra_slot_minutes", slot)
                .putExtra("extra_notification_id", slot)
                .putExtra("extra_date", date)
                .putExtra("extra_snooze_count", snoozeCount);
        // All four actions share the slot as request code, but their intents differ by action
        // string, so they stay four separate pending intents. FLAG_UPDATE_CURRENT puts new extras,
        // such as a higher snooze count, into an existing one for the same slot.
        PendingIntent pending = PendingIntent.getBroadcast(context, slot, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The action has no icon; only the label and the pending intent are set.
        return new Notification.Action.Builder((Icon) null, context.getString(label), pending).build();
    }
}
