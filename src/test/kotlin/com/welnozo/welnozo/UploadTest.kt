/*
 * These Robolectric tests cover UploadImage with native graphics, so bitmaps hold real pixels, and
 * with a MediaStore shadow that decodes the picture behind a content Uri. photo builds a JPEG
 * whose colored ends a correct 3:4 crop must remove. upload starts UploadImage with "from" and
 * "do" extras, waits for the activity it starts for a result, and lets the test answer it. pick
 * answers as a gallery with a registered stream. stored then downloads the picture the server
 * keeps for le_profilpic in one of its sizes, so the sizes and colors can be checked.
 */
package com.welnozo.welnozo

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.support.media.ExifInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [UploadTest.DeviceMediaStore::class])
class UploadTest : AppTest() {

    /** The device's media store, which decodes the picture behind a Uri for real. */
    @Implements(MediaStore.Images.Media::class)
    class DeviceMediaStore {
        companion object {
            @JvmStatic
            @Implementation
            fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    /** A JPEG with red and blue bands at the two ends a 3:4 middle crop cuts away, green between. */
    private fun photo(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.GREEN)
        val paint = Paint()
        // In landscape, the 40 px bands sit at the left and right. For 400x300, a 3:4 middle crop
        // keeps x from 87.5 to 312.5, so both bands at 0–40 and 360–400 fall outside it.
        if (width > height) {
            paint.color = Color.RED; canvas.drawRect(0f, 0f, 40f, height.toFloat(), paint)
            paint.color = Color.BLUE; canvas.drawRect(width - 40f, 0f, width.toFloat(), height.toFloat(), paint)
        } else {
            // In portrait, red covers the top 20 px and blue the bottom 40. For 300x500, the 3:4
            // crop keeps rows 50–450, which cuts both bands away.
            paint.color = Color.RED; canvas.drawRect(0f, 0f, width.toFloat(), 20f, paint)
            paint.color = Color.BLUE; canvas.drawRect(0f, height - 40f, width.toFloat(), height.toFloat(), paint)
        }
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The orientation tag is written into the saved file after compressing, because compress
        // writes no EXIF orientation.
        ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return file
    }

    private fun upload(from: String, action: String, result: (UploadImage, Intent) -> Unit): UploadImage {
        val intent = Intent(context, UploadImage::class.java).putExtra("from", from).putExtra("do", action)
        val activity = Robolectric.buildActivity(UploadImage::class.java, intent).setup().get()
        var asked: Intent? = null
        // Plain startActivity records requestCode -1, so the filter waits for a real
        // startActivityForResult.
        idleUntil { asked = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.intent; asked != null }
        result(activity, asked!!)
        return activity
    }

    private fun pick(from: String, file: File) = upload(from, "pick_gallery") { activity, asked ->
        assertEquals(Intent.ACTION_CHOOSER, asked.action)
        // The hash of the temp file's name gives each photo its own Uri, and reads of that Uri
        // return the file's bytes.
        val uri = Uri.parse("content://media/external/images/media/" + file.name.hashCode())
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Request code 1 answers the gallery pick; the camera test below answers with 2.
        activity.onActivityResult(1, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun stored(size: String) = ImageIO.read(ByteArrayInputStream(URL("${server}extern/v/bilder/$size/${prefs.getString("le_profilpic", "")}").readBytes()))

    /**
     * rgb is packed ARGB, so green is bits 8–15, red bits 16–23 and blue bits 0–7. Thresholds are
     * used instead of exact values because JPEG shifts colors slightly.
     */
    private fun isGreen(rgb: Int) = (rgb shr 8 and 255) > 150 && (rgb shr 16 and 255) < 100 && (rgb and 255) < 100

    @Test
    fun pickedPicturesAreCroppedToThreeByFourUploadedInThreeSizesAndBecomeTheProfilePicture() {
        val me = signUp("Olga", "female")
        logIn(me)
        for ((width, height) in listOf(400 to 300, 300 to 500)) {
            val activity = pick("AskUploadProfileImage", photo(width, height))
            idleUntil { activity.isFinishing }
            assertEquals(Home::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            val mitte = stored("mitte")
            // Both shapes come out as 720x960 in mitte, which is 3:4. The corners 2 px inside each
            // edge must be green, which shows the red and blue bands were cropped.
            assertEquals(listOf(720, 960), listOf(mitte.width, mitte.height))
            for ((x, y) in listOf(2 to 2, 717 to 2, 2 to 957, 717 to 957)) assertTrue("$width x $height at $x,$y", isGreen(mitte.getRGB(x, y)))
            assertEquals(listOf(240, 320), stored("klein").let { listOf(it.width, it.height) })
            // klein is 240x320, while normal keeps the photo's own size uncropped.
            assertEquals(listOf(width, height), stored("normal").let { listOf(it.width, it.height) })
        }
        val settings = JSONObject(call("android/settings.php", "logid" to me))
        // The gallery reply is comma-separated, and two uploads give two entries.
        assertEquals(2, call("android/gallery.php", "userid" to me).split(",").size)
        assertTrue(settings.getString("profilpic") != "nopic")

        val turned = pick("AddPhoto", photo(400, 300, ExifInterface.ORIENTATION_ROTATE_90))
        idleUntil { turned.isFinishing }
        // A 400x300 photo tagged ROTATE_90 is stored upright as 300x400.
        assertEquals(listOf(300, 400), stored("normal").let { listOf(it.width, it.height) })
        assertTrue(prefs.getBoolean("update_pics", false))
    }

    @Test
    fun failedUploadsSaySoAndKeepTheStoredPicture() {
        logIn(signUp("Sina", "female"))
        // The test is run once for each failing upload step. Either one must show the toast, keep
        // the activity open and leave le_profilpic at "nopic".
        for (failing in listOf("android_bildupload.php", "update_db_bildname.php")) {
            ShadowToast.reset()
            relay({ failing in it }) {
                val activity = pick("AddPhoto", photo(400, 300))
                idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.something_went_wrong) }
                assertFalse(activity.isFinishing)
            }
            assertEquals("nopic", prefs.getString("le_profilpic", null))
        }
    }

    @Test
    fun takenPhotoComesFromTheCameraAppAndTheMediaStore() {
        logIn(signUp("Pia", "female"))
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // Registering a camera activity gives ACTION_IMAGE_CAPTURE a target to resolve to.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val file = photo(600, 800)
        var saved: File? = null
        val activity = upload("AddPhoto", "take_photo") { activity, asked ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
            val target = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The test acts as the camera. It finds the file path behind EXTRA_OUTPUT through the
            // DATA column and writes the photo there. It then answers RESULT_OK with no data
            // intent, since the picture is already in that file.
            val cursor = context.contentResolver.query(target, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            saved = File(cursor.apply { moveToFirst() }.getString(0)).apply { parentFile!!.mkdirs() }
            file.copyTo(saved!!)
            activity.onActivityResult(2, Activity.RESULT_OK, null)
        }
        idleUntil { activity.isFinishing }
        assertEquals(listOf(600, 800), stored("normal").let { listOf(it.width, it.height) })
        // After the upload, the file the camera wrote is gone.
        assertTrue(!saved!!.exists())
    }

    @Test
    fun bannedUsersAndCancelledPicksGoBack() {
        val me = signUp("Rosa", "female")
        logIn(me)
        val cancelled = upload("AskUploadProfileImage", "pick_gallery") { activity, _ -> activity.onActivityResult(1, Activity.RESULT_CANCELED, null) }
        // Cancelling a pick that came from AskUploadProfileImage goes back to that screen.
        assertEquals(AskUploadProfileImage::class.java.name, shadowOf(cancelled).nextStartedActivity.component!!.className)

        call("admin/ban.php", "id" to me, "minutes" to 90)
        val intent = Intent(context, UploadImage::class.java).putExtra("from", "AddPhoto").putExtra("do", "pick_gallery")
        val banned = Robolectric.buildActivity(UploadImage::class.java, intent).setup().get()
        idleUntil { dialogText() != null }
        // A 90-minute ban shows 1 hour and 30 minutes, or 29 minutes once a few seconds have
        // passed since the ban.
        assertTrue(dialogText()!!, dialogText() == context.getString(R.string.banned, "1", "29") || dialogText() == context.getString(R.string.banned, "1", "30"))
        click(ShadowDialog.getLatestDialog())
        assertTrue(banned.isFinishing)
    }
}
