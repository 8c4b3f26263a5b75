/*
 * Registers a network callback at construction and turns the system's connectivity callbacks into
 * ConnectionState values. Each new state is stored, announced as a data-binding property change
 * and published on connectionSubject. The callback tracks which networks are up, so losing one
 * network reports a disconnection only when none remain. isConnected reads the active network
 * directly instead of the stored state.
 */
package app.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.core.content.getSystemService
import androidx.databinding.BaseObservable
import app.event.EventSubject

@SuppressLint("MissingPermission")
class NetworkMonitor(context: Context) : BaseObservable() {

  private val appContext = context.applicationContext

  /**
   * Kept as a Lazy, so the callback is created on first use, which happens in init when it is
   * registered.
   */
  private val networkCallbackLazy = lazy { NetworkStateCallback() }
  private val networkCallback by networkCallbackLazy

  val connectionSubject = EventSubject<ConnectionState>()

  private var connectionState: ConnectionState? = null

  init {
    val connectivityManager = appContext.getSystemService<ConnectivityManager>()
    // If the connectivity service is unavailable, nothing is registered and no state is ever
    // published.
    connectivityManager?.registerNetworkCallback(
        NetworkRequest.Builder().build(), networkCallback)
  }

  fun isConnected(): Boolean {
    val connectivityManager = appContext.getSystemService<ConnectivityManager>()
    return connectivityManager?.activeNetworkInfo?.isConnected ?: false
  }

  inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    // The networks that are up; losing one of several leaves the device connected.
    private val networks = HashSet<Network>()

    override fun onAvailable(network: Network) {
      synchronized(this) {
        networks.add(network)
        connectionState = ConnectionState.Connected(
            ConnectionState.Connected.ConnectedReason.OTHER)
        notifyPropertyChanged(4)

        connectionSubject.publish(connectionState!!)
      }
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
      synchronized(this) {
        connectionState = if (!blocked) {
          ConnectionState.Connected(ConnectionState.Connected.ConnectedReason.UNBLOCKED)
        } else {
          ConnectionState.Disconnected(ConnectionState.Disconnected.DisconnectedReason.BLOCKED)
        }

        notifyPropertyChanged(4)

        connectionSubject.publish(connectionState!!)
      }
    }

    override fun onLost(network: Network) {
      synchronized(this) {
        networks.remove(network)
        // Example: with networks A and B up, losing A returns here without publishing, and then
        // losing B publishes LOST.
        if (networks.isNotEmpty()) return
        connectionState = ConnectionState.Disconnected(
            ConnectionState.Disconnected.DisconnectedReason.LOST)
        notifyPropertyChanged(4)

        connectionSubject.publish(connectionState!!)
      }
    }

    /**
     * This locks the callback instance, the same lock that the synchronized blocks above take.
     */
    @Synchronized override fun onUnavailable() {
      connectionState = ConnectionState.Disconnected(
          ConnectionState.Disconnected.DisconnectedReason.UNAVAILABLE)
      notifyPropertyChanged(4)

      connectionSubject.publish(connectionState!!)
    }
  }
}
