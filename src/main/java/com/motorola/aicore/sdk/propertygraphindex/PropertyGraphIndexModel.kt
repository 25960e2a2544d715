package com.motorola.aicore.sdk.propertygraphindex

import android.content.Context
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.propertygraphindex.callback.PropertyGraphIndexCallback
import com.motorola.aicore.sdk.propertygraphindex.message.PropertyGraphIndexMessagePreparing
import com.motorola.aicore.sdk.propertygraphindex.schema.Label
import com.motorola.aicore.sdk.propertygraphindex.schema.Node
import com.motorola.aicore.sdk.propertygraphindex.schema.Relationship
import com.motorola.aicore.sdk.propertygraphindex.schema.impl.NodeProxy
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Property graph-based knowledge graph system that uses a property graph model with named entities and relations.
 * This system enables the construction of property graphs with entities, relationships, and structured queries.
 *
 * <p>Use the PropertyGraphIndexModel to manage connections with the AICore service,
 * perform graph construction operations, and query the knowledge graph using various retrieval methods.
 */

class PropertyGraphIndexModel(
    context: Context
) {

    /**
     * Service connection bridge for communicating with the AICore service.
     */
    private val connection: AiCoreConnectionMessengerImpl =
        AiCoreConnectionMessengerImpl(context)

    /**
     * Prepares the messages sent to the property graph index service.
     */
    private val messagePreparing = PropertyGraphIndexMessagePreparing()

    /**
     * Provides job IDs and model status from the AI service.
     */
    private val dataProvider = AiServiceDataProvider(context)

    /**
     * Subscription to connection state changes from the bound service.
     */
    private var connectObservable: Disposable? = null

    /**
     * Callback receiving bind state, results and errors.
     */
    private var propertyGraphIndexCallback: PropertyGraphIndexCallback? = null


    /**
     * Binds to the AICore PropertyGraphIndex service.
     *
     * @param callback The callback to be called for service events.
     * @param instantLoad If true, the service will be loaded immediately.
     * @param timeout The timeout for service connection.
     */
    fun bindToService(
        callback: PropertyGraphIndexCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        // The callback is stored before binding so that unbindFromService and the result and error
        // handlers can reach it.
        propertyGraphIndexCallback = callback

        connection.bindToService(
            action = UseCase.PROPERTY_GRAPH_INDEX.intent,
            instantLoad = instantLoad,
            timeout = timeout
        )
        connectObservable?.dispose()
        // Every connection state is forwarded as a bind result. An error on the state stream is
        // reported as ERROR, and no further states arrive on this subscription.
        connectObservable = connection.state.subscribe(
            { connectionState -> callback.onBindResult(connectionState) },
            { e ->
                Log.w(Logger.tag, "SDK Exception on subscribe: ${e.message}")
                callback.onBindResult(AIConnectionState.ERROR)
            })
    }

    /**
     * Unbinds from the AICore service and cleans up resources.
     */
    fun unbindFromService() {
        // DISCONNECTED is reported before unbinding. If bindToService was never called, the
        // callback is null and nothing is reported. The callback is not cleared, so later results
        // can still reach it.
        propertyGraphIndexCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }



    fun upsertNodes(buildBlock: NodeBuildScope.() -> NodeBuildResult): Long {
        // The scope's result is built against a new builder from createNodeBuilder, so each call
        // starts with an empty node list.
        return _upsertNodes(NodeBuildScope.buildBlock().build(createNodeBuilder()))
    }

    fun upsertNodes(builder: NodeBuilder): Long {
        return _upsertNodes(builder.build())
    }

    private fun _upsertNodes(data: JSONObject): Long {
        return applyPropertyGraphIndex(
            InputData(
                "upsert_nodes",
                dataProvider.newJobId,
                DataContainer(listOf(data.toString()))
            )
        )
    }

    fun delete(
        entityNames: List<String> = emptyList(),
        relationNames: List<String> = emptyList(),
        properties: Map<String, Any> = emptyMap(),
        nodeIds: List<String>
    ): Long {
        val parameters = JSONObject().apply {
            // The ids and names are appended to JSONArrays in list order, and an empty list sends
            // an empty array.
            put("node_ids", nodeIds.fold(JSONArray()) { acc, value -> acc.put(value) })
            put("entity_names", entityNames.fold(JSONArray()) { acc, value -> acc.put(value) })
            put("relation_names", relationNames.fold(JSONArray()) { acc, value -> acc.put(value) })
            put("properties", JSONObject(properties))
        }

        return applyPropertyGraphIndex(
            InputData(
                "delete",
                dataProvider.newJobId,
                DataContainer(listOf(parameters.toString()))
            )
        )
    }

    /**
     * Perform retrieve from the graph
     *
     * @param query Query string to retrieve the node
     * @param depth The levels of depth the retrieve search performs, default 2
     * @param limit The max number of entries to return, defaults to 30
     *
     * @return The job id of the request
     */
    fun keywordRetrieve(query: String, depth: Int = 2, limit: Int = 30): Long {
        return buildRetrieve(RetrieveType.KEYWORD) {
            put("query", query)
            put("depth", depth)
            put("limit", limit)
        }
    }

    /**
     * Perform a structured retrieve from the graph
     *
     * @param queryTemplate Query template for structured search
     * @param params, search parameters. Eg {"entity1": "EntityA", "entity2": "EntityB"}
     *
     * @return The job id of the request
     */
    fun structRetrieve(queryTemplate: String, params: Map<String, String>): Long {
        return buildRetrieve(RetrieveType.STRUCTURED) {
            put("query", queryTemplate)
            // The map becomes a nested JSON object under "parameters".
            put("parameters", JSONObject(params))
        }
    }

    /**
     * Retrieves the neighborhood of the specified nodes
     *
     * @param nodeIds Starting nodes for search
     * @param depth The levels of depth the retrieve search performs, default 2
     * @param limit The max number of entries to return, defaults to 30
     * @param ignoreRelations Relations to ignore, defaults to none
     *
     * @return The job id of the request
     */
    public fun graphRetrieve(nodeIds: List<String>, depth: Int = 2, limit: Int = 30, ignoreRelations: List<String> = emptyList()): Long {
        return buildRetrieve(RetrieveType.GRAPH) {
            // Ids and ignored relations are sent as arrays in list order, and empty lists send
            // empty arrays.
            put("node_ids", nodeIds.fold(JSONArray()) { acc, text -> acc.put(text) })
            put("limit", limit)
            put("depth", depth)
            put("ignore_relations", ignoreRelations.fold(JSONArray()) { acc, text -> acc.put(text) } )
        }
    }

    /**
     * Common method to create the retrieve command JSON
     */
    private fun buildRetrieve(
        type: RetrieveType = RetrieveType.KEYWORD,
        extraParameterBuilder: (JSONObject.() -> Unit)
    ): Long {
        val parameters = JSONObject().apply(extraParameterBuilder)
        // The type is put after the caller's block, so a "type" key set there is overwritten. For
        // example, GRAPH is sent as "graph".
        parameters.put("type", type.toString().lowercase())
        return applyPropertyGraphIndex(
            InputData("retrieve", dataProvider.newJobId,  DataContainer(listOf(parameters.toString())))
        )
    }

    private fun applyPropertyGraphIndex(content: InputData): Long {
        // The message carries onResult and onError, so every reply is routed to the single stored
        // callback.
        val message = messagePreparing.preparePropertyGraphIndexMessage(
            content, ::onResult, ::onError
        )
        val jobId = content.jobId
        val binder = connection.binder
        val connectionState = connection.state
        // A send is attempted only when a messenger exists and its binder is alive. Otherwise the
        // caller still gets an id, and the failure goes to scheduleErrorResponse with the result
        // and error callbacks instead of being thrown.
        if (binder == null || (binder.binder == null || (!binder.binder!!.isBinderAlive))) {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${binder == null}, connection state = ${connectionState.value}, binder is alive = ${binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                200L,
                ::onError,
                connectionState,
                null
            )
        } else {
            // The binder can die between the check above and this call. Any exception from send
            // goes down the same error path, so this method does not throw for send failures.
            try {
                connection.binder?.send(message)
            } catch (e: Exception) {
                scheduleErrorResponse(
                    jobId,
                    ::onResult,
                   200L,
                    ::onError,
                    connectionState,
                    e
                )
            }
        }
        // The id is returned from both branches, so callers always get a value to match against
        // later results or errors.
        return jobId
    }



    interface NodeBuildResult{
        fun build(builder: NodeBuilder): JSONObject
    }

    object NodeBuildScope{
        /**
         * The block runs only when build is called on the returned result, not when onBuild
         * returns.
         */
        fun onBuild(block: (NodeBuilder.() -> Unit)): NodeBuildResult {
            return object: NodeBuildResult {
                override fun build(builder: NodeBuilder): JSONObject {
                    builder.block()
                    return builder.build()
                }

            }
        }
    }

    interface NodeBuilder {
        fun build(): JSONObject

        fun createNode(label: Label, text: String): Node
    }

    fun createNodeBuilder(): NodeBuilder {
        return object : NodeBuilder {
            private val nodes = arrayListOf<Node>()

            override fun createNode(label: Label, text: String): Node {
                // Each created node is kept so that build can serialize it and its relationships
                // later.
                val node = NodeProxy(text, label)
                nodes.add(node)
                return node
            }

            override fun build(): JSONObject {
                val params = JSONObject().apply {
                    put("nodes", JSONArray().also { array->
                        nodes.forEach { node ->
                            array.put(JSONObject().apply {
                                put("name", node.text)
                                put("label", node.label.name)
                                // The embedding is taken out of the node's properties before they
                                // are copied below, so it is sent once, as a top-level array. If
                                // it is missing or not a DoubleArray, null is put, and JSONObject
                                // drops the key.
                                put("embedding", (node.removeProperty("embedding") as? DoubleArray)?.fold(JSONArray()) { acc, value -> acc.put(value) }
                                )
                                put("properties", JSONObject().apply {
                                    node.propertyKeys.forEach { key ->
                                        put(key, node.getProperty(key))
                                    }
                                })
                            })
                        }
                    })
                    // Relations are collected from each node's relationships in node creation
                    // order. They refer to their endpoints by node id, while nodes above are sent
                    // by name and label.
                    put("relations", nodes.fold(arrayListOf<Relationship>()) { acc, node -> acc.apply { addAll(node.relationships) } }.fold(JSONArray()) { acc, relation ->
                        acc.put(JSONObject().apply {
                            put("label", relation.type.name)
                            put("sourceId", relation.startNode.id)
                            put("targetId", relation.endNode.id)
                            put("properties", JSONObject().apply {
                                relation.propertyKeys.forEach { key ->
                                    put(key, relation.getProperty(key))
                                }
                            })
                        })
                    })

                }

                return params
            }
        }
    }


    /**
     * Types of retrieve operations.
     */
    enum class RetrieveType {
        KEYWORD, STRUCTURED, GRAPH
    }

    /**
     * Gets the current status of the Property Graph Index model.
     *
     * @return AiStatus The current status of the model
     */
    fun getStatus(): AiStatus {
        return dataProvider.getModelStatus(UseCase.PROPERTY_GRAPH_INDEX).status
    }

    /**
     * Callback function for processing successful results from Property Graph Index operations.
     * This method is called when any Property Graph Index operation (graph creation, retrieval, etc.) completes successfully.
     * The result contains the processed data from the current operation.
     *
     * @param result The output data of the operation
     */
    private fun onResult(result: OutputData) {
        // The result is dropped when no callback has been set.
        this@PropertyGraphIndexModel.propertyGraphIndexCallback?.onPropertyGraphIndexResult(result)
    }

    /**
     * Callback function for processing errors from Property Graph Index operations.
     * This method is called when any Property Graph Index operation fails, providing
     * detailed error information to help diagnose the issue.
     *
     * @param error The Exception that occurred during the operation
     */
    private fun onError(error: Exception) {
        // The error is dropped when no callback has been set.
        this@PropertyGraphIndexModel.propertyGraphIndexCallback?.onPropertyGraphIndexError(error)
    }

}
