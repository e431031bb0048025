/*
 * Stores an occurrence in Realm. fromHolder builds one from an OccurrenceHolder: it keeps only the
 * codes of the problem, cause and solution objects and copies the other fields as they are. The
 * class declares no primary key, so saving equal occurrences twice stores two rows.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import io.realm.RealmObject

open class Occurrence: RealmObject {

    var recno: Int? = null

    /**
     * Stays "NONE" when the no-argument constructor is used.
     */
    var operation: String = "NONE"

    var sequence: String? = null

    lateinit var problem: String

    var cause: String? = null

    var keyCause: String? = null

    var solution: String? = null

    var keySolution: String? = null

    var note: String? = null

    constructor(operation: String,
                problem: String,
                cause: String?,
                keyCause: String?,
                solution: String?,
                keySolution: String?,
                note: String?,
                recno: Int?,
                sequence: String?) {
        this.operation = operation
        this.problem = problem
        this.cause = cause
        this.keyCause = keyCause
        this.solution = solution
        this.keySolution = keySolution
        this.note = note
        this.recno = recno
        this.sequence = sequence
    }

    /**
     * Realm needs a no-argument constructor. Objects made by it leave problem unset, so reading it
     * before assignment throws UninitializedPropertyAccessException.
     */
    constructor()

    companion object {

        fun fromHolder(holder: OccurrenceHolder): Occurrence {
            // A null cause or solution gives a null code here instead of failing, while problem's
            // code is always read.
            return Occurrence(
                    operation = holder.operation,
                    problem = holder.problem.code,
                    cause = holder.cause?.code,
                    keyCause = holder.keyCause,
                    solution = holder.solution?.code,
                    keySolution = holder.keySolution,
                    note = holder.note,
                    recno = holder.recno,
                    sequence = holder.sequence)
        }
    }

}
