/*
 * Shows the attachments of a service request, which arrive through the event bus rather than
 * through fragment arguments. While started, the fragment listens on the event bus and asks the
 * injected presenter that the docs page is ready. Each DataReadyEvent picks the docs presenter and
 * codes, then sets up the views and reloads the list. The Koin scope "REQUEST_DOCS_SCREEN" is
 * opened in onCreateView and closed in onDestroy only when the fragment is being removed.
 */
package br.com.lorratia.mnt.docs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.service.request.view.RequestViewContract

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

class RequestDocsFragment : BaseDocsFragment() {

    private val presenter: RequestViewContract.Presenter by inject()
    private lateinit var model: ServiceRequestVO
    override lateinit var baseDocsPresenter: BaseDocsPresenter
    override val baseType: String = "request"
    override lateinit var baseCode: String
    override lateinit var baseCodeLocal: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        getOrCreateScope("REQUEST_DOCS_SCREEN")
        return view
    }

    override fun onStop() {
        // Pairs with the registration in onStart, so events are handled only while the fragment is
        // started.
        unregisterEventBus()
        super.onStop()
    }

    override fun onDestroy() {
        disposables.clear()

        if (isRemoving) {
            getScope("REQUEST_DOCS_SCREEN").close()
        }

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
        presenter.onRequestDocsPageReady()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataAvailable(event: DataReadyEvent) {
        this.model = event.model
        val (request) = model

        val appPreferences = AppPreferences.shared()
        if (request.serviceRequest == null) {
            // With no server code, the offline presenter filters local docs by baseType and
            // baseCodeLocal, so baseCode is left unset.
            baseDocsPresenter = DocsPresenterLocal(appPreferences, this)
        } else {
            baseDocsPresenter = BaseDocsPresenter(appPreferences, this)
            baseCode = request.serviceRequest!!
        }
        baseCodeLocal = request.localId

        // If the event arrives while no view exists, the models are stored but nothing is
        // configured or refreshed.
        view?.let {
            configureViews(it)
            bindAllListeners(it)
            refreshDocs()
        }
    }

    data class DataReadyEvent(val model: ServiceRequestVO)
}
