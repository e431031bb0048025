package br.com.lorratia.mnt.docs

import br.com.lorratia.mnt.services.android.AppPreferences

import io.realm.RealmQuery

/**
 * Presenter de anexos/docs quando o usuário está sem net (offline)
 *
 * @see DocView
 * @see BaseDocsPresenter
 * @see AppPreferences
 *
 * @property appPreferences [AppPreferences]
 * @property view [DocView]
 */
class DocsPresenterLocal(appPreferences: AppPreferences,
                         view: DocView) : BaseDocsPresenter(appPreferences, view) {

    /**
     * Errors are ignored while offline.
     */
    override fun onError(message: Int) {
    }

    /**
     * Offline docs are matched by base type and local code instead of a server id.
     */
    override fun queryById(query: RealmQuery<DocRealm>): RealmQuery<DocRealm> {
        return query
            .equalTo("baseType", view.baseType)
            .equalTo("baseCodeLocal", view.baseCodeLocal)
    }

    /**
     * All endpoints throw, so any remote operation fails in this presenter.
     */
    override fun endPointOfListDoc(): String {
        throw Exception("Está offline")
    }

    override fun endPointOfDeleteDoc(docId: String): String {
        throw Exception("Está offline")
    }

    override fun endPointOfCreateDoc(fileName: String): String {
        throw Exception("Está offline")
    }
}
