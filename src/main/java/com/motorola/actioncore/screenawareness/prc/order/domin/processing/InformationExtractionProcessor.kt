/*
 * Turns the texts of an order into a JSON summary of its details with the AI service's information
 * extraction. runUieInference picks the details class for the order type and builds a named-entity
 * schema from that class's SerializedName names. It then binds a fresh InformationExtractionModel
 * and sends every text with that schema once bound. The result keeps the most probable span per
 * entity and is mapped onto the class through Gson. It is then wrapped for onInfo, and the model
 * is unbound; an error only logs and unbinds.
 */
package com.motorola.actioncore.screenawareness.prc.order.domin.processing

import android.content.Context
import android.util.Log
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.prc.order.data.Detail
import com.motorola.actioncore.screenawareness.prc.order.data.FlightInfo
import com.motorola.actioncore.screenawareness.prc.order.data.HotelInfo
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.informationextraction.InformationExtractionModel
import com.motorola.aicore.sdk.informationextraction.callback.InformationExtractionCallback
import com.motorola.aicore.sdk.informationextraction.schema.SchemaBuilder
import org.json.JSONObject

/**
 * Extracts the details of an order from its texts through the AI service's information
 * extraction: the details a flight or a hotel order has, by the names FlightInfo and HotelInfo
 * give them.
 */
class InformationExtractionProcessor(private val context: Context) {

    /**
     * Extracts the details of an order of [type] from [data]; [onInfo] gets them as JSON, with the
     * type, the app and whether the texts came from a screenshot.
     */
    fun runUieInference(context: Context, isOcr: Boolean, data: List<String>, type: String, appName: String, onInfo: (String) -> Unit) {
        // Types other than flight and hotel end here, and onInfo is never called.
        val infoClass = TYPES[type] ?: run {
            Log.w(TAG, "no details known for orders of type $type")
            return
        }
        // Only fields carrying SerializedName become entities, under the annotation's name. These
        // are the same keys Gson reads when the details are turned back into the class.
        val entities = infoClass.java.declaredFields.mapNotNull { it.getAnnotation(SerializedName::class.java)?.value }
        val schema = SchemaBuilder.builder { ner { entity(*entities.toTypedArray()) } }
        val model = InformationExtractionModel(context)
        model.bindToService(object : InformationExtractionCallback {
            // Keeps a second CONNECTED result from sending the texts again.
            private var sent = false

            override fun onBindResult(result: AIConnectionState) {
                if (result == AIConnectionState.CONNECTED && !sent) {
                    sent = true
                    model.applyInformationExtraction(data.map { schema to it })
                }
            }

            override fun onInformationExtractionResult(result: OutputData?) {
                val details = JSONObject()
                // Each text gives its own JSON object. An entity found in several texts keeps the
                // best span of the first text that has it; for example, if texts one and two both
                // have it, text two's spans are ignored.
                result?.data?.text.orEmpty().forEach { json ->
                    val found = JSONObject(json)
                    entities.filter { found.has(it) && !details.has(it) }.forEach { entity ->
                        val spans: List<Detail> = GsonHelper.fromJson(found.getJSONArray(entity).toString(), object : TypeToken<List<Detail>>() {}.type)
                        spans.maxByOrNull { it.probability }?.let { details.put(entity, it.text) }
                    }
                }
                val info = GsonHelper.toJson(GsonHelper.fromJson(details.toString(), infoClass.java))
                onInfo(JSONObject().put("type", type).put("app", appName).put("fromOcr", isOcr).put("info", JSONObject(info)).toString())
                model.unbindFromService()
            }

            override fun onInformationExtractionError(exception: Exception) {
                Log.w(TAG, "extraction failed", exception)
                model.unbindFromService()
            }
        })
    }

    companion object {
        private const val TAG = "InformationExtraction"
        private val TYPES = mapOf("flight" to FlightInfo::class, "hotel" to HotelInfo::class)
    }
}
