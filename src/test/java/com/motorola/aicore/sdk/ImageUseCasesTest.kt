/*
 * Drives the image-related models through the service registered before each test: generation,
 * captioning, object detection, face search, natural-language image search and magic playlists.
 * Inputs are built locally: bitmap fills a solid colour, png encodes it, and file writes that PNG
 * to a temp file and returns its URI. Each test binds, idles, sends requests and idles again, then
 * reads replies by position, so the order of calls fixes which index each assertion reads. Results
 * are decoded back into bitmaps or JSON to check colours, sizes, boxes and ids.
 */
package com.motorola.aicore.sdk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Size
import com.motorola.actioncore.StandIns
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.facesearch.FaceSearchModel
import com.motorola.aicore.sdk.facesearch.callback.FaceSearchCallback
import com.motorola.aicore.sdk.imagecaption.ImageCaptionModel
import com.motorola.aicore.sdk.imagecaption.callback.ImageCaptionCallback
import com.motorola.aicore.sdk.imagegeneration.ImageGenerationModel
import com.motorola.aicore.sdk.imagegeneration.ImageGenerationType
import com.motorola.aicore.sdk.imagegeneration.callback.ImageGenerationCallback
import com.motorola.aicore.sdk.magicplaylist.MagicPlaylistModel
import com.motorola.aicore.sdk.magicplaylist.callback.MagicPlaylistCallback
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.nlimagesearch.AccuracyMode
import com.motorola.aicore.sdk.nlimagesearch.NLImageSearchModel
import com.motorola.aicore.sdk.nlimagesearch.callback.NLImageSearchCallback
import com.motorola.aicore.sdk.objectdetection.ObjectDetectionModel
import com.motorola.aicore.sdk.objectdetection.callback.ObjectDetectionCallback
import com.motorola.aicore.standin.StandInState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageUseCasesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun register() = StandIns.register(app)

    /**
     * Solid-colour ARGB_8888 bitmap, 8 by 6 unless other sizes are given.
     */
    private fun bitmap(color: Int, width: Int = 8, height: Int = 6) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the bytes.
     */
    private fun png(bitmap: Bitmap) = java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * The temp file is left in place, and its file URI is what URI-based requests read.
     */
    private fun file(color: Int): Uri = Uri.fromFile(File.createTempFile("image", ".png").apply { writeBytes(png(bitmap(color))) })

    /**
     * Language and support answers go to their own lists, so results holds only generation, meta
     * and usage replies.
     */
    class Generation : Recorder(), ImageGenerationCallback {
        val languages = mutableListOf<List<String>>()
        val supported = mutableListOf<Boolean>()
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onImageGenerationResult(result: OutputData?) = result(result)
        override fun onIsLanguageCodeSupportedResult(result: Boolean) { supported += result }
        override fun onAvailableLanguageCodes(result: List<String>) { languages += result }
        override fun onImageGenerationError(exception: Exception) = error(exception)
    }

    @Test
    fun imageGeneration() {
        val model = ImageGenerationModel(app)
        val callback = Generation()
        model.bindToService(callback)
        StandIns.idle()
        // Requests two 16x12 stickers. Both decoded images must be 16 wide, the first red at (3,3)
        // and the second a different colour there.
        val jobId = model.generateImage("a red apple", Size(16, 12), outputNumber = 2, type = ImageGenerationType.STICKER)
        // The URI request must come back blue, and the byte request must come back 5 wide, its
        // requested size.
        model.generateImageFromImage(uri = file(Color.BLUE), size = Size(4, 4))
        model.generateImageFromImage(mime = "image/png", byteArray = png(bitmap(Color.GREEN)), size = Size(5, 5))
        model.getAvailableLanguageCodes()
        model.isLanguageCodeSupported("de")
        model.getMetaInfo()
        model.getUsageInformation()
        StandIns.idle()

        assertEquals(jobId, callback.results[0]!!.jobId)
        val images = callback.results[0]!!.data!!.blob!!.map { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size) }
        assertEquals(listOf(16, 16), images.map { it.width })
        assertEquals(Color.RED, images[0].getPixel(3, 3))
        assertTrue(images[1].getPixel(3, 3) != images[0].getPixel(3, 3))
        val fromUri = callback.results[1]!!.data!!.blob!!.single().bytes
        assertEquals(Color.BLUE, BitmapFactory.decodeByteArray(fromUri, 0, fromUri.size).getPixel(1, 1))
        val fromBytes = callback.results[2]!!.data!!.blob!!.single().bytes
        assertEquals(5, BitmapFactory.decodeByteArray(fromBytes, 0, fromBytes.size).width)
        assertTrue("de" in callback.languages.single())
        assertEquals(listOf(true), callback.supported)
        // results[3] is the meta info reply, and it lists maxOutputNumber.
        assertTrue(callback.results[3]!!.data!!.text!!.single().contains("maxOutputNumber"))
        assertEquals("usage_information_ready", callback.last().status)
        // With neither a uri nor bytes, generateImageFromImage throws IllegalArgumentException
        // synchronously.
        assertThrows(IllegalArgumentException::class.java) { model.generateImageFromImage(size = Size(1, 1)) }
    }

    class Captions : Recorder(), ImageCaptionCallback {
        val languages = mutableListOf<List<String>>()
        override fun onImageCaptionResult(result: OutputData?) = result(result)
        override fun onAvailableLanguageCodes(result: List<String>) { languages += result }
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onImageCaptionError(exception: Exception?) = error(exception)
    }

    @Test
    fun imageCaption() {
        val model = ImageCaptionModel(app)
        val callback = Captions()
        model.bindToService(callback)
        StandIns.idle()
        model.generateTextFromImage(file(Color.YELLOW), "en")
        model.generateTextFromImage("image/png", png(bitmap(Color.BLUE, 3, 2)), "en")
        model.getAvailableLanguageCodes()
        model.getUsageInformation()
        StandIns.idle()
        // Captions give size and main colour: the file image is the default 8x6 yellow, the byte
        // image 3x2 blue.
        assertEquals("A 8x6 image, mostly yellow.", callback.results[0]!!.data!!.text!!.single())
        assertEquals("A 3x2 image, mostly blue.", callback.results[1]!!.data!!.text!!.single())
        assertTrue("en" in callback.languages.single())
        assertEquals("usage_information_ready", callback.last().status)
    }

    @Test
    fun loginRequiredIsReadForItsOwnUseCase() {
        // Login is required only for IMAGE_CAPTION, so the generation model must report false.
        StandInState.loginRequired += UseCase.IMAGE_CAPTION
        assertTrue(ImageCaptionModel(app).isLoginRequired())
        assertFalse(ImageGenerationModel(app).isLoginRequired())
    }

    @Test
    fun objectDetection() {
        val model = ObjectDetectionModel(app)
        val results = mutableListOf<OutputData?>()
        model.bindToService(object : ObjectDetectionCallback {
            override fun onObjectDetectionResult(result: OutputData?) { results += result }
            // Rethrowing makes any error fail the test.
            override fun onObjectDetectionError(exception: java.lang.Exception) = throw exception
            override fun onBindResult(result: AIConnectionState) {}
        })
        StandIns.idle()
        // White 20x10 scene with a red block over x 2..4, y 1..3 and a blue block over x 10..15, y
        // 5..8.
        val scene = bitmap(Color.WHITE, 20, 10).apply {
            for (x in 2..4) for (y in 1..3) setPixel(x, y, Color.RED)
            for (x in 10..15) for (y in 5..8) setPixel(x, y, Color.BLUE)
        }
        model.applyObjectDetection(scene)
        StandIns.idle()
        val boxes = JSONArray(results.single()!!.data!!.text!!.single())
        // Right and bottom are exclusive: red x 2..4 gives right 5 and y 1..3 gives bottom 4; blue
        // reaches x 15, giving right 16.
        assertEquals("""{"left":2,"top":1,"right":5,"bottom":4,"label":"red"}""", boxes.getJSONObject(0).toString())
        assertEquals("blue", boxes.getJSONObject(1).getString("label"))
        assertEquals(16, boxes.getJSONObject(1).getInt("right"))
    }

    class Faces : Recorder(), FaceSearchCallback {
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onFaceSearchResult(result: OutputData?) = result(result)
        override fun onFaceSearchError(exception: Exception) = error(exception)
    }

    @Test
    fun faceSearch() {
        val model = FaceSearchModel(app)
        val callback = Faces()
        model.bindToService(callback)
        StandIns.idle()
        val red = file(Color.RED)
        // Three embeddings, red, blue and red; the categories reply expects two people, so both
        // red images share one.
        listOf(red, file(Color.BLUE), file(Color.RED)).forEach { model.applyFaceEmbedding(it) }
        model.applyCluster()
        model.getAllCategories()
        model.updateCategory(1, "Ana", 2)
        model.search("an")
        model.getPeopleImage(1)
        model.getPeopleImageIds(1)
        model.mergePeopleCategory(listOf(1, 2))
        model.removePeopleFromCategory(1, listOf(3))
        model.getPeopleImageIds(1)
        model.deleteImages(listOf(2))
        model.getParsedImageIds()
        StandIns.idle()
        // Reply indexes follow call order: 0-2 embeddings, 3 cluster, 4 categories, 5 update, 6
        // search, 7 people image, 8 ids, 9 merge, 10 remove, 11 ids, 12 delete, 13 parsed ids.
        val texts = callback.results.map { it!!.data!!.text!!.single() }
        assertEquals(2, JSONArray(texts[4]).length())
        assertEquals("Ana", JSONArray(texts[6]).getJSONObject(0).getString("name"))
        // The people image of category 1 is the first red file's URI.
        assertEquals(red.toString(), JSONArray(texts[7]).getString(0))
        assertEquals("[1,3]", texts[8])
        // Merging appends category 2's image to category 1, giving [1,3,2]; removing 3 then leaves
        // [1,2], and deleting image 2 leaves parsed ids [1,3].
        assertEquals("[1,3,2]", JSONArray(texts[9]).getJSONObject(0).getJSONArray("imageIds").toString())
        assertEquals("[1,2]", texts[11])
        assertEquals("[1,3]", texts[13])
    }

    class Gallery : Recorder(), NLImageSearchCallback {
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onNLImageSearchResult(result: OutputData?) = result(result)
        override fun onNLImageSearchError(exception: Exception) = error(exception)
    }

    @Test
    fun naturalLanguageImageSearch() {
        val model = NLImageSearchModel(app)
        val callback = Gallery()
        model.bindToService(callback)
        StandIns.idle()
        // Both images share this epoch-millisecond time; the green one is given 0.0, 0.0 as its
        // location.
        val july2024 = 1720000000000L
        model.applyImageEmbedding(file(Color.RED), july2024, 45.0, 9.0)
        model.applyImageEmbedding(file(Color.GREEN), july2024, 0.0, 0.0)
        // Twelve replies are read in all, so after the two embeddings this loop fills indexes 2 to
        // 5 with four searches; only the last is expected to match both images.
        AccuracyMode.entries.forEach { model.applyNLImageSearch("red photos from july", it) }
        model.getImageWithoutLocationIds()
        model.updateImageLocation(2, 1.0, 1.0)
        model.getImageWithoutLocationIds()
        model.sendSyncDataRequest(listOf(1))
        model.getParsedImageIds()
        model.rebuild()
        StandIns.idle()
        val texts = callback.results.map { it!!.data!!.text!!.single() }
        assertEquals(listOf("[]", "[]", "[]", "[1,2]"), texts.subList(2, 6))
        // Sent after texts was captured, so its reply is checked through lastText and does not
        // shift the indexes read below.
        model.applyNLImageSearch("red july", AccuracyMode.ACCURACY_HIGH)
        StandIns.idle()
        assertEquals("[1]", callback.lastText())
        // Indexes 6 to 11 follow the call order: without-location ids, location update,
        // without-location ids, sync, parsed ids, then the rebuild summary counting one image.
        assertEquals(listOf("[2]", "{\"imageId\":2}", "[]", "[2]", "[1]"), texts.subList(6, 11))
        assertEquals(1, JSONObject(texts[11]).getInt("images"))
    }

    @Test
    fun imageSearchRequestsBeforeBindingFailWithTheirJobIds() {
        val callback = Gallery()
        val model = NLImageSearchModel(app)
        model.bindToService(callback)
        // Sent right after bindToService without idling, so all three are made before the bind
        // completes; each must still get a result carrying its own job id, plus an error.
        val jobs = setOf(model.getParsedImageIds(), model.getImageWithoutLocationIds(), model.rebuild())
        // The real sleep gives the delayed failure replies time to be posted before idle runs.
        Thread.sleep(400)
        StandIns.idle()
        assertEquals(jobs, callback.results.map { it!!.jobId }.toSet())
        assertEquals(3, callback.errors.size)
    }

    @Test
    fun magicPlaylist() {
        val model = MagicPlaylistModel(app)
        val results = mutableListOf<OutputData?>()
        model.bindToService(object : MagicPlaylistCallback {
            override fun onBindResult(result: AIConnectionState) {}
            override fun onMagicPlaylistResult(result: OutputData?) { results += result }
            override fun onMagicPlaylistError(exception: Exception) = throw exception
        })
        StandIns.idle()
        // Four tracks for a three-word prompt; the expected titles cycle through the capitalised
        // words and number each pass.
        val jobId = model.generateMagicPlaylistFromText("summer road trip", minimumNumberOfTracks = 4)
        StandIns.idle()
        assertEquals(jobId, results.single()!!.jobId)
        val tracks = JSONObject(results.single()!!.data!!.text!!.single()).getJSONArray("tracks")
        assertEquals(listOf("Summer 1", "Road 1", "Trip 1", "Summer 2"), (0 until 4).map { tracks.getJSONObject(it).getString("title") })
    }
}
