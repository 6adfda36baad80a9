/*
 * Holds the remote-config request variables, and the two Optional fields may be left Absent.
 */
package remoteconfig

import com.apollographql.apollo3.api.Optional

data class RemoteConfigInput(
  val uid: String,
  val sdkv: String,
  val tagHash: String,
  val metaInfo: Optional<String?>,
  val production: Optional<Boolean?>
)
