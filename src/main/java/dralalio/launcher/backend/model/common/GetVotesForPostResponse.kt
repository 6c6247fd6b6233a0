/*
 * Models a get_votes WebSocket reply holding a status, an id and integer-keyed vote counts.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "get_votes" identifies this response type; voteData is read through
 * SparseIntArraySerializer.
 */
@Serializable
@SerialName("get_votes")
data class GetVotesForPostResponse(
    override val status: Int,
    val id: Int,
    @Serializable(with = SparseIntArraySerializer::class)
    val voteData: SparseIntArray
) : WebSocketResponse()
