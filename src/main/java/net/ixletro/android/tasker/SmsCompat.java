/*
 * Pulls the SMS messages out of a received-message intent; isSupported tells whether the platform,
 * from API 19, offers that call.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

// the messages of a received-SMS broadcast
public class SmsCompat
{
	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= 19;
	}

	public static SmsMessage[] getMessages(Intent intent)
	{
		return Telephony.Sms.Intents.getMessagesFromIntent(intent);
	}
}
