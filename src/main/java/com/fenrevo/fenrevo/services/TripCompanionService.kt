package com.fenrevo.fenrevo.services

import android.app.Service
import android.graphics.Bitmap
import android.util.Log
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.NotifStep
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import org.json.JSONObject

class TripCompanionService : Service() {
    private lateinit var configCiudad: ConfigCiudad
    private lateinit var searchResult: SearchResult

    companion object {
        private const val tag = "TripCompanionService"

        // Posts the heartbeat body to the given endpoint and prints the server result.
        private fun postTripHeartbeat(url: String, body: JSONObject) {
            try {
                val response = h.r(url, body, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                if (response != null) {
                    println("pushTripHeartbeat = " + response.get("result"))
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        // Sends the heartbeat body with PUT to the tripMode endpoint and prints the server result.
        private fun putTripHeartbeat(body: JSONObject) {
            val url = h.g() + "tripMode/pushTripHeartbeat"
            println("url = " + url)
            try {
                val response = h.r(url, body, "PUT", com.microsoft.clarity.L4.a.a.toInt(), null)
                    ?: return
                println("pushTripHeartbeat = " + response.get("result"))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    private suspend fun submitSearchResult() {
        // Both lateinit fields must be assigned before this runs, or access throws; the cast
        // throws if searchResult is not a CommonResult.
        O.w(configCiudad, searchResult as CommonResult)
    }

    class OnTripBitmapSubscriber internal constructor(
        private val _dataSource: DataSource<CloseableReference<CloseableImage>>,
        private val _request: ImageRequest,
        private val _step: NotifStep,
        private val _type: TransportType?,
        private val _service: TripCompanionService
    ) :
        BaseBitmapDataSubscriber() {
        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Progressive or intermediate results are skipped; only a finished source with a
            // decoded bitmap fills the step, and the source is closed afterwards.
            if (_dataSource.isFinished && bitmap != null) {
                Log.d(tag, "loadNotifStepBitmaps / onNewResultImpl, URL: " + _request.sourceUri)
                val stepType = StepType.ON_TRIP
                // The header image comes from the download, while the step image is built locally
                // from the step type and the transport type.
                _step.stepHeaderBitmap = bitmap
                _step.stepBitmap =
                    l0.s0(stepType, _type, _service.applicationContext)
                _dataSource.close()
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            // On failure the step keeps its previous bitmaps; closing the source releases its
            // image references.
            dataSource.close()
        }
    }

    class WaitBitmapSubscriber internal constructor(
        private val _dataSource: DataSource<CloseableReference<CloseableImage>>,
        private val _request: ImageRequest,
        private val _step: SearchResultDetailsActivity.WaitNotifStep,
        private val _type: TransportType,
        private val _service: TripCompanionService
    ) :
        BaseBitmapDataSubscriber() {
        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Same rule as the on-trip subscriber, but with STOP_WAIT steps and a transport type
            // that is never null.
            if (_dataSource.isFinished && bitmap != null) {
                Log.d(tag, "loadPromo / onNewResultImpl, URL: " + _request.sourceUri)
                val stepType = StepType.STOP_WAIT
                _step.stepHeaderBitmap = bitmap
                _step.stepBitmap =
                    l0.s0(stepType, _type, _service.applicationContext)
                _dataSource.close()
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            dataSource.close()
        }
    }

    object StopOrderComparator : Comparator<Stop> {
        override fun compare(first: Stop, second: Stop): Int {
            // Sorts stops by ascending stopOrder; for orders 3 and 5 this returns -2, so the stop
            // with order 3 comes first.
            return first.stopOrder - second.stopOrder
        }
    }
}
