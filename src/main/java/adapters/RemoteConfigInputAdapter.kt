/*
 * Writes a RemoteConfigInput as a GraphQL input object in JSON. Reading is refused because the
 * type only appears as a request variable. The three strings are always written. The two Optional
 * fields are written only when Present, so an Absent field is left out of the JSON entirely.
 */
package adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableBooleanAdapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.present
import remoteconfig.RemoteConfigInput

public object RemoteConfigInputAdapter : Adapter<RemoteConfigInput> {
  /**
   * Input types never come back in a response, so any attempt to parse one throws instead of
   * returning a value.
   */
  public override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      RemoteConfigInput = throw IllegalStateException("Input type used in output position")

  public override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    `value`: RemoteConfigInput
  ) {
    writer.name("uid")
    StringAdapter.toJson(writer, customScalarAdapters, value.uid)
    writer.name("sdkv")
    StringAdapter.toJson(writer, customScalarAdapters, value.sdkv)
    writer.name("tagHash")
    StringAdapter.toJson(writer, customScalarAdapters, value.tagHash)
    // A Present value that wraps null still goes through the nullable adapter, so it is sent as an
    // explicit JSON null, unlike Absent, which writes nothing.
    if (value.metaInfo is Optional.Present) {
      writer.name("metaInfo")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters,
          value.metaInfo)
    }
    if (value.production is Optional.Present) {
      writer.name("production")
      NullableBooleanAdapter.present().toJson(writer, customScalarAdapters,
          value.production)
    }
  }
}
