/*
 * Holds a category and problem pair, renders it as a small JSON object and compares by both
 * fields.
 */
package com.ralronia.aegis.core.report

import org.json.JSONObject

class ErrorDetail(private val category: String, private val problem: String) {

    override fun toString(): String {
        // JSONObject.quote adds the surrounding quotes and escapes special characters, so a
        // problem containing a quote still yields valid JSON.
        return "{\"category\":" + JSONObject.quote(category) + ",\"problem\":" + JSONObject.quote(problem) + "}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ErrorDetail) return false

        if (category != other.category) return false
        return problem == other.problem
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + problem.hashCode()
        return result
    }
}
