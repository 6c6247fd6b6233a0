/*
 * Lets kotlinx.serialization carry an Android SparseIntArray by borrowing the descriptor and
 * encoding of a plain Int-to-Int map, so on the wire it looks like any other map.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a [SparseIntArray] as a map of its keys to their values, in key order, and reads it back.
 */
object SparseIntArraySerializer : KSerializer<SparseIntArray> {
    private val mapSerializer = MapSerializer(Int.serializer(), Int.serializer())

    /**
     * Reusing the map serializer's descriptor keeps the declared shape the same as what serialize
     * writes.
     */
    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        // A LinkedHashMap keeps the array's index order, which is ascending key order; an array
        // holding keys 3 and 1 is written as {1: …, 3: …}.
        val map = LinkedHashMap<Int, Int>(value.size())
        for (i in 0 until value.size()) {
            map[value.keyAt(i)] = value.valueAt(i)
        }
        encoder.encodeSerializableValue(mapSerializer, map)
    }

    override fun deserialize(decoder: Decoder): SparseIntArray {
        val map = decoder.decodeSerializableValue(mapSerializer)
        val array = SparseIntArray(map.size)
        // put places each key in sorted position, so the restored array is ordered whatever order
        // the map entries arrived in.
        for ((key, value) in map) {
            array.put(key, value)
        }
        return array
    }
}
