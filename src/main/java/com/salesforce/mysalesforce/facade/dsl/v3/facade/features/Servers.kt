/*
 * Wraps a server list that is read and written as a bare JSON array and can be used directly as a
 * List.
 */
package com.salesforce.mysalesforce.facade.dsl.v3.facade.features

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonFormat
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.servers.Server

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
data class Servers(val servers: List<Server>) : List<Server> by servers {
    /**
     * Builds the list from the array elements passed as varargs.
     */
    @JsonCreator
    constructor(vararg args: Server) : this(args.toList())
}
