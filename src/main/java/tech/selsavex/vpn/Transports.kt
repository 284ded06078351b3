/*
 * Turns a JSON node list into one entry per usable transport. Unsupported nodes are skipped, and a
 * node with no transports array gets one xhttp option built from its own link. Any entry whose
 * link fails validation is dropped.
 */
package tech.selsavex.vpn

import org.json.JSONArray
import org.json.JSONObject

internal object Transports {
    fun expand(nodes: JSONArray, remembered: (String) -> String) =
        (0 until nodes.length()).map { nodes.getJSONObject(it) }.filter(CoreConfig::supports)
            .flatMap { node ->
                val options = node.optJSONArray("transports")?.let { array ->
                    (0 until array.length()).map(array::getJSONObject)
                } ?: listOf(JSONObject()
                    .put("type", "xhttp")
                    .put("link", node.getString("link")))
                val id = node.getString("id")
                // The callback gets the node id. sortedBy is stable, so with preferred "b" and
                // options a, b, c the result is b, a, c.
                val preferred = remembered(id)
                // The remembered transport comes first, the rest keep their order.
                options.sortedBy { option ->
                    if (option.optString("type") == preferred) 0 else 1
                }.map { option ->
                    JSONObject(node.toString())
                        .put("link", option.optString("link"))
                        .put("transport", option.optString("type", "xhttp"))
                }
            }.filter { node ->
                runCatching { CoreConfig.validate(node.getString("link")) }.isSuccess
            }
}
