/*
 * Robolectric tests for the social parts of Home (likes, favorites, visitors, contacts) and for
 * the Messages chat. They run against the server: signUp creates the accounts, and call sets up
 * likes, visits, messages and blocks from the other side. tab opens Home on one tab. list waits
 * until a RecyclerView in the shown fragment has a bound first row. names scrolls through every
 * row to read its nickname, and tapFirst clicks the first card and reports which activity started.
 * For chats, chat logs in and opens Messages for one partner, and send types a text, clicks send
 * and waits until sending is allowed again. Each test stops the controllers it builds; the third
 * chat test shows that a stopped Messages does not fetch new messages.
 */
package com.welnozo.welnozo

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.welnozo.welnozo.classes.ChatAdapter
import com.welnozo.welnozo.classes.Contacts
import com.welnozo.welnozo.classes.ContactsAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SocialTest : AppTest() {

    /**
     * The tests use tab 1 for likes and favorites, 2 for visitors and 3 for contacts.
     */
    private fun tab(id: String, tab: Int): ActivityController<Home> {
        val controller = openHome(id)
        tapTab(controller.get(), tab)
        // The condition is always true, so this wait ends at its first check and serves only for
        // the idling it does.
        idleUntil { true }
        return controller
    }

    /** Opens the tab with nothing to show and waits for its empty panel. */
    private fun empty(id: String, tab: Int, panel: Int) {
        val controller = tab(id, tab)
        // The panel is looked up in the view of the fragment currently in R.id.fragment_container,
        // which is the one the tab opened. The two !! fail the test at once if that fragment or
        // its view is not there.
        val view = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.view!!.findViewById<View>(panel)
        // The empty panel becomes VISIBLE only once the list has loaded with nothing in it.
        idleUntil { view.visibility == View.VISIBLE }
        controller.pause().stop().destroy()
    }

    private fun list(home: Home, id: Int): RecyclerView {
        val view = home.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.view!!
        // Both checks are needed. Callers read findViewHolderForAdapterPosition(0)!! straight
        // away, and a list whose adapter already has items but has not been laid out still gives
        // null there.
        idleUntil { (view.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0) > 0 && view.findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(0) != null }
        return view.findViewById(id)
    }

    private fun names(list: RecyclerView, name: Int) = (0 until list.adapter!!.itemCount).map {
        // Only rows on screen have holders, so each position is scrolled to and waited for before
        // its nickname is read.
        list.scrollToPosition(it); idleUntil { list.findViewHolderForAdapterPosition(it) != null }
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(name).text.toString()
    }

    private fun tapFirst(home: Home, list: RecyclerView, card: Int): String? {
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(card).performClick()
        // This gives the class name of the activity the click started, or null if it started none.
        // nextStartedActivity takes the intent off the shadow's queue, so a later call sees only
        // newer starts.
        return shadowOf(home).nextStartedActivity?.component?.className
    }

    /**
     * This lists the user ids that the server script at path returns when called with logid id.
     */
    private fun ids(path: String, id: String) = userIds(path, "logid" to id)

    @Test
    fun likedMeIsForPremiumAndWomenAndFavoritesCanBeRemoved() {
        val me = signUp("Bert", "male")
        val fans = listOf(signUp("Cleo", "female"), signUp("Dana", "female"))
        for (fan in fans) {
            // With these three calls per fan, the Likes tab and the Favorites tab each list both
            // fans, as the assertions below check.
            call("extern/v/alldevices_likedb.php", "logid" to fan, "userid" to me)
            call("extern/v/alldevices_like.php", "logid" to me, "userid" to fan)
            call("extern/v/alldevices_likedb.php", "logid" to me, "userid" to fan)
        }
        val controller = tab(me, 1)
        val home = controller.get()
        val likes = list(home, R.id.recyclerViewLikes)
        // Only the part before the first comma is compared, because the row shows the name
        // followed by a comma and more. Sorting makes the check independent of the server's order.
        assertEquals(listOf("Cleo", "Dana"), names(likes, R.id.LikesTextNickname).map { it.substringBefore(",") }.sorted())
        // Without premium, tapping a like opens VIP instead of the profile.
        assertEquals(VIP::class.java.name, tapFirst(home, likes, R.id.cardviewLikes))

        home.findViewById<View>(R.id.textFavorites).performClick()
        val favorites = list(home, R.id.recyclerViewFavorites)
        assertEquals(2, favorites.adapter!!.itemCount)
        // The remove button is clicked twice before either dialog is answered, and then both
        // dialogs are clicked. The count still drops only from 2 to 1, so the second dialog for
        // the same row removes nothing more.
        val remove = favorites.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favoritesRemove)
        remove.performClick()
        val first = ShadowDialog.getLatestDialog()
        remove.performClick()
        click(first)
        click(ShadowDialog.getLatestDialog())
        assertEquals(1, favorites.adapter!!.itemCount)
        // The server has to agree: my ilike.php list keeps one user, and only the removed fan's
        // likeme.php list is empty.
        idleUntil { ids("android/ilike.php", me).size == 1 && fans.count { ids("android/likeme.php", it).isEmpty() } == 1 }

        prefs.edit().putLong("le_premium", call("android/do/timestamp.php").toLong() + 1000).putBoolean("VIPjustPurchased", true).apply()
        home.findViewById<View>(R.id.textLikes).performClick()
        controller.pause().resume()
        idleUntil { !prefs.getBoolean("VIPjustPurchased", true) }
        // With premium and a profile picture set, tapping a like reaches Profile. Each failed tap
        // inside the wait takes its intent off the queue, so the loop simply taps again.
        prefs.edit().putString("le_profilpic", "1234567.jpg").apply()
        val premium = list(home, R.id.recyclerViewLikes)
        idleUntil { tapFirst(home, premium, R.id.cardviewLikes) == Profile::class.java.name }
        controller.pause().stop().destroy()
    }

    @Test
    fun visitorsAreListedWithThePremiumRuleOrSaidToBeNone() {
        val me = signUp("Eva", "female")
        // A fresh user has no visitors, so tab 2 shows IDnoVisitors.
        empty(me, 2, R.id.IDnoVisitors)

        listOf(signUp("Finn", "male"), signUp("Gero", "male")).forEach { call("extern/v/alldevices_visit.php", "logid" to it, "userid" to me) }
        val controller = tab(me, 2)
        val visitors = list(controller.get(), R.id.recyclerViewVisitors)
        assertEquals(listOf("Finn", "Gero"), names(visitors, R.id.VisitorsTextNickname).map { it.substringBefore(",") }.sorted())
        // In this test le_profilpic is not set, and tapping a visitor opens YouNeedProfileImage.
        // The likes test sets it and gets Profile.
        assertEquals(YouNeedProfileImage::class.java.name, tapFirst(controller.get(), visitors, R.id.cardviewVisitors))
        controller.pause().stop().destroy()
    }

    @Test
    fun contactsShowNewMessagesOpenChatsAndCanBeRemoved() {
        val me = signUp("Hugo", "male")
        empty(me, 3, R.id.noChats)

        val her = signUp("Ines", "female")
        // One message from Ines makes her the only contact, and her row shows new_msg in place of
        // a last-online text.
        call("extern/v/alldevices_chatsend.php", "logid" to her, "userid" to me, "text" to "hello")
        val controller = tab(me, 3)
        val home = controller.get()
        val contacts = list(home, R.id.recyclerViewContacts)
        val row = contacts.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Ines", row.findViewById<TextView>(R.id.text_nickname_contacts).text.toString())
        assertEquals(context.getString(R.string.new_msg), row.findViewById<TextView>(R.id.text_newmsg_or_lastonline_contacts).text.toString())
        row.findViewById<View>(R.id.goprofile_contacts).performClick()
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(Messages::class.java.name, chat.component!!.className)
        // The chat is opened with the partner's id and nickname in the extras "userid" and
        // "nickname", the same extras that chat() below supplies.
        assertEquals(listOf(her, "Ines"), listOf(chat.getStringExtra("userid"), chat.getStringExtra("nickname")))

        row.findViewById<View>(R.id.removecontact).performClick()
        click(ShadowDialog.getLatestDialog())
        // Confirming the dialog empties the adapter at once. The server's contacts list is polled
        // because its removal can finish later.
        assertEquals(0, contacts.adapter!!.itemCount)
        idleUntil { JSONArray(call("android/contacts.php", "logid" to me)).length() == 0 }
        controller.pause().stop().destroy()
    }

    @Test
    fun contactsTellHowLongAgoSomeoneWasOnline() {
        // The last Contacts argument is the seconds since the contact was last online. The
        // expected texts show the rounding: 7200 / 3600 gives "2" hours, and 85999 / 3600 = 23.9
        // is cut to "23". 171999 still gives yesterday, while 172000 gives several days ago.
        val texts = listOf(60L, 1799L, 3599L, 7200L, 85999L, 171999L, 172000L).map { seconds ->
            val adapter = ContactsAdapter(context, mutableListOf(Contacts("x", "N", "offline", 0, 1, seconds))) {}
            // A FrameLayout serves as the parent, so the holder can be created and bound without a
            // RecyclerView.
            val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
            adapter.onBindViewHolder(holder, 0)
            holder.newmsgOrLastOnline.text.toString()
        }
        assertEquals(listOf(context.getString(R.string.now_online), context.getString(R.string.was_online_less_than_one_hour_ago),
            context.getString(R.string.was_online_one_hour_ago), context.getString(R.string.was_online_hours_ago, "2"),
            context.getString(R.string.was_online_hours_ago, "23"), context.getString(R.string.was_online_yesterday),
            context.getString(R.string.was_online_several_days_ago)), texts)
    }

    private fun chat(me: String, other: String, name: String): ActivityController<Messages> {
        logIn(me)
        val intent = Intent(context, Messages::class.java).putExtra("userid", other).putExtra("nickname", name).putExtra("image", "x")
        val controller = Robolectric.buildActivity(Messages::class.java, intent).setup()
        idleUntil { controller.get().findViewById<View>(R.id.messages_layout).visibility == View.VISIBLE }
        return controller
    }

    private fun send(messages: Messages, text: String) {
        messages.findViewById<EditText>(R.id.inputMsg).setText(text)
        messages.findViewById<View>(R.id.sendIt).performClick()
        // Messages sets disableSend while a send is pending. Waiting for it to clear lets the next
        // send or assertion see the outcome.
        idleUntil { !messages.disableSend }
    }

    /**
     * Each line is "me:" or "you:" followed by the text, as the assertions read it.
     */
    private fun lines(messages: Messages) = messages.messageslist.map { it.who + ":" + it.message }

    @Test
    fun messagesAreSentStoredForBothAndPolledByTheOther() {
        val me = signUp("Jana", "female")
        val him = signUp("Karl", "male")
        val mine = chat(me, him, "Karl")
        val messages = mine.get()
        assertEquals(context.getString(R.string.now_online), messages.findViewById<TextView>(R.id.contactStatusText).text.toString())
        // The angle brackets and ampersand check that the text comes back unchanged, both in the
        // list and in the bubble.
        send(messages, "Hi <Karl> & co")
        assertEquals(listOf("me:Hi <Karl> & co"), lines(messages))
        assertTrue(prefs.getLong("last_msg_sent_time", 0) > 0)
        // The bubble layout is bound by hand. For an own message the text goes to messageme, and
        // messageyou stays empty.
        val bubble = ChatAdapter.ViewHolder(messages.layoutInflater.inflate(R.layout.chat, null))
        messages.adapter.onBindViewHolder(bubble, 0)
        assertEquals(listOf("Hi <Karl> & co", ""), listOf(bubble.messageme.text.toString(), bubble.messageyou.text.toString()))
        messages.findViewById<View>(R.id.goToProfile).performClick()
        assertEquals(YouNeedProfileImage::class.java.name, shadowOf(messages).nextStartedActivity.component!!.className)
        mine.pause().stop()

        // After Jana leaves, Karl's contacts show one new message from her.
        assertEquals(1, JSONArray(call("android/contacts.php", "logid" to him)).getJSONObject(0).getInt("newmsg"))
        val theirsController = chat(him, me, "Jana")
        val theirs = theirsController.get()
        assertEquals(listOf("you:Hi <Karl> & co"), lines(theirs))
        call("extern/v/alldevices_chatsend.php", "logid" to me, "userid" to him, "text" to "Still there?")
        // A message sent from the server side reaches the open chat only by polling, so this wait
        // is given 15 instead of the default.
        idleUntil(15) { lines(theirs).size == 2 }
        assertEquals("you:Still there?", lines(theirs)[1])
        theirsController.pause().stop()
    }

    @Test
    fun chatsSayAFailedLoadSendWithoutTheProfileAndPollOnlyWhileShown() {
        val me = signUp("Olaf", "male")
        val her = signUp("Pina", "female")
        logIn(me)
        val intent = Intent(context, Messages::class.java).putExtra("userid", her).putExtra("nickname", "Pina").putExtra("image", "x")
        // Inside relay, requests containing mach=loadfile fail. The asserted toast and the
        // finishing activity show how Messages handles that.
        relay({ "mach=loadfile" in it }) {
            val failed = Robolectric.buildActivity(Messages::class.java, intent).setup().get()
            idleUntil { failed.isFinishing }
            assertEquals(context.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        }
        // While profile.php fails, the chat still opens and a message still gets sent.
        relay({ "profile.php" in it }) {
            val controller = chat(me, her, "Pina")
            send(controller.get(), "Hi")
            assertEquals(listOf("me:Hi"), lines(controller.get()))
            controller.pause().stop()
        }

        // The chat is paused and stopped right after setup, but it still finishes its first load.
        val stopped = Robolectric.buildActivity(Messages::class.java, intent).setup().pause().stop()
        idleUntil { stopped.get().findViewById<View>(R.id.messages_layout).visibility == View.VISIBLE }
        call("extern/v/alldevices_chatsend.php", "logid" to her, "userid" to me, "text" to "Hello")
        // The sleep gives a running poll 4000 ms of real time. The unread count of 1 then shows
        // that the stopped chat fetched nothing.
        Thread.sleep(4000)
        assertEquals(1, JSONObject(call("extern/v/android_newmsg.php", "logid" to me)).getInt("answer"))
        stopped.start()
        // "me:Hi" was stored on the server by the earlier block. Once started again, the chat
        // fetches Hello as well.
        idleUntil { lines(stopped.get()) == listOf("me:Hi", "you:Hello") }
        stopped.stop()
    }

    @Test
    fun messagesRefuseLongTextsSixInARowAndBlockedChats() {
        val me = signUp("Lars", "male")
        val her = signUp("Mona", "female")
        // Two incoming messages, m0 and m1, open the chat.
        repeat(2) { call("extern/v/alldevices_chatsend.php", "logid" to her, "userid" to me, "text" to "m$it") }
        val controller = chat(me, her, "Mona")
        val messages = controller.get()
        // 501 characters are refused with a dialog, and nothing is added.
        messages.findViewById<EditText>(R.id.inputMsg).setText("x".repeat(501))
        messages.findViewById<View>(R.id.sendIt).performClick()
        assertEquals("Too much text", dialogText())
        click(ShadowDialog.getLatestDialog())
        for (i in 1..5) send(messages, "me$i")
        // 2 incoming messages plus 5 sent gives 7 lines. A sixth send in a row without an answer
        // is refused, and the list stays at 7.
        assertEquals(7, messages.messageslist.size)
        send(messages, "me6")
        assertEquals(context.getString(R.string.wait_till_this_user_answers), dialogText())
        assertEquals(7, messages.messageslist.size)
        click(ShadowDialog.getLatestDialog())

        val other = signUp("Nina", "female")
        // Nina blocks Lars before he opens the chat, so his send ends in a dialog and lists
        // nothing.
        call("extern/v/alldevices_block.php", "logid" to other, "userid" to me)
        controller.pause().stop()
        val blockedController = chat(me, other, "Nina")
        val blocked = blockedController.get()
        blocked.findViewById<EditText>(R.id.inputMsg).setText("hello?")
        blocked.findViewById<View>(R.id.sendIt).performClick()
        idleUntil { dialogText() == "This user has blocked you" }
        assertEquals(0, blocked.messageslist.size)
        blockedController.pause().stop()

        prefs.edit().putBoolean("closeMessagesActivity", true).apply()
        val closing = Robolectric.buildActivity(Messages::class.java, Intent(context, Messages::class.java).putExtra("userid", her)).create()
        // The flag is written again between create and start, so it is true when start runs,
        // whatever create did with it.
        prefs.edit().putBoolean("closeMessagesActivity", true).apply()
        closing.start()
        assertTrue(closing.get().isFinishing)
    }
}
