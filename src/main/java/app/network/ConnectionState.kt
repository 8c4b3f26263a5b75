/*
 * Connectivity states that the network monitor publishes, each carrying the reason it is connected
 * or disconnected.
 */
package app.network

sealed class ConnectionState {
  data class Connected(val reason: ConnectedReason) : ConnectionState() {

    enum class ConnectedReason {
      UNBLOCKED,
      OTHER
    }
  }

  data class Disconnected(val reason: DisconnectedReason) : ConnectionState() {

    enum class DisconnectedReason {
      BLOCKED,
      LOST,
      UNAVAILABLE
    }
  }
}
