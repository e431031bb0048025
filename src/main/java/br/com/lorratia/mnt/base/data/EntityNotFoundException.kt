/*
 * Exception that carries no message or cause, only its type.
 */
package br.com.lorratia.mnt.base.data

class EntityNotFoundException : Exception()
