package br.com.lorratia.mnt.docs

import android.os.Bundle
import android.view.View

import br.com.lorratia.mnt.services.android.AppPreferences

/**
 * Fragment de anexos/docs de ordem
 *
 * @see BaseDocsFragment
 *
 * @property baseDocsPresenter [BaseDocsPresenter]
 * @property baseType [String]
 * @property baseCode [String]
 * @property baseCodeLocal [String]
 * @property code [String]
 * @property plan [String]
 */
class OrderDocsFragment : BaseDocsFragment() {

    override lateinit var baseDocsPresenter: BaseDocsPresenter
    override val baseType: String = "order"
    /**
     * For plan "LOCAL", code "42" gives "LOCAL.42". Any other plan requires code to be set, or
     * this throws.
     */
    override val baseCode: String
        get() {
            return when (plan) {
                "LOCAL" -> "LOCAL.$code"
                else -> code!!
            }
        }
    /**
     * Same value as baseCode, so local and remote lookups share one key.
     */
    override val baseCodeLocal: String
        get() {
            return baseCode
        }

    private var code: String? = null
    private var plan: String? = null

    /**
     * Configura o presenter e argumentos de entrada
     *
     * @param [savedInstanceState] [Bundle]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            plan = it.getString("MEMORY_PLAN")
            code = it.getString("MEMORY_CODE")
        }

        val appPreferences = AppPreferences.shared()
        // Must run after reading the arguments because it depends on plan. Only "LOCAL" gets the
        // offline presenter; a missing plan uses the remote one.
        baseDocsPresenter = when (plan) {
            "LOCAL" -> DocsPresenterLocal(appPreferences, this)
            else -> BaseDocsPresenter(appPreferences, this)
        }
    }

    /**
     * Configura as views e seus listeners
     *
     * @param [view] [View]
     * @param [savedInstanceState] [Bundle]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureViews(view)
        bindAllListeners(view)
        // Runs after views and listeners are configured.
        refreshDocs()
    }

    companion object {

        /**
         * Coloca os argumentos em um [Bundle] para configurar uma instância
         * de [OrderDocsFragment]
         *
         * @param [plan] [String]
         * @param [code] [String]
         *
         * @return [Bundle]
         */
        fun putArguments(plan: String, code: String): Bundle {
            val bundle = Bundle()
            bundle.putString("MEMORY_PLAN", plan)
            bundle.putString("MEMORY_CODE", code)
            return bundle
        }
    }
}
