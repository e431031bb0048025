/*
 * Remote connection failure tagged with RESPONSE_ERROR; if no message is given, a default
 * Portuguese text is used.
 */
package br.com.lorratia.mnt.business.model.exception

class MntRemoteConnectionException(message:String = "Não é possível se conectar ao servidor."): MntError(RESPONSE_ERROR, message)
