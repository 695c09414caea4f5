/*
 * Holds a service id and polls that service's status through ServiceRepository every 7 seconds,
 * publishing each result on the status MediatorLiveData until the status code is 4 or 8. setTimer
 * starts the loop and removeCallback ends it. The other methods pass single requests straight
 * through to the repository and return its LiveData.
 */
package com.fenrolix.taxista.activities

import android.content.Context
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.fenrolix.taxista.chat.ServiceRepository
import com.fenrolix.taxista.items.Destination
import com.fenrolix.taxista.items.Event
import com.fenrolix.taxista.items.Logs
import com.fenrolix.taxista.items.Resource
import com.fenrolix.taxista.items.service.Status
import com.fenrolix.taxista.items.service.accept.AcceptResponse

class StatusServiceModelView : ViewModel() {

    private val TIMER_IN_PROCESS_SERVICE: Long = 7000
    private val handlerTimer = Handler()
    private val serviceStatus = MediatorLiveData<Resource<Status>>()
    private val repository = ServiceRepository()
    // The status request in flight, if any, so removeCallback can drop it too.
    private var pendingStatus: LiveData<Resource<Status>>? = null
    /**
     * Must be assigned before sendAck is called or a poll runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serviceId: String

    fun sendAck(): LiveData<Resource<AcceptResponse>> = repository.putack(serviceId)

    /**
     * Each call posts one more delayed poll. Since each poll re-arms itself, one call keeps
     * polling going.
     */
    fun setTimer() {
        handlerTimer.postDelayed(statusService, TIMER_IN_PROCESS_SERVICE)
    }

    fun removeCallback() {
        // Clears the last status for observers and cancels a pending poll and its request.
        serviceStatus.value = null
        handlerTimer.removeCallbacks(statusService)
        pendingStatus?.let { serviceStatus.removeSource(it) }
    }

    val status: MediatorLiveData<Resource<Status>>
        get() = serviceStatus

    // Polls the service status until it reaches status code 4 or 8
    private val statusService = Runnable {
        val statusSource = repository.getServiceStatus(serviceId)
        pendingStatus = statusSource
        // The source is removed after its first value, so each poll yields one result. A null
        // result or null data has no code 4 or 8, so polling continues.
        serviceStatus.addSource(statusSource) {
            serviceStatus.value = it
            serviceStatus.removeSource(statusSource)
            if (it?.data?.statusCode != 4 && it?.data?.statusCode != 8) setTimer()
        }
    }

    fun sendEvent(context: Context, id: String, message: String, destination: Destination) : LiveData<Resource<AcceptResponse>> =
        repository.sendEvent(
            context,
            id,
            message,
            destination
        )

    fun sendEvent(id: String, event: Event) : LiveData<Resource<AcceptResponse>> =
        repository.sendEvent(id, event)

    fun sendLog(logs: Logs) : LiveData<Resource<AcceptResponse>> =
        repository.sendLog(logs)
}
