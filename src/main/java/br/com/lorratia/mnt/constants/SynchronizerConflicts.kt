/*
 * Two distinct integer codes, one for canceled orders, one for finished.
 */
package br.com.lorratia.mnt.constants

object SynchronizerConflicts {

    const val OS_CANCELED = 1
    const val OS_FINISHED = 2

}
