/*
 * One saved form: the common columns are held as fields, all form values are in the data JSON, and
 * labels defaults to an empty object.
 */
package com.taltador.studentaffairs.data

import org.json.JSONObject

data class Record(
    val id: Long,
    val formType: String,
    val studentName: String,
    val phone: String,
    val status: String,
    val applyDate: String,
    val data: JSONObject,
    val labels: JSONObject = JSONObject(),
    val createdAt: Long,
    val updatedAt: Long,
)
