/*
 * Each method starts one asynchronous backend call through the shared ServiceFactory client and
 * returns a new LiveData at once. The callback later sets that LiveData to a Resource holding
 * either the response body or an Error with a message and code. Callers must observe the returned
 * LiveData, since it holds no value until the call finishes, and each call gets its own LiveData.
 * Unsuccessful HTTP replies keep their status code, while failures with no reply are reported as
 * code 500. The sendEvent overloads and sendLog take the error message from ErrorUtils, while the
 * other methods use the fixed text "Error".
 */
package com.fenrolix.taxista.chat

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenrolix.taxista.api.ErrorUtils
import com.fenrolix.taxista.api.ServiceFactory
import com.fenrolix.taxista.items.Destination
import com.fenrolix.taxista.items.Event
import com.fenrolix.taxista.items.Logs
import com.fenrolix.taxista.items.Resource
import com.fenrolix.taxista.items.service.Status
import com.fenrolix.taxista.items.service.accept.AcceptResponse
import com.fenrolix.taxista.items.service.model.PutServiceResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This class will fetch data from backend and pass it on as LiveData
 */
class ServiceRepository{

    /**
     * Fetches the status for serviceId. If apiService is null, the !! throws a
     * NullPointerException in the caller before any LiveData is returned.
     */
    fun getServiceStatus(serviceId: String): LiveData<Resource<Status>>{
        val data = MutableLiveData<Resource<Status>>()
        ServiceFactory.getInstance().apiService?.getStatusService(serviceId)!!.enqueue(object: Callback<Status>{
            override fun onResponse(call: Call<Status>, response: Response<Status>) {
                // Any 2xx code counts as success even with a null body, so observers can get a
                // success carrying no data, unlike the body checks in the later methods.
                if (response.isSuccessful){
                    data.value = Resource.success(response.body())
                }else{
                    // The fixed message is paired with the real status code, e.g. a 404 reply
                    // becomes Error("Error", 404).
                    data.value = Resource.error(Resource.Error("Error",response.code()))
                }
            }

            override fun onFailure(call: Call<Status>, t: Throwable) {
                // No HTTP reply exists here (for example after a timeout), so 500 is used as the
                // code and the message may be null.
                data.value = Resource.error(Resource.Error(t.message,500))
            }
        })
        return data
    }

    /**
     * Same request and result flow as getServiceStatus, for the putAck endpoint.
     */
    fun putack(serviceId: String):LiveData<Resource<AcceptResponse>>{
        val data = MutableLiveData<Resource<AcceptResponse>>()

        ServiceFactory.getInstance().apiService?.putAck(serviceId)!!.enqueue(object: Callback<AcceptResponse>{
            override fun onResponse(call: Call<AcceptResponse>, response: Response<AcceptResponse>) {
                if (response.isSuccessful){
                    data.value = Resource.success(response.body())
                }else{
                    data.value = Resource.error(Resource.Error("Error",response.code()))
                }
            }

            override fun onFailure(call: Call<AcceptResponse>, t: Throwable) {
                data.value = Resource.error(Resource.Error(t.message,500))
            }
        })
        return data
    }

    fun callPassengerUsingIVR(idService: String): LiveData<Resource<PutServiceResponse>>{
        val data = MutableLiveData<Resource<PutServiceResponse>>()
        // Uses ?. rather than !!, so with a null apiService nothing is enqueued and the returned
        // LiveData never receives a value.
        ServiceFactory.getInstance().apiService?.callPassenger(idService)?.enqueue(object :
            Callback<PutServiceResponse> {
            override fun onResponse(
                call: Call<PutServiceResponse>,
                response: Response<PutServiceResponse>
            ) {
                // A 2xx reply with no body goes to the error branch with its own code, e.g. a 204
                // becomes Error("Error", 204).
                if(response.isSuccessful && response.body() != null){
                    data.value = Resource.success(response.body())
                }else{
                    data.value = Resource.error(Resource.Error("Error",response.code()))
                }
            }

            override fun onFailure(call: Call<PutServiceResponse>, t: Throwable) {
                data.value = Resource.error(Resource.Error(t.message,500))
            }
        })
        return data
    }

    fun sendEvent(
        context: Context,
        id: String,
        message: String,
        destination: Destination
    ): LiveData<Resource<AcceptResponse>>{
        val data = MutableLiveData<Resource<AcceptResponse>>()
        ServiceFactory.getInstance().apiService?.sendEvent(
            id, message, destination
        )!!.enqueue(object: Callback<AcceptResponse>{
            override fun onResponse(call: Call<AcceptResponse>, response: Response<AcceptResponse>) {
                if (response.isSuccessful && response.body() != null){
                    data.value = Resource.success(response.body())
                }else{
                    // The message comes from ErrorUtils.validateError applied to the failed
                    // response, with "Error" passed alongside it.
                    val error = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Resource.Error(error, response.code()))
                }
            }
            override fun onFailure(call: Call<AcceptResponse>, t: Throwable) {
                data.value = Resource.error(Resource.Error(t.message,500))
            }
        })
        return data
    }

    /**
     * This overload sends a single Event object instead of a message and destination. Its result
     * handling matches the other sendEvent.
     */
    fun sendEvent(id: String, event: Event): LiveData<Resource<AcceptResponse>>{
        val data = MutableLiveData<Resource<AcceptResponse>>()
        ServiceFactory.getInstance().apiService?.sendEvent(
            id, event
        )!!.enqueue(object: Callback<AcceptResponse>{
            override fun onResponse(call: Call<AcceptResponse>, response: Response<AcceptResponse>) {
                if (response.isSuccessful && response.body() != null){
                    data.value = Resource.success(response.body())
                }else{
                    val error = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Resource.Error(error, response.code()))
                }
            }
            override fun onFailure(call: Call<AcceptResponse>, t: Throwable) {
                data.value = Resource.error(Resource.Error(t.message,500))
            }
        })
        return data
    }

    fun sendLog(logs: Logs):LiveData<Resource<AcceptResponse>>{
        val data = MutableLiveData<Resource<AcceptResponse>>()
        // Uploads the given logs with the same success and error rules as sendEvent.
        ServiceFactory.getInstance().apiService?.sendLog(logs)!!.enqueue(object: Callback<AcceptResponse>{
            override fun onResponse(call: Call<AcceptResponse>, response: Response<AcceptResponse>) {
                if (response.isSuccessful && response.body() != null){
                    data.value = Resource.success(response.body())
                }else{
                    val error = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Resource.Error(error, response.code()))
                }
            }
            override fun onFailure(call: Call<AcceptResponse>, t: Throwable) {
                data.value = Resource.error(Resource.Error(t.message,500))
            }
        })
        return data
    }
}
