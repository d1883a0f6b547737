/*
 * The tapped time becomes the first trigger of a repeating wake-up alarm that broadcasts to
 * ReminderReceiver once a day. The receiver posts a notification whose tap opens MainActivity.
 * Each alarm uses request code 0 and the same intent, so the PendingIntents match and setting a
 * new time replaces the earlier alarm rather than adding another.
 */
package com.dranonor.surahisra.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dranonor.surahisra.databinding.ActivitySetReminderBinding
import com.dranonor.surahisra.utils.base.BaseActivity
import java.util.Calendar

/** Sets a daily alarm at the chosen time; [ReminderReceiver] turns it into a notification. */
class SetReminder : BaseActivity<ActivitySetReminderBinding>(ActivitySetReminderBinding::inflate) {

    override fun setupViews() {
        binding.btnSet.setOnClickListener {
            val hour = binding.timePicker.hour
            val minute = binding.timePicker.minute
            val time = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Seconds are zeroed first, so a minute already under way counts as passed.
                // Picking 07:30 at 08:00 or at 07:30:20 first fires tomorrow at 07:30; picking it
                // at 07:00 fires in 30 minutes.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
            }
            val alarm = PendingIntent.getBroadcast(
                this, 0, Intent(this, ReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            (getSystemService(ALARM_SERVICE) as AlarmManager)
                .setRepeating(AlarmManager.RTC_WAKEUP, time.timeInMillis, AlarmManager.INTERVAL_DAY, alarm)
            binding.tvStatus.text = "A reminder is set for %02d:%02d every day.".format(hour, minute)
            // On API 33 and above, notifications need this runtime permission. It is asked for
            // after the alarm is set, and the alarm stands whatever the answer.
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }
}

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            // This runs on every alarm. Creating a channel with an existing id makes no duplicate,
            // and the id must match the one given to the builder below.
            manager.createNotificationChannel(NotificationChannel("reminder", "Reminder", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed id 1 makes each day's notification replace the last one instead of stacking.
        // Auto-cancel removes it once tapped.
        manager.notify(
            1, NotificationCompat.Builder(context, "reminder")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Surah Isra")
                .setContentText("It is time to read Surah Isra.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }
}
