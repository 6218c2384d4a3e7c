package com.welnozo.welnozo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Registers three notification channels on each process start on Android 8.0 and later: chat, like
 * and visit. Each has default importance, a user-facing name and description, and vibration. Any
 * old channel with id "general" is deleted first. The ids are public constants, so code that posts
 * notifications can name the channel to use.
 */
class App : Application(){
    /**
     * Channel ids must match exactly when notifications are built, or the system drops them on
     * Android 8.0 and later.
     */
    companion object {
        const val CHANNEL_1_ID = "chat"
        const val CHANNEL_2_ID = "like"
        const val CHANNEL_3_ID = "visit"
    }
    override fun onCreate(){
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels(){
        // Channels exist only from API 26, so older devices skip all of this, including the
        // delete.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val manager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.deleteNotificationChannel("general")
            val channel1 = NotificationChannel(
                    CHANNEL_1_ID,
                    "Chat",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            channel1.description = "New member messages"
            channel1.enableVibration(true)
            val channel2 = NotificationChannel(
                    CHANNEL_2_ID,
                    "Likes",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            channel2.description = "Who has liked you"
            channel2.enableVibration(true)
            val channel3 = NotificationChannel(
                    CHANNEL_3_ID,
                    "Visits",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            channel3.description = "Who has visited your profile"
            channel3.enableVibration(true)
            // Creating a channel id that already exists keeps the user's changed settings, so
            // running this on every start is harmless.
            manager.createNotificationChannel(channel1)
            manager.createNotificationChannel(channel2)
            manager.createNotificationChannel(channel3)
        }
    }
}
