package com.lorvevio.kinfamily.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code out of an incoming SMS and hands it to the bound listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void messageReceived(String messageText);
    }

    private static final Pattern CODE = Pattern.compile("\\d+");
    private static SmsListener listener;

    public static void bindListener(SmsListener smsListener) {
        listener = smsListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher code = CODE.matcher(message.getMessageBody());
            if (listener != null && code.find()) {
                listener.messageReceived(code.group());
            }
        }
    }
}
