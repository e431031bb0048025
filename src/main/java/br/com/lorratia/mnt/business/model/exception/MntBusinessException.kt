/*
 * Exception for business-rule failures, always tagged with the BUSINESS_ERROR code and carrying a
 * message chosen by the caller.
 */
package br.com.lorratia.mnt.business.model.exception

class MntBusinessException(message:String): MntError(BUSINESS_ERROR, message)
