package br.com.lorratia.mnt.docs

/**
 * Interface de comunicao entre Presenter e View.
 * Os nomes dos metodos ja indicam sua utilizacao.
 */
interface DocView {

    fun onDocsLoaded(listHolders: List<DocHolder>?)
    fun onDocLoaded(holder: DocHolder)
    fun onDocDeleted(docHolder: DocHolder)

    fun onSyncStarted()
    fun onSyncFinished()

    val baseCode: String?
    val baseType: String
    val baseCodeLocal: String?

    fun openFile(path: String)
    fun showMessage(message: Int)
    /**
     * The result is returned from the list item's long-click listener, so true marks the long
     * press as handled.
     */
    fun openDeletDialog(docHolder: DocHolder): Boolean

}
