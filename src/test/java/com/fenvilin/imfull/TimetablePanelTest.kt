/*
 * Drives the timetable panel of MainActivity end to end against a Backend reset before each test,
 * then checks the pieces it rests on directly: ImageCropMath for crop rectangles, ImageCodec for
 * JPEG size limits, and TtStore for the offline snapshot, the draft and the image cache. The UI
 * tests sign in first so that Store holds a session when MainActivity is built. They then open the
 * panel through its drawer button and poll with waitUntil, because server calls finish off the
 * main thread. The dialog helpers always act on the newest dialog, so each add or confirm must
 * come right after the click that opened that dialog.
 */
package com.fenvilin.imfull

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvilin.imfull.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Random

/** The timetable panel, and the image rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimetablePanelTest {

    /**
     * Backend is shared by all tests, so its state is reset here; without the reset, courses,
     * images and sessions from an earlier test would show up in these lists.
     */
    @Before fun setUp() { freshBackend() }


    /**
     * Each row comes through row(), which first measures the list and lays it out 20000 px high,
     * so every adapter position has a bound view even though no frame is drawn.
     */
    private fun titles(a: Activity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.ttList)
        return (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.ttTitle).text.toString() }
    }

    /**
     * Presses the positive button of the latest dialog; it fails with a cast error if that dialog
     * is not an appcompat AlertDialog.
     */
    private fun okDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Counts the alarms held by the shadow AlarmManager, which is how the tests see the reminders
     * the panel has scheduled.
     */
    private fun alarms() = shadowOf(appCtx.getSystemService(AlarmManager::class.java)).scheduledAlarms.size

    /**
     * Fields fill the dialog's EditTexts in layout order, so a caller passes empty strings to step
     * over inputs it leaves blank; passing more fields than there are inputs throws.
     */
    private fun add(a: Activity, vararg fields: String, event: Boolean = false) {
        a.findViewById<Button>(R.id.ttAddBtn).performClick()
        // Index 1 is the second RadioButton in layout order, which marks the entry as an event
        // rather than a course.
        if (event) dialogViews<RadioButton>()[1].isChecked = true
        val inputs = dialogViews<EditText>()
        fields.forEachIndexed { i, v -> inputs[i].setText(v) }
        okDialog()
    }

    /**
     * Writes a solid-colour PNG of exactly w by h pixels, so the crop test can predict the output
     * size.
     */
    private fun photo(w: Int, h: Int): File = File.createTempFile("photo", ".png").apply {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.rgb(30, 90, 200))
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun addMuteDeleteImportOfflineAndClear() {
        signIn("21050051", "沈一")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(main, "课表")
        // Opening the panel asks for WRITE_CALENDAR; only the request is checked, and no grant is
        // given.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_CALENDAR))

        add(main, "高等数学", "1", "08:00", "09:35", "6教 201", "李老师")
        // Day 9 is refused, so three adds leave only two entries.
        add(main, "高等数学", "9", "08:00", "09:35")                       // day out of range: refused
        // An event leaves the course inputs blank and puts its date and time in the seventh input;
        // the far-future time keeps its reminder schedulable.
        add(main, "课程设计报告", "", "", "", "", "", "2099-01-01 12:00", event = true)
        waitUntil { titles(main).size == 2 }
        waitUntil { alarms() == 2 }
        val row = main.findViewById<RecyclerView>(R.id.ttList).row(0)
        // Day 1 renders as 周一, and the time range, room and teacher follow, joined with a middle
        // dot.
        assertEquals("周一 · 08:00-09:35 · 6教 201 · 李老师", row.findViewById<TextView>(R.id.ttSub).text.toString())

        // A tap on a course toggles its mute, which shows as the 🔕 prefix on the title.
        main.findViewById<RecyclerView>(R.id.ttList).row(0).performClick()
        waitUntil { titles(main)[0] == "🔕 高等数学" }
        // Long-pressing the event row asks for confirmation; after the delete, one entry and one
        // alarm remain.
        main.findViewById<RecyclerView>(R.id.ttList).row(1).performLongClick()
        okDialog()
        waitUntil { titles(main) == listOf("🔕 高等数学") }
        waitUntil { alarms() == 1 }

        // timetable image: picked, copied, cropped in ImageCropActivity, kept as draft, uploaded
        main.findViewById<Button>(R.id.ttImageBtn).performClick()
        // nextForResult skips other started activities, such as the permission request, until the
        // gallery pick appears.
        val pick = nextForResult(main) { it.action == Intent.ACTION_GET_CONTENT }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(800, 600))))
        // After the pick, the panel starts ImageCropActivity for a result; the test builds a real
        // activity from that intent.
        val cropStart = nextForResult(main) { it.component?.className == ImageCropActivity::class.java.name }
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, cropStart.intent).setup().get()
        val buttons = allViews(crop.window.decorView).filterIsInstance<Button>()
        // A 1:1 crop of the 800x600 photo keeps the shorter side, so the JPEG decodes as 600x600.
        buttons.first { it.text == "1:1" }.performClick()
        buttons.first { it.text == "确认裁剪" }.performClick()
        val result = shadowOf(crop).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        val cropped = result.getStringExtra("dataUrl")!!
        // The JPEG bytes are the Base64 text after the data URL's base64, prefix; flag 0 is
        // Base64.DEFAULT.
        val jpeg = android.util.Base64.decode(cropped.substringAfter("base64,"), 0)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(600, bmp.width)
        assertEquals(600, bmp.height)
        // Returning the crop result makes the panel upload the image; once that is done, the draft
        // is gone and the strip shows one image.
        shadowOf(main).receiveResult(cropStart.intent, Activity.RESULT_OK, result)
        waitUntil { main.findViewById<LinearLayout>(R.id.ttImageStripList).childCount == 1 }
        assertNull(TtStore.loadDraft(appCtx))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ttImageStrip).visibility)
        val file = TtStore.loadSnapshot(appCtx)!!.images[0].file
        // The image file is cached locally after the upload, so this polls until TtStore can find
        // it.
        waitUntil { TtStore.localImageFile(appCtx, file) != null }

        // the server can't be had: the kept snapshot shows
        Backend.endSessions("21050051")
        main.findViewById<Button>(R.id.refreshBtn).performClick()
        waitUntil { main.findViewById<TextView>(R.id.subText).text == "离线：显示上次保存的课表" }
        assertEquals(listOf("🔕 高等数学"), titles(main))
        assertEquals(1, main.findViewById<LinearLayout>(R.id.ttImageStripList).childCount)
    }

    /**
     * A draft already in TtStore is uploaded as soon as the panel opens; the clear button then
     * empties the server, the alarms and the snapshot together.
     */
    @Test fun leftDraftUploadsOnOpenAndClearEmptiesAll() {
        signIn("21050052", "韩二")
        val token = Store.token(appCtx)
        ImApi.ttAdd(token, org.json.JSONObject().put("title", "英语").put("day", 3).put("start", "10:00").put("end", "11:35"))
        val jpeg = java.io.ByteArrayOutputStream().also { photo(200, 100).let { f -> BitmapFactory.decodeFile(f.path) }
            .compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // Base64 flag 2 is NO_WRAP, so the data URL has no line breaks.
        TtStore.saveDraft(appCtx, "data:image/jpeg;base64," + android.util.Base64.encodeToString(jpeg, 2), "gallery")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openPanel(main, "课表")
        waitUntil { TtStore.loadDraft(appCtx) == null && main.findViewById<LinearLayout>(R.id.ttImageStripList).childCount == 1 }
        // The single course added through ImApi accounts for the one alarm.
        waitUntil { alarms() == 1 }

        main.findViewById<Button>(R.id.ttClearBtn).performClick()
        okDialog()
        // Clearing asks for confirmation. Afterwards the server returns empty course and image
        // lists, while the local snapshot still exists but holds no courses.
        waitUntil { titles(main).isEmpty() && alarms() == 0 }
        val tt = ImApi.timetable(token).json!!
        assertEquals(0, tt.getJSONArray("courses").length())
        assertEquals(0, tt.getJSONArray("images").length())
        assertEquals(0, TtStore.loadSnapshot(appCtx)!!.courses.size)
    }

    /**
     * cropRect takes a width, a height, an aspect ratio or null, and two pan values, and returns
     * left, top, width and height. Pan 0 centres the crop, -1 and 1 reach the edges, and larger
     * values are clamped: at 800x600 and 1:1 the free width is 200, so pan 0 gives left 100, -1
     * gives 0 and 5 gives 200. At 16:9 the height is 800/16*9 = 450, and pan 1 puts the top at
     * 150. A null ratio keeps the whole image, while a 60 px high strip or a zero-width image
     * gives null.
     */
    @Test fun cropMathKeepsRatioPansAndRefusesSlivers() {
        assertEquals(ImageCropMath.CropRect(0, 0, 800, 600), ImageCropMath.cropRect(800, 600, null, 1f, 1f))
        assertEquals(ImageCropMath.CropRect(100, 0, 600, 600), ImageCropMath.cropRect(800, 600, 1f, 0f, 0f))
        assertEquals(ImageCropMath.CropRect(0, 0, 600, 600), ImageCropMath.cropRect(800, 600, 1f, -1f, 0f))
        assertEquals(ImageCropMath.CropRect(200, 0, 600, 600), ImageCropMath.cropRect(800, 600, 1f, 5f, 0f))
        assertEquals(ImageCropMath.CropRect(0, 150, 800, 450), ImageCropMath.cropRect(800, 600, 16f / 9f, 0f, 1f))
        assertNull(ImageCropMath.cropRect(1000, 60, 1f, 0f, 0f))
        assertNull(ImageCropMath.cropRect(0, 600, 1f, 0f, 0f))
    }

    /**
     * Confirming with no ratio chosen crops the whole image, and the preview's bitmap must still
     * be unrecycled afterwards.
     */
    @Test fun cropOfTheWholeImageLeavesThePreviewIntact() {
        val f = File.createTempFile("crop", ".png").apply {
            outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java,
            Intent(appCtx, ImageCropActivity::class.java).putExtra("sourcePath", f.path)).setup().get()
        val preview = allViews(crop.window.decorView).filterIsInstance<android.widget.ImageView>().single()
        allViews(crop.window.decorView).filterIsInstance<Button>().first { it.text == "确认裁剪" }.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        assertFalse((preview.drawable as android.graphics.drawable.BitmapDrawable).bitmap.isRecycled)
    }

    /**
     * encodeTtDataUrl reports the size, quality and edge limit it settled on. A small plain image
     * passes at the first step, quality 80 with edge 1280, at its own size.
     */
    @Test fun codecStepsDownQualityThenEdgeUntilUnderTheLimit() {
        val small = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val r1 = ImageCodec.encodeTtDataUrl(small)
        assertEquals(listOf(300, 200, 80, 1280), listOf(r1.width, r1.height, r1.quality, r1.maxEdge))

        // Seeded random pixels, forced opaque, compress poorly, so a 1280x960 image cannot meet
        // the limit at edge 1280. The codec drops to edge 1024, scaling the longer side to 1024,
        // with a quality from 70 down to 50.
        val rnd = Random(7)
        val noisy = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)
        val px = IntArray(1280 * 960) { rnd.nextInt() or (0xFF shl 24) }
        noisy.setPixels(px, 0, 1280, 0, 0, 1280, 960)
        val r2 = ImageCodec.encodeTtDataUrl(noisy)
        assertEquals(1024, maxOf(r2.width, r2.height))
        assertEquals(1024, r2.maxEdge)
        assertTrue(r2.quality in listOf(70, 60, 50))
        assertTrue(r2.dataUrl.startsWith("data:image/jpeg;base64,"))
    }

    /**
     * Course and TtImage are compared by equality after a round trip through TtStore, so every
     * field must survive the snapshot. The image path holds a slash and a space, and cacheImage
     * returns the local name that saveSnapshot maps it to. A later saveDraft replaces the earlier
     * one, and clearAll removes the draft, the snapshot and the cached files alike.
     */
    @Test fun snapshotAndDraftRoundTrip() {
        val c = Course("c1", 2, "08:00", "09:35", "物理", "3教", "王老师", "1-2节", true, "course", 0, 5, "manual")
        val e = Course("e1", 0, "", "", "实验报告", "", "", "", false, "event", 99_000L)
        val img = TtImage("i1", "f/a b.jpg", "image/jpeg", 9)
        assertNull(TtStore.localImageFile(appCtx, img.file))
        val name = TtStore.cacheImage(appCtx, img.file, byteArrayOf(1, 2, 3))
        TtStore.saveSnapshot(appCtx, listOf(c, e), listOf(img), mapOf(img.file to name))
        val snap = TtStore.loadSnapshot(appCtx)!!
        assertEquals(listOf(c, e), snap.courses)
        assertEquals(listOf(img), snap.images)
        assertTrue(TtStore.localImageFile(appCtx, img.file)!!.readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        assertNull(TtStore.loadDraft(appCtx))
        TtStore.saveDraft(appCtx, "data:image/jpeg;base64,AAAA", "camera", "i1")
        assertEquals("i1", TtStore.loadDraft(appCtx)!!.replaceId)
        TtStore.saveDraft(appCtx, "data:image/jpeg;base64,BBBB", "gallery")
        assertEquals("data:image/jpeg;base64,BBBB", TtStore.loadDraft(appCtx)!!.dataUrl)
        TtStore.clearAll(appCtx)
        assertNull(TtStore.loadDraft(appCtx))
        assertNull(TtStore.loadSnapshot(appCtx))
        assertNull(TtStore.localImageFile(appCtx, img.file))
    }
}
