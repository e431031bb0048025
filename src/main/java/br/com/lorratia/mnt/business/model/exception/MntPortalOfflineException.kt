/*
 * Error for an offline portal, tagged with EXCEPTION_ERROR. The constructor with no arguments
 * supplies a default Portuguese message about a connection problem, and the other constructor
 * takes a custom message.
 */
package br.com.lorratia.mnt.business.model.exception

class MntPortalOfflineException : MntError {
    constructor() : super(EXCEPTION_ERROR, "Houve um problema ao conectar o servidor.")
    constructor(message: String) : super(EXCEPTION_ERROR, message)
}
