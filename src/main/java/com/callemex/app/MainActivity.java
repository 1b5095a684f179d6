/*
 * Main screen: its constructor registers an activity-result launcher in the shared result
 * registry, with a unique key, an unused request code and an observer tied to this activity's
 * lifecycle. onCreate then applies the saved language, draws edge to edge using a system-bar
 * implementation chosen by API level, keeps bar styling updated through a hidden child view, makes
 * sure the notification channel exists and shows the Compose UI backed by the app's repository.
 */
package com.callemex.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ActivityContract;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.ComposableBlock;
import unnamed.ComposeHostView;
import unnamed.ContentLayout;
import unnamed.DarkModeDetector;
import unnamed.EdgeToEdgeDefaults;
import unnamed.GeneratedSequence;
import unnamed.Helpers;
import unnamed.LifecycleContainer;
import unnamed.LifecycleOwnerLookup;
import unnamed.LifecycleStage;
import unnamed.LifecycleTracker;
import unnamed.Logger;
import unnamed.MainContent;
import unnamed.NextFunction;
import unnamed.ResultLauncher;
import unnamed.ResultObserver;
import unnamed.ResultRegistry;
import unnamed.SavedStateOwnerLookup;
import unnamed.SeedFunction;
import unnamed.SequenceIterable;
import unnamed.SmokingRepository;
import unnamed.SystemBarsImpl;
import unnamed.SystemBarsImplApi28;
import unnamed.SystemBarsImplApi29;
import unnamed.SystemBarsImplApi30;
import unnamed.SystemBarsImplApi35;
import unnamed.SystemBarsListenerView;
import unnamed.SystemBarsUpdater;
import unnamed.ViewModelStoreOwnerLookup;

public final class MainActivity extends BaseActivity {
    public final ResultLauncher launcher;

    /**
     * Registration is done here because the registry refuses it once the lifecycle has reached
     * STARTED, and a freshly constructed activity is still before that stage.
     */
    public MainActivity() {
        ResultRegistry registry = this.resultRegistry;
        ActivityContract contract = new ActivityContract((byte) 16);
        Logger callback = new Logger((byte) 21);
        // Each getAndIncrement call yields a new counter value, so two registrations never share a
        // key.
        String key = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        LifecycleTracker lifecycle = this.lifecycleRegistry;
        if (lifecycle.currentState.compareTo(LifecycleStage.STARTED) >= 0) {
            throw new IllegalStateException(("LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.currentState + ". LifecycleOwners must call register before they are STARTED.").toString());
        }
        Map requestCodeToKey = registry.requestCodeToKey;
        LinkedHashMap keyToRequestCode = registry.keyToRequestCode;
        // Assign a generated request code that is not yet in use.
        if (keyToRequestCode.get(key) == null) {
            SeedFunction seed = new SeedFunction((byte) 0);
            GeneratedSequence sequence = new GeneratedSequence(seed, new NextFunction(seed, (byte) 12), (byte) 2);
            Iterator iterator = new SequenceIterable(sequence).iterator();
            Number next;
            // Draws candidates from the generated sequence, skipping any code already mapped to a
            // key; if the sequence runs out with none free, it fails rather than reuse a code.
            do {
                if (!iterator.hasNext()) {
                    Logger.fail("Sequence contains no element matching the predicate.");
                    throw null;
                }
                next = (Number) iterator.next();
            } while (requestCodeToKey.containsKey(next.intValue()));
            int requestCode = next.intValue();
            // Both maps are written together so the code can be looked up by key and the key by
            // code.
            requestCodeToKey.put(requestCode, key);
            keyToRequestCode.put(key, requestCode);
        }
        LinkedHashMap containers = registry.keyToLifecycleContainers;
        LifecycleContainer container = (LifecycleContainer) containers.get(key);
        // A container already stored for this key is reused; otherwise a new one wraps this
        // activity's lifecycle.
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
        }
        ResultObserver controller = new ResultObserver(registry, key, callback, contract);
        // The observer is both subscribed to the lifecycle and recorded in the container's list,
        // so the container keeps track of what it has registered.
        container.lifecycle.addObserver(controller);
        container.observers.add(controller);
        containers.put(key, container);
        this.launcher = new ResultLauncher(registry, key, contract);
    }

    @Override
    public final void attachBaseContext(Context base) {
        // The language is applied here as in the application class, since the activity gets its
        // own base context.
        Locale.setDefault(Locale.forLanguageTag(Helpers.loadSettings(base).languageTag));
        Context context = Helpers.localizedContext(base);
        super.attachBaseContext(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkModeDetector darkModeDetector = new DarkModeDetector((byte) 29);
        // Two bar styles are built: the first with both colors 0, the second with the default
        // light and dark scrims, each given its own dark-mode detector.
        BarStyle style = new BarStyle(0, 0, darkModeDetector);
        DarkModeDetector darkModeDetector2 = new DarkModeDetector((byte) 29);
        BarStyle style2 = new BarStyle(EdgeToEdgeDefaults.lightScrim, EdgeToEdgeDefaults.darkScrim, darkModeDetector2);
        View decorView = getWindow().getDecorView();
        // Pick the system bar implementation for this API level once and cache it.
        SystemBarsImpl impl = EdgeToEdgeDefaults.impl;
        if (impl == null) {
            int sdk = Build.VERSION.SDK_INT;
            // Checks run from the newest API down, so for example API 31 or 34 gets the API 30
            // implementation and anything below 28 gets the base one.
            if (sdk >= 35) {
                impl = new SystemBarsImplApi35();
            } else if (sdk >= 30) {
                impl = new SystemBarsImplApi30();
            } else if (sdk >= 29) {
                impl = new SystemBarsImplApi29();
            } else if (sdk >= 28) {
                impl = new SystemBarsImplApi28();
            } else {
                impl = new SystemBarsImpl();
            }
            EdgeToEdgeDefaults.impl = impl;
        }
        SystemBarsUpdater updater = new SystemBarsUpdater(impl, style, style2, this, decorView);
        ViewGroup group = (ViewGroup) decorView;
        // Add the hidden listener view unless one is already attached.
        int i = 0;
        while (true) {
            // Reaching the end of the children means no marker view was found, so one is added.
            if (i >= group.getChildCount()) {
                View listenerView = new SystemBarsListenerView(updater, group.getContext());
                // The implementation tag is what the instanceof check below looks for, so a later
                // onCreate on the same decor view does not add a second listener view.
                listenerView.setTag(impl);
                listenerView.setVisibility(View.GONE);
                listenerView.setWillNotDraw(true);
                group.addView(listenerView);
                break;
            }
            View child = group.getChildAt(i);
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof SystemBarsImpl) {
                break;
            }
            i++;
        }
        updater.run();
        Window window = getWindow();
        impl.adjustWindow(window);
        Application application = getApplication();
        CalleMexApplication app = (CalleMexApplication) application;
        SmokingRepository component = app.getComponent();
        // Creating a channel that already exists updates its name and description, so this
        // refreshes the texts in the current language.
        app.createReminderChannel();
        ComposableBlock content = new ComposableBlock(957849162, true, new MainContent(component, this, (byte) 0));
        ViewGroup.LayoutParams layoutParams = ContentLayout.DEFAULT_PARAMS;
        View firstChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeHostView existingView;
        // If the content frame already holds a Compose host, only its content is replaced.
        if (firstChild instanceof ComposeHostView) {
            existingView = (ComposeHostView) firstChild;
        } else {
            existingView = null;
        }
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
        } else {
            ComposeHostView composeView = new ComposeHostView(this);
            composeView.setParentCompositionContext(null);
            composeView.setContent(content);
            View windowDecor = getWindow().getDecorView();
            // Each owner tag is set on the decor view only when none is found, so Compose can look
            // up the lifecycle, view-model store and saved-state owners without overriding
            // existing ones.
            if (LifecycleOwnerLookup.find(windowDecor) == null) {
                windowDecor.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewModelStoreOwnerLookup.find(windowDecor) == null) {
                windowDecor.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (SavedStateOwnerLookup.find(windowDecor) == null) {
                windowDecor.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(composeView, ContentLayout.DEFAULT_PARAMS);
        }
    }
}
