/*
 * Maps JSON records onto Question, declaring checklist plus code as the composite key. afterCreate
 * copies the text fields onto the instance that the base mapper has already built.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Question
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class QuestionMap : ProtheusEntityMapper<Question>(Question::class.java){
    override fun compositePK() =  listOf("checklist","code")
    override fun afterCreate(json: JSONObject, instance: Question){
        instance.checklist = json.optString("checklist")
        instance.code = json.optString("code")
        instance.description = json.optString("description")
        instance.answerType = json.optString("answerType")
        // A blank or missing fieldType leaves the instance's current value in place instead of
        // overwriting it with the empty string that optString returns.
        json.optString("fieldType")
                .takeIf { it.isNotBlank() }
                ?.let { instance.fieldType = it }
    }
    override val matchesFile = "question"
    override val prettyDescription = "opções de checklist"
}
