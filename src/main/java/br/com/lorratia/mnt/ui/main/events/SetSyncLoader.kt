/*
 * Plain class holding one flag, isShown; instances compare by identity.
 */
package br.com.lorratia.mnt.ui.main.events

class SetSyncLoader(val isShown: Boolean)
