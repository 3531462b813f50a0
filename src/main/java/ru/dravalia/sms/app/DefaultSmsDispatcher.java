/*
 * Sends SMS through the SIM controller's SmsManager and records their progress in the message
 * store. sendSms stores the message, asks for sent and delivery callbacks on the last part only,
 * and schedules a thirty-minute timeout. The callbacks come back as broadcasts to RBase and the
 * timeout as a call to ActionService; both reach accept through App.dispatchIntent. As an App
 * receiver, accept also updates statuses, inserts received SMS and creates an empty message for an
 * MMS notification.
 */
package ru.dravalia.sms.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.dravalia.sms.R;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Counter;
import ru.dravalia.sms.extra.mms.pdu.GenericPdu;
import ru.dravalia.sms.extra.mms.pdu.NotificationInd;
import ru.dravalia.sms.extra.mms.pdu.PduParser;

import su.j2e.af.func.IntProvider;
import su.j2e.af.util.SmsUtils;
import su.j2e.af.utils.SoundUtils;

class DefaultSmsDispatcher implements SmsDispatcher {

    private static final String classPrefix = "ru.dravalia.sms.app.d";
    /**
     * Extras carried by every pending intent from buildIntent; accept and reportFromBundle read
     * them back.
     */
    private static final String EXTRA_SMS_ID_KEY = classPrefix + ".EXTRA_SMS_ID";
    private static final String EXTRA_ADDRESS_KEY = classPrefix + ".EXTRA_MESSAGE_ADDRESS";
    private static final String EXTRA_BODY_KEY = classPrefix + ".EXTRA_MESSAGE_BODY";
    private final Context context;
    private final AlarmManager alarmManager;
    private final SoundUtils.Player soundPlayer;

    // Delegates
    private final SettingsStore settings;
    private final SmsController simProvider;
    private final SmsStore repository;
    private final IntProvider requestIdSource;

    public DefaultSmsDispatcher(Context context, SmsStore repository, SmsController simProvider, SettingsStore settings, IntProvider requestIdSource) {
        this.context = context;
        this.repository = repository;
        this.settings = settings;
        this.simProvider = simProvider;
        this.requestIdSource = requestIdSource;
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        this.soundPlayer = SoundUtils.createFallbackPlayer(context, R.raw.send, AudioManager.STREAM_NOTIFICATION, SoundUtils.NO_OP);
    }

    /**
     * Returns the new message id, or -1 when the text is not sendable. The row is written before
     * sending so its id can travel in the callback intents.
     */
    @Override
    public long sendSms(String destAddress, String text) {
        // Empty text or no SMS manager marks id -1 as failed and returns -1.
        if (!isSendable(text)) {
            markFailed(-1, destAddress, text);
            return -1;
        }

        ArrayList<String> pieces = simProvider.getSmsManager().divideMessage(text);

        // Insert to db
        long id = repository.addMessage(destAddress, text, simProvider.getCurrentSimName());

        // Listen for SMS sent the only last sms part will trigger notification
        ArrayList<PendingIntent> sentReceiver = createSentPendingIntents(pieces, "ru.dravalia.sms.actions.SMS_SENT", id, destAddress, text);
        ArrayList<PendingIntent> deliverReceiver = createSentPendingIntents(pieces, "ru.dravalia.sms.actions.SMS_DELIVERED", id, destAddress, text);

        simProvider.getSmsManager().sendMultipartTextMessage(
                destAddress,         // destinationAddress
                null,                // scAddress
                pieces,              // messages
                sentReceiver,        // sentIntents
                deliverReceiver);    // deliveryIntents

        if (settings.isSentSoundEnabled()) {
            soundPlayer.play();
        }

        // Schedule report failed delivery
        PendingIntent timeout = createTimeoutIntent("ru.dravalia.sms.actions.SMS_SEND_TIMEOUT", id, destAddress, text);
        // ELAPSED_REALTIME does not wake the device, so the timeout can fire later than 30 minutes
        // while the device sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1800000, timeout); // 30 minutes
        return id;
    }

    @Override
    public boolean isSendable(String text) {
        return !TextUtils.isEmpty(text) && simProvider.getSmsManager() != null;
    }

    /**
     * Returns -1 without an SMS manager, which formatCount shows as 63.
     */
    @Override
    public int countParts(String text) {
        return simProvider.getSmsManager() == null
                ? -1
                : simProvider.getSmsManager().divideMessage(text).size();
    }

    /**
     * Builds pieces.size() - 1 null slots and then one one-shot broadcast for the last part, so
     * three parts give [null, null, intent]. pieces must not be empty, or the array size would be
     * negative; sendSms calls this only for non-empty text.
     */
    private ArrayList<PendingIntent> createSentPendingIntents(List<String> pieces, String action, long smsId, String destAddress, String text) {
        ArrayList<PendingIntent> sentReceiver = new ArrayList<>(Arrays.asList(new PendingIntent[pieces.size() - 1]));
        // Each PendingIntent gets a fresh request code, because intents that differ only in extras
        // count as equal. A reused code would return an existing PendingIntent carrying another
        // message's id.
        sentReceiver.add(PendingIntent.getBroadcast(
                context,
                requestIdSource.get(),
                buildIntent(RBase.class, action, smsId, destAddress, text),
                PendingIntent.FLAG_ONE_SHOT
        ));
        return sentReceiver;
    }

    private PendingIntent createTimeoutIntent(String intentId, long id, String addr, String body) {
        return PendingIntent.getService(
                context,
                requestIdSource.get(),
                buildIntent(ActionService.class, intentId, id, addr, body),
                PendingIntent.FLAG_ONE_SHOT
        );
    }

    private Intent buildIntent(Class<?> target, String action, long smsId, String destAddress, String text) {
        return new Intent(context, target)
                .setAction(action)
                .putExtra(EXTRA_SMS_ID_KEY, smsId)
                .putExtra(EXTRA_ADDRESS_KEY, destAddress)
                .putExtra(EXTRA_BODY_KEY, text);
    }

    /**
     * Called on the main thread for every intent App dispatches; actions not listed fall through
     * unchanged. id is -1 for intents without the extra, such as incoming SMS.
     */
    @Override
    public void accept(Intent intent, Integer resultCode) {
        final long id = intent.getLongExtra(EXTRA_SMS_ID_KEY, -1);
        switch (intent.getAction()) {
            case "android.provider.Telephony.SMS_RECEIVED":
            case "android.provider.Telephony.SMS_DELIVER":
                // The first two parsed fields go to insertMessage with the SIM name looked up from
                // the "subscription" extra, or -1 when that extra is absent.
                final String[] msg = SmsUtils.parseMessage(intent);
                if (msg != null) {
                    final String simName = simProvider.getSimName(intent.getIntExtra("subscription",  -1));
                    repository.insertMessage(msg[0], msg[1], simName);
                }
                break;
            case "android.provider.Telephony.WAP_PUSH_RECEIVED":
            case "android.provider.Telephony.WAP_PUSH_DELIVER":
                final PduParser pduParser = new PduParser(intent.getByteArrayExtra("data"));
                GenericPdu pdu = null;
                // A malformed PDU throws and leaves pdu null, so that push is dropped and the
                // dispatch goes on.
                try {
                    pdu = pduParser.parse();
                } catch (RuntimeException ignore){}

                // Only MMS notification PDUs (type 130) are handled
                if (pdu != null && pdu.getMessageType() == 130) {
                    final NotificationInd notification = (NotificationInd) pdu;
                    repository.createEmptyMessage(notification.getFrom().getString());
                }
                break;

            case "ru.dravalia.sms.actions.SMS_SENT":
                // Any other result code marks the message failed, using the address and body from
                // the intent extras.
                if (resultCode == Activity.RESULT_OK) {
                    repository.setStatus(id, 2);
                } else {
                    reportFromBundle(id, intent.getExtras());
                }
                break;

            case "ru.dravalia.sms.actions.SMS_DELIVERED":
                // Status is set without checking the result code, then the configured delivered
                // sound plays.
                repository.setStatus(id, 3);
                SoundUtils.playRingtone(context, settings.getDeliveredSound(), AudioManager.STREAM_NOTIFICATION);
                break;

            case "ru.dravalia.sms.actions.SMS_SEND_TIMEOUT":
                // Statuses 2 and 3 are written by the sent and delivered branches, so after either
                // report the timeout does nothing.
                if (repository.getStatus(id) == 1) {
                    // timed-out
                    reportFromBundle(id, intent.getExtras());
                }
                break;
        }
    }

    private void reportFromBundle(long id, Bundle extras) {
        markFailed(id, extras.getString(EXTRA_ADDRESS_KEY), extras.getString(EXTRA_BODY_KEY));
    }

    private void markFailed(long id, String addr, String body) {
        repository.markFailed(id, addr, body);
    }

    @Override
    public Counter getSim() {
        return simProvider.getCurrentSim();
    }

    @Override
    public int getSimCount() {
        // Before Android 5.1 there is no SIM list, so one SIM is assumed.
        return simProvider.isMultiSimSupported() ? simProvider.getSims().size() : 1;
    }
}
