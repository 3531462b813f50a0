/*
 * Maintains two notifications: id 1 lists unseen messages and id 2 reports a failed send. It also
 * handles the intents that their actions send back. The constructor subscribes to preference
 * changes, SmsStore task events and SmsController callbacks, and each of these leads to
 * onPushAction, showNewMessages or onSendFailed. showNewMessages queries unseen messages and
 * rebuilds notification 1, or cancels it when there are none. It attaches ActionService
 * PendingIntents that carry the ids of the shown messages. Those come back through accept and
 * handleIntent, which mark messages seen or read, open a screen, or send an inline reply. The
 * cached pushEnabled flag gates each rebuild and the push sound.
 */
package ru.dravalia.sms.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.dravalia.sms.R;
import ru.dravalia.sms.activity.AConv;
import ru.dravalia.sms.activity.AHome;
import ru.dravalia.sms.activity.AReply;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Conversation;
import ru.dravalia.sms.data.model.Summary;
import ru.dravalia.sms.util.TypedCursor;

import su.j2e.af.app.Threads;
import su.j2e.af.func.IntProvider;
import su.j2e.af.func.Registry;
import su.j2e.af.platform.phone.PhoneUtils;
import su.j2e.af.utils.BundleUtils;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.utils.SoundUtils;
import su.j2e.af.utils.StringUtils;

class PushNotifier implements IntentConsumer {

    /**
     * Prefix for the extra keys; the keys only have to match between the intent builders and
     * handleIntent.
     */
    private static final String packageName = "ru.dravalia.sms.app.f";
    private static final String KEY_MESSAGE_IDS = packageName + ".KEY_MESSAGE_IDS";
    private static final String KEY_REMOTE_INPUT = packageName + ".KEY_REMOTE_INPUT";

    private static final String KEY_REPLY_NUM = packageName + ".KEY_REPLY_NUM";
    private static final String KEY_REPLY_CONV = packageName + ".KEY_REPLY_CONV";

    private final Context context;
    private final NotificationManagerCompat notificationManager;
    private final SmsStore messageRepository;
    private final SmsDispatcher replySender;
    private final SettingsStore prefs;
    /**
     * Each PendingIntent takes a code from here. Extras are ignored when the system matches
     * PendingIntents, so intents with distinct codes are not merged even when their action and
     * target are equal.
     */
    private final IntProvider requestCodes;
    private final int accentColor;
    private final Bitmap defaultFewBitmap;
    private final Bitmap defaultOneBitmap;
    private final SoundUtils.Player errorSound;

    /**
     * Cached copy of the PUSH_ENABLED preference. It is read in the constructor and refreshed only
     * in onPreferenceChanged.
     */
    private boolean pushEnabled;

    @Override
    public void accept(Intent intent, Integer resultCode) {
        handleIntent(intent, resultCode);
    }

    public PushNotifier(Context context,
                        SmsStore messageRepository,
                        SmsDispatcher smsDispatcher,
                        SettingsStore settings,
                        SmsController smsController,
                        IntProvider requestCodes) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
        // Notification channels exist only from API 26. Creating the "SMS" channel again on later
        // constructions does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel smsChan = new NotificationChannel("SMS",
                    context.getString(R.string.push_sms_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(smsChan);
        }
        replySender = smsDispatcher;

        prefs = settings;
        pushEnabled = prefs.isPushEnabled();
        prefs.observeChanges()
                .subscribe(this::onPreferenceChanged);

        this.requestCodes = requestCodes;
        this.messageRepository = messageRepository;
        // Event codes from the store go to onNotificationEvent: 3 and 4 for send failures, and any
        // other code to onPushAction.
        messageRepository.getTaskSource().subscribe(this::onNotificationEvent);
        // SIM changes rebuild notification 1 quietly, because its reply action depends on the SIM
        // count and the current SIM.
        smsController.addCallback(this::refreshAll);

        accentColor = ContextCompat.getColor(context, R.color.push_color);

        // Both fallback pictures are decoded once at 64x64 and reused for every rebuild.
        defaultOneBitmap = ContextUtils.resourceToBitmap(
                context, R.drawable.def_push_one_cont, 64, 64);
        defaultFewBitmap = ContextUtils.resourceToBitmap(
                context, R.drawable.def_push_few_cont, 64, 64);
        errorSound = SoundUtils.createFallbackPlayer(context, R.raw.error,
                AudioManager.STREAM_NOTIFICATION, SoundUtils.NO_OP);
    }

    /**
     * Turning push on shows any pending unseen messages at once without an alert. Turning it off
     * only stops later rebuilds; it leaves a notification already shown in place.
     */
    private void onPreferenceChanged(String key) {
        if ("ru.dravalia.sms.prefs.PUSH_ENABLED".equals(key)) {
            pushEnabled = prefs.isPushEnabled();
            if (pushEnabled)
                showNewMessages(false);
        }
    }

    private void onNotificationEvent(int what, Object[] args) {
        // 3 and 4 report a failed send: 4 when its conversation is open (the error sound only), 3
        // otherwise
        if (what == 3) {
            onSendFailed(false, args);
        } else if (what == 4) {
            onSendFailed(true, args);
        } else {
            onPushAction(what);
        }
    }

    private void refreshAll() {
        onPushAction(0);
    }

    /**
     * args holds the number at index 0 and the text at index 1. Both are read only when the
     * conversation is not open.
     */
    void onSendFailed(boolean conversationOpen, Object[] args) {
        // The error sound plays after 500 ms in both cases, including when the conversation is
        // open and no notification is posted.
        Threads.postDelayed(errorSound::play, 500L);

        if (!conversationOpen) {
            String number = (String) args[0];
            String text = (String) args[1];
            showSendFailure(number, text);
        }
    }

    /**
     * When push is disabled, the method returns before any sound or rebuild. Type 1 rebuilds with
     * an alert, and every type other than 1 or 2 rebuilds quietly; refreshAll uses 0.
     */
    void onPushAction(int type) {
        if (!pushEnabled)
            return;

        // 2 only plays the push sound, other types rebuild the notification
        if (type == 2) {
            SoundUtils.playRingtone(
                    context, prefs.getPushSound(), AudioManager.STREAM_NOTIFICATION);
        } else {
            showNewMessages(type == 1);
        }
    }

    /**
     * Message ids travel as strings because the list goes through a string-list extra, and
     * getMessageIds parses them back. FLAG_ONE_SHOT lets each PendingIntent fire only once.
     */
    private PendingIntent buildActionIntent(String action, Registry<Summary> messages, Bundle extras) {
        Intent intent = new Intent(context, ActionService.class)
                .setAction(action)
                .putStringArrayListExtra(KEY_MESSAGE_IDS, new ArrayList<>(messages.map(PushNotifier::messageId).toList()));

        if (extras != null)
            intent.putExtras(extras);

        return PendingIntent.getService(context, requestCodes.get(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private static String messageId(Summary message) {
        return String.valueOf(message.id);
    }

    public void handleIntent(Intent intent, Integer resultCode) {
        // Switching on a String throws NullPointerException when the action is null. Actions not
        // listed here are ignored.
        switch (intent.getAction()) {
            case "ru.dravalia.sms.actions.PUSH_CONTENT_CLICKED":
                Collection<Long> messageIds = getMessageIds(intent);
                messageRepository.markSeen(messageIds);
                List<String> addresses = new ArrayList<>(messageRepository.getConversationKeys(messageIds));
                // Messages that all belong to one conversation open that conversation. Otherwise,
                // including when no key is found, the home screen opens.
                if (addresses.size() == 1) {
                    launchActivity(AConv.createIntent(context, addresses.get(0)));
                } else {
                    launchActivity(new Intent(context, AHome.class));
                }
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the activity
                // is launched.
                dismissSystemDialogs();
                return;
            case "ru.dravalia.sms.actions.PUSH_REMOVED":
                messageRepository.markSeen(getMessageIds(intent));
                return;
            case "ru.dravalia.sms.actions.REPLY_TO":
                String number = intent.getStringExtra(KEY_REPLY_NUM);
                // From API 24 the reply is typed inline through RemoteInput and sent right away.
                // Earlier versions open AReply for the conversation instead. Both paths then fall
                // through to mark the messages as read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Bundle results = RemoteInput.getResultsFromIntent(intent);
                    String replyText = results.getCharSequence(KEY_REMOTE_INPUT, "").toString();
                    replySender.sendSms(number, replyText);
                } else {
                    String conversationId = intent.getStringExtra(KEY_REPLY_CONV);
                    launchActivity(AReply.createIntent(context, conversationId, number));
                }
                // fall through
            case "ru.dravalia.sms.actions.PUSH_MARK_AS_READ":
                messageRepository.markRead(getMessageIds(intent));
                dismissSystemDialogs();
                return;
        }
    }

    private void dismissSystemDialogs() {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Reverses buildActionIntent: each string id is parsed back with Long.valueOf.
     */
    private Collection<Long> getMessageIds(Intent intent) {
        return Registry
                .of(intent.getStringArrayListExtra(KEY_MESSAGE_IDS))
                .map(Long::valueOf)
                .toList();
    }

    private void launchActivity(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void showSendFailure(String number, String text) {
        CharSequence to = formatSender(context.getString(R.string.to), number, false);
        // The fixed id 2 means a newer failure replaces the previous failure notification. Tapping
        // it opens the conversation for the failed number.
        notificationManager.notify(2,
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_error)
                        .setContentTitle((CharSequence) context.getString(R.string.message_not_sent))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtils.join(new CharSequence[]{to, text}, "\n", null)))
                        .setContentText(to)
                        .setContentIntent(PendingIntent.getActivity(context, requestCodes.get(),
                                AConv.createIntentForNumber(context, number, null), 0))
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setColor(accentColor)
                        .setChannelId("SMS")
                        .build());
    }


    /**
     * Builds one of three layouts. For a single message it uses the sender's photo, name and text.
     * For several messages in one conversation it uses the first message's sender and text, with
     * all bodies joined by blank lines in the expanded view. For several conversations it lists
     * the senders joined by ", ". Example: messages from S and T give the title "S, T" and the
     * text "S: " in bold followed by the first body.
     */
    private void showNewMessages(boolean alert) {
        TypedCursor<Summary> messages = messageRepository.queryUnseenMessages();

        if (messages.size() == 0) {
            messages.close();
            notificationManager.cancel(1);
            return;
        }

        Registry<Summary> allMsgs = Registry.of(TypedCursor.Adapter.toIterable(messages));
        messages.close();
        Summary firstMsg = allMsgs.first();

        // Every message is compared with the first by conversation key, so a single message also
        // counts as one conversation and gets the reply action.
        boolean sameConversation = allMsgs.allMatch(msg -> isSameConversation(firstMsg, msg));

        CharSequence title = formatMessageTitle(firstMsg);
        int icon;
        Bitmap largeIcon;
        CharSequence contentTitle;
        CharSequence contentText;
        NotificationCompat.BigTextStyle bigTextStyle;
        if (allMsgs.size() == 1) {
            icon = R.drawable.ic_stat_one_message;
            largeIcon = loadContactPhoto(firstMsg.photoUri, defaultOneBitmap);
            contentTitle = firstMsg.senderName;
            contentText = firstMsg.text;
            bigTextStyle = new NotificationCompat.BigTextStyle().bigText(contentText);
        } else {
            icon = R.drawable.ic_stat_few_messages;
            if (sameConversation) {
                largeIcon = loadContactPhoto(firstMsg.photoUri, defaultOneBitmap);

                contentTitle = firstMsg.senderName;
                contentText = firstMsg.text;
                bigTextStyle = new NotificationCompat.BigTextStyle()
                        .bigText(StringUtils.join(allMsgs, "\n\n", PushNotifier::getBodyText));
            } else {
                largeIcon = defaultFewBitmap;

                contentTitle = TextUtils.join(", ", allMsgs.map(PushNotifier::getSenderName).toArray());
                contentText = formatMessageTitle(firstMsg);
                bigTextStyle = new NotificationCompat.BigTextStyle()
                        .bigText(StringUtils.join(allMsgs, "\n\n", this::formatMessageTitle));
            }
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Lights blink cyan, 1000 ms on and 3000 ms off. The vibration pattern {0, 300, 300, 300}
        // starts at once with two 300 ms pulses and a 300 ms gap, and an empty array means no
        // vibration. All three actions carry the same id list. With alert false, setOnlyAlertOnce
        // keeps a refresh of the shown notification silent.
        mBuilder
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(bigTextStyle)
                .setTicker(title)
                .setSmallIcon(icon)
                .setColor(accentColor)
                .setShowWhen(true)
                .setLargeIcon(largeIcon)
                .setPriority(alert ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT)
                .setSound(prefs.getPushSound())
                .setLights(Color.CYAN, 1000, 3000)
                .setVibrate(prefs.isVibrate() ? new long[] {0, 300, 300, 300} : new long[0])
                .addAction(R.drawable.ic_act_mark_as_read, context.getString(R.string.action_mark_as_read),
                        buildActionIntent("ru.dravalia.sms.actions.PUSH_MARK_AS_READ", allMsgs, null))
                .setDeleteIntent(buildActionIntent("ru.dravalia.sms.actions.PUSH_REMOVED", allMsgs, null))
                .setContentIntent(buildActionIntent("ru.dravalia.sms.actions.PUSH_CONTENT_CLICKED", allMsgs, null))
                .setOnlyAlertOnce(!alert)
                .setWhen(firstMsg.timestamp)
                .setChannelId("SMS");

        // The badge number and the plural subtext are added only when more than one message is
        // listed.
        if (allMsgs.size() > 1) {
            mBuilder.setNumber(allMsgs.size());
            mBuilder.setSubText(context.getResources().getQuantityString(
                    R.plurals.push_new_messages, allMsgs.size(), allMsgs.size()));
        }
        // Reply is offered only when every message belongs to one conversation, because the
        // reply targets that single conversation.
        if (sameConversation) {
            NotificationCompat.Action replyAction = buildReplyAction(firstMsg.key, allMsgs);
            if (replyAction != null)
                mBuilder.addAction(replyAction);
        }
        // The fixed id 1 means each rebuild replaces the previous message notification.
        notificationManager.notify(1, mBuilder.build());
    }

    private static boolean isSameConversation(Summary a, Summary b) {
        return b.key.equals(a.key);
    }

    private static CharSequence getBodyText(Summary data) {
        return data.text;
    }

    private static CharSequence getSenderName(Summary data) {
        return data.senderName;
    }

    /**
     * Gets the conversation key of the first message. Returns null, so no reply button is shown,
     * when there is no SIM, the conversation is not found, or its primary address is empty or not
     * phone-like. A conversation with several numbers gets a label saying the reply goes to the
     * primary number.
     */
    private NotificationCompat.Action buildReplyAction(String status, Registry<Summary> messages) {
        if (replySender.getSimCount() < 1)
            return null;

        Conversation conv = messageRepository.getConversation(status);
        if (conv == null)
            return null;

        String replyNumber = conv.primaryAddress;
        if (TextUtils.isEmpty(replyNumber) || !PhoneUtils.isPhoneLike(replyNumber))
            return null;

        Bundle extras = BundleUtils.builder()
                .putString(KEY_REPLY_NUM, replyNumber)
                .putString(KEY_REPLY_CONV, status)
                .build();

        PendingIntent intent = buildActionIntent("ru.dravalia.sms.actions.REPLY_TO", messages, extras);

        String label = context.getString(
                conv.numbers.size() == 1
                        ? R.string.reply
                        : R.string.reply_to_primary_num);
        // From API 24 the action carries a RemoteInput, so text can be typed in the notification.
        // Its hint comes from the current SIM and the SIM count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_REMOTE_INPUT)
                    .setLabel(App.getFormatter().formatSimHint(replySender.getSim(), replySender.getSimCount()))
                    .build();
            return new NotificationCompat.Action.Builder(R.drawable.ic_act_reply, label, intent)
                    .addRemoteInput(remoteInput)
                    .build();
        } else {
            return new NotificationCompat.Action(R.drawable.ic_act_reply, label, intent);
        }
    }

    private CharSequence formatMessageTitle(Summary data) {
        return formatSender(data.senderName, data.text, true);
    }

    /**
     * Builds one spannable: the sender in bold, followed by ": " when addColon is set, then the
     * body. Example: sender S and body "hi" with addColon give bold "S: " followed by "hi".
     */
    private CharSequence formatSender(CharSequence sender, CharSequence body, boolean addColon) {
        return new SpannableStringBuilder()
                .append(StringUtils.span((addColon
                        ? TextUtils.concat(sender, ": ")
                        : sender), new StyleSpan(Typeface.BOLD)))
                .append(body);
    }

    /**
     * Decodes the photo at 64x64 and falls back to the given default. From API 21 the picture gets
     * rounded corners, and if rounding yields null the default is returned instead.
     */
    private Bitmap loadContactPhoto(String uri, Bitmap defaultPhoto) {
        Bitmap photo = Threads.firstNonNull(
                ContextUtils.uriToBitmap(context, uri, 64, 64), defaultPhoto);
        if (photo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            photo = ContextUtils.roundCorners(context, photo, 64);
        return Threads.firstNonNull(photo, defaultPhoto);
    }

}
