/*
 * Holds the process-wide objects: the formatter, the SIM controller, settings, message store and
 * SMS dispatcher, plus a cache of presenters keyed by id. initServices builds the services lazily:
 * at startup when permissions are already held, otherwise from the permission screen, the
 * broadcast receivers or the action service. Incoming intents reach the dispatcher and the push
 * notifier through dispatchIntent, which hands each one to every registered receiver.
 */
package ru.dravalia.sms.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatDelegate;
import android.util.LongSparseArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.dravalia.sms.chat.Presenter;
import ru.dravalia.sms.chat.address.AddressContract;
import ru.dravalia.sms.chat.address.AddressPresenterImpl;
import ru.dravalia.sms.chat.contact.ContactPresenter;
import ru.dravalia.sms.chat.contact.ContactSelectContract;
import ru.dravalia.sms.conversation.ConversationContract;
import ru.dravalia.sms.conversation.ConversationPresenterImpl;
import ru.dravalia.sms.ui.home.HomeContract;
import ru.dravalia.sms.ui.home.ListPresenter;
import ru.dravalia.sms.trash.TrashContract;
import ru.dravalia.sms.trash.TrashPresenterImpl;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.SmsStoreImpl;
import ru.dravalia.sms.util.DefaultsInitializer;

import su.j2e.af.app.Threads;
import su.j2e.af.func.BiConsumer;
import su.j2e.af.func.IntProvider;
import su.j2e.af.func.Provider;
import su.j2e.af.data.prefs.PersistentCounter;
import su.j2e.af.utils.ContextUtils;

public class App extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the Application is created.
     */
    private static App instance;
    private static MessageFormatter formatter;
    private final LongSparseArray<Presenter<?>> presenters = new LongSparseArray<>(10);

    private final Collection<BiConsumer<Intent, Integer>> receivers = new HashSet<>();
    private SettingsStore themeSettings;
    private SmsDispatcher smsDispatcher;
    private SmsStore messageRepository;
    private SmsController simManager;

    static {
        // Turns on AppCompat vector drawables from resources for the whole process, before any
        // activity inflates views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public final static String[] requiredPermissions = new String[] {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE
    };

    public static App getInstance() {
        return instance;
    }

    public static MessageFormatter getFormatter() {
        return formatter;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        formatter = new DefaultMessageFormatter(instance);

        if (ContextUtils.hasPermissions(this, requiredPermissions)) {
            initServices();
        }
    }

    /**
     * messageRepository marks the services as built, so repeated calls from receivers or
     * activities add no second set of receivers. The order matters: the store needs the SIM
     * controller and settings, and the dispatcher and notifier need all three plus the shared
     * request-id source.
     */
    public void initServices() {
        if (messageRepository != null) return;
        final DefaultsInitializer defaultsInitializer = new DefaultsInitializer(this);

        this.simManager = new SimManager(this, defaultsInitializer);
        this.themeSettings = new PrefsSettingsStore(defaultsInitializer, this);
        this.messageRepository = new SmsStoreImpl(this, simManager, themeSettings);

        // Request codes for the pending intents of both the dispatcher and the notifier come from
        // this counter, under the INT_ID key also listed in PrefKeys.
        PersistentCounter pc = new PersistentCounter(this, "ru.dravalia.sms.prefs.INT_ID", 0);
        IntProvider requestIdSource = pc::nextValue;

        this.smsDispatcher = new DefaultSmsDispatcher(this, messageRepository, simManager, themeSettings, requestIdSource);

        // receivers is a HashSet, so the order in which the notifier and the dispatcher see an
        // intent is not fixed.
        receivers.add(new PushNotifier(this, messageRepository, smsDispatcher, themeSettings, simManager, requestIdSource));
        receivers.add(smsDispatcher);
    }

    private ListPresenter createHomePresenter() {
        return new ListPresenter(messageRepository);
    }

    public HomeContract.Presenter obtainHomePresenter(long presenterId, HomeContract.HomeView view) {
        return obtainCached(presenterId, view, this::createHomePresenter);
    }

    private ConversationPresenterImpl createConversationPresenter(String address, String disposition) {
        return new ConversationPresenterImpl(address, disposition, messageRepository, smsDispatcher, simManager);
    }

    public ConversationContract.ConversationPresenter obtainConversationPresenter(long presenterId, ConversationContract.ConversationView view, String address, String disposition) {
        return obtainCached(presenterId, view, () -> createConversationPresenter(address, disposition));
    }

    private ContactPresenter createContactPresenter() {
        return new ContactPresenter(messageRepository);
    }

    public ContactSelectContract.Presenter obtainContactPresenter(long presenterId, ContactSelectContract.View view) {
        return obtainCached(presenterId, view, this::createContactPresenter);
    }

    private TrashPresenterImpl createTrashPresenter() {
        return new TrashPresenterImpl(messageRepository);
    }

    public TrashContract.TrashPresenter obtainTrashPresenter(long presenterId, TrashContract.TrashView view) {
        return obtainCached(presenterId, view, this::createTrashPresenter);
    }

    private AddressPresenterImpl createAddressPresenter(String number) {
        return new AddressPresenterImpl(number, messageRepository);
    }

    public AddressContract.AddressPresenter obtainAddressPresenter(long presenterId, AddressContract.AddressView view, String number) {
        return obtainCached(presenterId, view, () -> createAddressPresenter(number));
    }

    /**
     * Creates a presenter with supplier only the first time an id is seen, and rebinds the cached
     * one to the given view on every call. The cast is unchecked: reusing an id for another
     * presenter type fails with ClassCastException in the obtain method.
     */
    @SuppressWarnings("unchecked")
    private <P extends Presenter<V>, V> P obtainCached(long presenterId, V view, Provider<P> supplier) {
        Presenter presenter = presenters.get(presenterId);
        if (presenter == null) {
            presenter = supplier.get();
            presenters.put(presenterId, presenter);
        }
        presenter.setView(view);
        return (P) presenter;
    }

    /**
     * destroy runs before removal; an unknown id is ignored, so a second release does nothing.
     */
    public void releasePresenter(long presenterId) {
        if (presenters.get(presenterId) != null) {
            presenters.get(presenterId).destroy();
            presenters.remove(presenterId);
        }
    }

    /**
     * Null until initServices has run; RBase and the action service check this to trigger lazy
     * init.
     */
    public SmsStore getRepository() {
        return messageRepository;
    }

    public SettingsStore getSettings() {
        return themeSettings;
    }

    public SmsDispatcher getSmsDispatcher() {
        return smsDispatcher;
    }

    /**
     * Delivery goes through Threads.postToMain, so receivers run later on the main thread rather
     * than inside the caller's onReceive or onHandleIntent.
     */
    public void dispatchIntent(Intent intent, int resultCode) {
        Threads.postToMain(() -> notifyReceivers(intent, resultCode));
    }

    private void notifyReceivers(Intent intent, int resultCode) {
        for (BiConsumer<Intent, Integer> receiver : receivers) {
            receiver.accept(intent, resultCode);
        }
    }

    public interface PrefKeys {
        Set<String> prefKeys = new HashSet<>(Arrays.asList(
                "ru.dravalia.sms.prefs.CURRENT_SIM_SLOT",
                "ru.dravalia.sms.prefs.LAUNCH_COUNT",
                "ru.dravalia.sms.prefs.INT_ID",
                "ru.dravalia.sms.prefs.VSMSPRO_USER",
                "ru.dravalia.sms.prefs.RATE_SEEN"));
    }
}
