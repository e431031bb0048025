/*
 * Holds flags for which actions the request screen may offer; each flag defaults to false, so an
 * action stays off unless set.
 */
package br.com.lorratia.mnt.ui.service.request.view

data class ActionPermissions(val canFinish: Boolean = false,
                             val canUndoRemove: Boolean = false,
                             val canUndoFinalization: Boolean = false,
                             val canRemove: Boolean = false,
                             val canDistribute: Boolean = false,
                             val canSave: Boolean = false)
