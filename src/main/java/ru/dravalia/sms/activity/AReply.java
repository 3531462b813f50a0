package ru.dravalia.sms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.app.SmsDispatcher;

/**
 * Reply from the notification before Android N (from N on the reply is typed inline): a small
 * dialog with the text field and a send button. The messages are marked read by the notifier.
 */
public class AReply extends AppCompatActivity {

    private static final String EXTRA_NUMBER = AReply.class.getName() + ".EXTRA_NUMBER";

    private EditText input;

    /**
     * The reply goes to the number alone; the conversation key is not needed for it.
     */
    public static Intent createIntent(Context context, String conversationKey, String number) {
        return new Intent(context, AReply.class).putExtra(EXTRA_NUMBER, number);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which applies the window style. Set any
        // later, the dialog look would not take effect.
        setTheme(R.style.Theme_AppCompat_DayNight_Dialog);
        super.onCreate(savedInstanceState);
        final SmsDispatcher dispatcher = App.getInstance().getSmsDispatcher();
        final String number = getIntent().getStringExtra(EXTRA_NUMBER);
        setTitle(App.getFormatter().formatSendTo(number));

        input = new EditText(this);
        // The hint names the SIM the reply will go through.
        input.setHint(App.getFormatter().formatSimHint(dispatcher.getSim(), dispatcher.getSimCount()));
        Button send = new Button(this);
        send.setText(R.string.send);
        // The dispatcher and number are captured once, when the activity is created.
        send.setOnClickListener(v -> onSendClick(dispatcher, number));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(send);
        setContentView(layout);
    }

    private void onSendClick(SmsDispatcher dispatcher, String number) {
        String text = input.getText().toString();
        // Like the compose bar's send button: nothing is sent while the text cannot be sent.
        if (dispatcher.isSendable(text)) {
            dispatcher.sendSms(number, text);
            finish();
        }
    }
}
