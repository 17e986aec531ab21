package com.ralronia.aegis.core.report

import org.json.JSONObject

class ErrorDetail(private val category: String, private val problem: String) {

    override fun toString(): String {
        return "{\"category\":" + JSONObject.quote(category) + ",\"problem\":" + JSONObject.quote(problem) + "}"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is ErrorDetail) return false

        val that = o

        if (category != that.category) return false
        return problem == that.problem
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + problem.hashCode()
        return result
    }
}
