/*
 * Part of the stand-in of the outside AI service app: the image and media use cases (image
 * generation, image caption, object detection, face search, natural-language image search, magic
 * playlist), each answer computed from the images and text it was sent.
 */
package com.motorola.aicore.standin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.sdk.model.UseCase
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

object ImageAnswers {
    private val INVALID = listOf(Reply(FAILED, listOf("failed_input_invalid")))
    private val COLORS = mapOf(
        "black" to Color.BLACK, "white" to Color.WHITE, "red" to Color.RED, "green" to Color.GREEN,
        "blue" to Color.BLUE, "yellow" to Color.YELLOW, "cyan" to Color.CYAN, "magenta" to Color.MAGENTA,
        "gray" to Color.GRAY,
    )
    private val MONTHS = listOf("january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december")

    /** An image the face or image search was sent: its uri, main colour, and for the search its time and place. */
    private class Picture(val id: Int, val uri: Uri, val color: String, var time: Long = 0, var latitude: Double = 0.0, var longitude: Double = 0.0)

    /** A person of the face search: the images it was found in, and the name and relation it was given. */
    private class Person(val id: Long, val color: String, val imageIds: MutableSet<Int> = mutableSetOf(), var name: String = "", var relation: Int = 0)

    private val faces = linkedMapOf<Int, Picture>()
    private val people = linkedMapOf<Long, Person>()
    private val gallery = linkedMapOf<Int, Picture>()

    val answerers: Map<String, (InputData) -> List<Reply>> = mapOf(
        UseCase.IMAGE_GENERATION.intent to ::imageGeneration,
        UseCase.IMAGE_CAPTION.intent to ::imageCaption,
        UseCase.OBJECTDETECTION.intent to ::objectDetection,
        UseCase.FACE_SEARCH.intent to ::faceSearch,
        UseCase.NL_IMAGE_SEARCH.intent to ::imageSearch,
        UseCase.MAGIC_PLAYLIST.intent to ::magicPlaylist,
    )

    fun reset() {
        faces.clear()
        people.clear()
        gallery.clear()
    }

    private fun imageGeneration(input: InputData): List<Reply> {
        signInApproval(UseCase.IMAGE_GENERATION, input)?.let { return it }
        val json = input.json()
        return when (input.cmd) {
            "image", "IMAGE_TO_IMAGE" -> {
                val size = Regex("(\\d+)x(\\d+)").find(json.optString("size")) ?: return INVALID
                val (width, height) = size.destructured.toList().map { it.toInt() }
                val source = if (input.cmd == "IMAGE_TO_IMAGE") image(input) ?: return INVALID else null
                val prompt = json.optString("description", json.optString("userDescription"))
                val images = (0 until json.optInt("outputNumber", 1)).map { index -> BlobData("image/png", png(generate(width, height, prompt, index, source))) }
                listOf(Reply(COMPLETE, listOf(prompt), images))
            }
            "GET_AVAILABLE_LANGUAGES" -> languagesReply()
            "IS_LANGUAGE_SUPPORTED" -> languageSupportedReply(input)
            "GET_METAINFO" -> listOf(Reply(COMPLETE, listOf(JSONObject().put("styles", JSONArray(COLORS.keys)).put("maxOutputNumber", 4).toString())))
            "GET_USECASE_USAGE" -> usageReply(UseCase.IMAGE_GENERATION.intent)
            else -> INVALID
        }
    }

    private fun imageCaption(input: InputData): List<Reply> = when (input.cmd) {
        "IMAGE_TO_TEXT" -> {
            val bitmap = image(input)
            if (bitmap == null) INVALID else listOf(Reply(COMPLETE, listOf("A ${bitmap.width}x${bitmap.height} image, mostly ${mainColor(bitmap)}.")))
        }
        "GET_AVAILABLE_LANGUAGES" -> languagesReply()
        "GET_USECASE_USAGE" -> usageReply(UseCase.IMAGE_CAPTION.intent)
        else -> INVALID
    }

    /** A box for each connected region whose pixels differ from the background, the colour of the corner. */
    private fun objectDetection(input: InputData): List<Reply> {
        val bitmap = image(input) ?: return INVALID
        val background = bitmap.getPixel(0, 0)
        val seen = Array(bitmap.width) { BooleanArray(bitmap.height) }
        val boxes = JSONArray()
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            if (seen[x][y] || bitmap.getPixel(x, y) == background) continue
            var left = x; var top = y; var right = x; var bottom = y
            val queue = ArrayDeque(listOf(x to y))
            seen[x][y] = true
            while (queue.isNotEmpty()) {
                val (px, py) = queue.removeFirst()
                left = minOf(left, px); right = maxOf(right, px); top = minOf(top, py); bottom = maxOf(bottom, py)
                listOf(px - 1 to py, px + 1 to py, px to py - 1, px to py + 1).forEach { (nx, ny) ->
                    if (nx in 0 until bitmap.width && ny in 0 until bitmap.height && !seen[nx][ny] && bitmap.getPixel(nx, ny) != background) {
                        seen[nx][ny] = true
                        queue.add(nx to ny)
                    }
                }
            }
            boxes.put(JSONObject().put("left", left).put("top", top).put("right", right + 1).put("bottom", bottom + 1)
                .put("label", colorName(bitmap.getPixel(x, y))))
        }
        return listOf(Reply(COMPLETE, listOf(boxes.toString())))
    }

    private fun faceSearch(input: InputData): List<Reply> {
        val json = input.json()
        val ids = { runCatching { JSONArray(input.data?.text?.firstOrNull()).strings() }.getOrDefault(emptyList()) }
        return when (input.cmd) {
            "face_embedding" -> {
                val uri = input.data?.uris?.firstOrNull() ?: return INVALID
                val bitmap = read(uri) ?: return INVALID
                val picture = Picture(faces.size + 1, uri, mainColor(bitmap)).also { faces[it.id] = it }
                done(JSONObject().put("imageId", picture.id))
            }
            "face_cluster" -> {
                faces.values.forEach { picture ->
                    val person = people.values.firstOrNull { it.color == picture.color } ?: Person(people.size + 1L, picture.color).also { people[it.id] = it }
                    person.imageIds += picture.id
                }
                done(JSONObject().put("people", people.size))
            }
            "face_all_categories" -> done(JSONArray(people.values.map { person(it) }))
            "face_people_images" -> done(JSONArray(people[json.optLong("peopleId")]?.imageIds.orEmpty().mapNotNull { faces[it]?.uri?.toString() }))
            "face_people_image_ids" -> done(JSONArray(people[json.optLong("peopleId")]?.imageIds.orEmpty().toList()))
            "merge_people_category" -> {
                val merged = ids().mapNotNull { people[it.toLong()] }
                merged.drop(1).forEach { other -> merged.first().imageIds += other.imageIds; people.remove(other.id) }
                done(JSONArray(merged.take(1).map { person(it) }))
            }
            "remove_from_category" -> {
                val removed = json.optJSONArray("removeIds")?.strings().orEmpty().map { it.toInt() }
                people[json.optLong("peopleId")]?.imageIds?.removeAll(removed.toSet())
                done(JSONArray(removed))
            }
            "face_update_category" -> {
                val person = people[json.optLong("peopleId")] ?: return INVALID
                person.name = json.optString("name")
                person.relation = json.optInt("relation")
                done(person(person))
            }
            "face_search" -> done(JSONArray(people.values.filter { it.name.contains(json.optString("name"), ignoreCase = true) }.map { person(it) }))
            "delete_images" -> {
                val deleted = ids().map { it.toInt() }.filter { faces.remove(it) != null }
                people.values.forEach { it.imageIds.removeAll(deleted.toSet()) }
                done(JSONArray(deleted))
            }
            "parsed_image_ids" -> done(JSONArray(faces.keys.toList()))
            else -> INVALID
        }
    }

    private fun imageSearch(input: InputData): List<Reply> {
        val json = input.json()
        return when (input.cmd) {
            "imageEmbedding" -> {
                val uri = input.data?.uris?.firstOrNull() ?: return INVALID
                val bitmap = read(uri) ?: return INVALID
                val picture = Picture(gallery.size + 1, uri, mainColor(bitmap), json.optLong("imageTime"), json.optDouble("latitude"), json.optDouble("longitude"))
                gallery[picture.id] = picture
                done(JSONObject().put("imageId", picture.id))
            }
            "textToImage" -> {
                val query = words(json.optString("query"))
                val threshold = json.optDouble("simThresh")
                val found = gallery.values.filter { picture ->
                    val score = query.count { it in describe(picture) }.toDouble() / query.size.coerceAtLeast(1)
                    score > 0 && score >= threshold
                }
                done(JSONArray(found.map { it.id }))
            }
            "syncData" -> {
                val kept = JSONArray(input.data?.text?.firstOrNull()).strings().map { it.toInt() }.toSet()
                val removed = gallery.keys.filter { it !in kept }.onEach { gallery.remove(it) }
                done(JSONArray(removed))
            }
            "parsedImageIds" -> done(JSONArray(gallery.keys.toList()))
            "imageWithoutLocationIds" -> done(JSONArray(gallery.values.filter { it.latitude == 0.0 && it.longitude == 0.0 }.map { it.id }))
            "updateImageLocation" -> {
                val picture = gallery[json.optInt("imageId")] ?: return INVALID
                picture.latitude = json.optDouble("latitude")
                picture.longitude = json.optDouble("longitude")
                done(JSONObject().put("imageId", picture.id))
            }
            "rebuild" -> done(JSONObject().put("images", gallery.size))
            else -> INVALID
        }
    }

    /** A playlist of the requested length, its tracks named after the words of the text. */
    private fun magicPlaylist(input: InputData): List<Reply> {
        val json = input.json()
        val themes = words(json.optString("inputText")).ifEmpty { return INVALID }
        val tracks = (0 until json.optInt("minimumNumberOfTracks", 20)).map { index ->
            JSONObject().put("title", "${themes[index % themes.size].replaceFirstChar { it.uppercase() }} ${index / themes.size + 1}")
        }
        return done(JSONObject().put("name", themes.joinToString(" ")).put("tracks", JSONArray(tracks)))
    }

    private fun done(answer: Any) = listOf(Reply(COMPLETE, listOf(answer.toString())))

    private fun person(person: Person) = JSONObject().put("peopleId", person.id).put("name", person.name)
        .put("relation", person.relation).put("imageIds", JSONArray(person.imageIds.toList()))

    /** The words an image can be found by: its main colour, the year and month it was taken, whether it has a place. */
    private fun describe(picture: Picture): Set<String> {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = picture.time }
        val place = if (picture.latitude == 0.0 && picture.longitude == 0.0) "unlocated" else "located"
        return setOf(picture.color, calendar.get(Calendar.YEAR).toString(), MONTHS[calendar.get(Calendar.MONTH)], place)
    }

    /** The image a request carries, from its first uri or first blob. */
    private fun image(input: InputData): Bitmap? {
        input.data?.uris?.firstOrNull()?.let { return read(it) }
        val bytes = input.data?.blob?.firstOrNull()?.bytes ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun read(uri: Uri): Bitmap? =
        StandInState.context?.contentResolver?.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /** An image whose colour comes from the prompt's colour words (or its hash), shaded per output. */
    private fun generate(width: Int, height: Int, prompt: String, index: Int, source: Bitmap?): Bitmap {
        val named = words(prompt).mapNotNull { COLORS[it] }.firstOrNull()
        val base = named ?: source?.let { COLORS.getValue(mainColor(it)) } ?: (0xFF000000.toInt() or (prompt.hashCode() and 0xFFFFFF))
        val shade = 1f - 0.1f * index
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb((Color.red(base) * shade).toInt(), (Color.green(base) * shade).toInt(), (Color.blue(base) * shade).toInt()))
        }
    }

    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().use {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        it.toByteArray()
    }

    /** The name of the colour most pixels are nearest to. */
    private fun mainColor(bitmap: Bitmap): String {
        val counts = mutableMapOf<String, Int>()
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            val name = colorName(bitmap.getPixel(x, y))
            counts[name] = (counts[name] ?: 0) + 1
        }
        return counts.maxByOrNull { it.value }!!.key
    }

    private fun colorName(pixel: Int) = COLORS.minByOrNull { (_, color) ->
        abs(Color.red(color) - Color.red(pixel)) + abs(Color.green(color) - Color.green(pixel)) + abs(Color.blue(color) - Color.blue(pixel))
    }!!.key
}
