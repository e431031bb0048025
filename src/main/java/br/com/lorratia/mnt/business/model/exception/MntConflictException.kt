/*
 * Conflict error whose numeric code is picked by the caller and whose message is always empty; the
 * order code and plan are optional and can be changed later. As a data class, its equality and
 * hash use only errorCode, orderCode and orderPlan.
 */
package br.com.lorratia.mnt.business.model.exception

data class MntConflictException(val errorCode:Int,
                                var orderCode:String? = null,
                                var orderPlan:String? = null): MntError(errorCode,"")
