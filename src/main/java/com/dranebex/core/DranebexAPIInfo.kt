package com.dranebex.core

/**
 * @property orgId Dranebex orgId
 * @property orgName Dranebex orgName
 */
data class DranebexAPIInfo internal constructor(
         val orgId: String,
         val orgName: String
)
