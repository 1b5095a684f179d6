/*
 * Reacts only to the boot-completed broadcast by starting a background coroutine with a boot task,
 * using goAsync so the receiver stays alive after onReceive returns.
 */
package com.callemex.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callemex.app.CalleMexApplication;

import unnamed.BackgroundContext;
import unnamed.Coroutines;
import unnamed.Dispatcher;
import unnamed.DispatcherHolder;
import unnamed.Helpers;
import unnamed.ReceiverTask;
import unnamed.Scopes;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Helpers.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            Context applicationContext = context.getApplicationContext();
            CalleMexApplication application = (CalleMexApplication) applicationContext;
            Context appContext = context.getApplicationContext();
            // The pending result is passed into the task, which is where finish() has to be called
            // once the work is done.
            PendingResult pendingResult = goAsync();
            Dispatcher dispatcher = DispatcherHolder.defaultDispatcher;
            Coroutines.launch(Scopes.scopeOf(BackgroundContext.INSTANCE), null, null, new ReceiverTask(appContext, application, pendingResult, null, (byte) 3), 3);
        }
    }
}
