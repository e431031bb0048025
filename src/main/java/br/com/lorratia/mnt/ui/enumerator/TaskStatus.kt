/*
 * Two states a task can be in: playing or stopped.
 */
package br.com.lorratia.mnt.ui.enumerator

enum class TaskStatus {
    PLAYING,
    STOPPED
}
