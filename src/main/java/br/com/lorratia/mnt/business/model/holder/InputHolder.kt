/*
 * Declares read-only identifiers, sequences, item, operation and task shared by input holders.
 */
package br.com.lorratia.mnt.business.model.holder

interface InputHolder {
    val guid: String?
    val sequence: String?
    val taskSequence: String?
    val keyCode: String?
    val keyTask: String?
    val item: PairHolder?
    val operation: String?
    val task: PairHolder?
}
