/*
 * Mutable search criteria: type, status and both dates default to null, and the keyword defaults
 * to empty.
 */
package com.taltador.studentaffairs.data

data class QueryFilter(
    var formType: String? = null,
    var keyword: String = "",
    var status: String? = null,
    var dateFrom: String? = null,
    var dateTo: String? = null,
)
