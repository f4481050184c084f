/*
 * Converts ArkaWidget values to and from org.json objects: each widget is written with a "type"
 * tag plus its own fields, and fromJson dispatches on that tag to rebuild it. Card rows become
 * two-element arrays, and an unset choice is written as an empty string, which reads back as null.
 * An unknown type reads back as null, while a missing required array makes getJSONArray throw.
 */
package com.calteto.arka

import org.json.JSONArray
import org.json.JSONObject

object WidgetJson {
  fun toJson(w: ArkaWidget): JSONObject {
    val o = JSONObject().put("id", w.id).put("title", w.title)
    // The "type" strings here must match the cases in fromJson, or a widget will not read back.
    when (w) {
      is ArkaWidget.Card -> o.put("type", "card").put("rows",
        JSONArray(w.rows.map { JSONArray(listOf(it.first, it.second)) }))
      is ArkaWidget.Checklist -> o.put("type", "checklist")
        .put("items", JSONArray(w.items)).put("done", JSONArray(w.done.toList()))
      is ArkaWidget.Table -> o.put("type", "table")
        .put("headers", JSONArray(w.headers))
        .put("rows", JSONArray(w.rows.map { JSONArray(it) }))
      is ArkaWidget.Chart -> o.put("type", "chart").put("kind", w.kind)
        .put("labels", JSONArray(w.labels)).put("values", JSONArray(w.values))
        .put("unit", w.unit)
      is ArkaWidget.Choices -> o.put("type", "choices")
        .put("options", JSONArray(w.options)).put("picked", w.picked ?: "")
    }
    return o
  }

  /**
   * Reads every element as a string, so a numeric element such as 3 becomes "3".
   */
  private fun strings(a: JSONArray) = List(a.length()) { a.optString(it) }

  fun fromJson(o: JSONObject): ArkaWidget? {
    // A missing id reads as 0, and a missing title reads as an empty string.
    val id = o.optLong("id")
    val title = o.optString("title")
    return when (o.optString("type")) {
      "card" -> ArkaWidget.Card(id, title,
        List(o.getJSONArray("rows").length()) { i ->
          val p = o.getJSONArray("rows").getJSONArray(i)
          // A pair shorter than two entries fills the gap with empty strings.
          p.optString(0) to p.optString(1)
        })
      "checklist" -> ArkaWidget.Checklist(id, title, strings(o.getJSONArray("items")),
        o.optJSONArray("done")?.let { a -> List(a.length()) { a.optInt(it) }.toSet() }
          ?: emptySet())
      "table" -> ArkaWidget.Table(id, title, strings(o.getJSONArray("headers")),
        o.getJSONArray("rows").let { a -> List(a.length()) { strings(a.getJSONArray(it)) } })
      "chart" -> ArkaWidget.Chart(id, title, o.optString("kind"),
        strings(o.getJSONArray("labels")),
        o.getJSONArray("values").let { a -> List(a.length()) { a.optDouble(it) } },
        o.optString("unit"))
      "choices" -> ArkaWidget.Choices(id, title, strings(o.getJSONArray("options")),
        o.optString("picked").ifEmpty { null })
      else -> null
    }
  }
}
