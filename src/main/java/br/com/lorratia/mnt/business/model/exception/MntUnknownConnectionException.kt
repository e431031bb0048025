/*
 * Connection error with a fixed message and no arguments, filed under the same RESPONSE_ERROR code
 * as remote failures.
 */
package br.com.lorratia.mnt.business.model.exception

class MntUnknownConnectionException : MntError(RESPONSE_ERROR, "Erro desconhecido de conexão.")
