/*
 * Application class that applies the saved language before any resources are read, creates the
 * reminder notification channel at startup and hands out a lazily built repository.
 * attachBaseContext sets the default locale from stored settings and wraps the base context, so
 * later string lookups, including the channel texts, come out in that language.
 */
package com.callemex.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Locale;

import unnamed.AppLazyFactory;
import unnamed.Helpers;
import unnamed.LazyValue;
import unnamed.SmokingRepository;

public final class CalleMexApplication extends Application {
    public final LazyValue lazyComponent = new LazyValue(new AppLazyFactory(this, (byte) 0));
    public final LazyValue component$delegate = new LazyValue(new AppLazyFactory(this, (byte) 1));

    public final void createReminderChannel() {
        Context localizedContext = Helpers.localizedContext(this);
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH; reminders posted later must use
        // this same channel id to show up under it.
        NotificationChannel channel = new NotificationChannel("smoke_slot_channel", localizedContext.getString(R.string.notification_channel_name), 4);
        channel.setDescription(localizedContext.getString(R.string.notification_channel_description));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public final void attachBaseContext(Context base) {
        Locale.setDefault(Locale.forLanguageTag(Helpers.loadSettings(base).languageTag));
        super.attachBaseContext(Helpers.localizedContext(base));
    }

    public final SmokingRepository getComponent() {
        return (SmokingRepository) this.component$delegate.getValue();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        createReminderChannel();
    }
}
