/*
 * Turns synced Input records into typed holders and stores them in an InputListHolder, each keyed
 * by a freshly generated id. A subclass sets realm and then calls loadValueIntoListHolder, which
 * picks one resolver from the input's type code. Each resolver looks up the catalogue record by
 * code in Realm for its code and name, copies the input's fields, and asks the subclass's
 * normalizedTaskForInput for the task pair. Product, labor and tool inputs also have their
 * occurrences converted, with occurrence types fetched through OccurrenceTypeRepository. Realm
 * must be set before any load, since every lookup dereferences it with !!.
 */
package br.com.lorratia.mnt.business

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceTypeHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.model.holder.SpecialityHolder
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.model.holder.ToolHolder
import br.com.lorratia.mnt.repositories.occurrence.OccurrenceTypeRepository
import br.com.lorratia.mnt.repositories.occurrence.specifications.OccurrenceByCode
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Occurrence
import br.com.lorratia.mnt.sync.model.OccurrenceType
import br.com.lorratia.mnt.sync.model.input.Product
import br.com.lorratia.mnt.sync.model.input.Speciality
import br.com.lorratia.mnt.sync.model.input.ThirdPart
import br.com.lorratia.mnt.sync.model.input.Tool
import br.com.lorratia.mnt.sync.model.input.Worker

import io.realm.Realm

import java.util.UUID

abstract class InputLoader {

    /**
     * Null until a subclass assigns it; every lookup below uses realm!!, so loading before
     * assignment throws a NullPointerException.
     */
    protected var realm: Realm? = null

    /**
     * Throws if no Product has input.code, or if amount or startDate is null; tracking and
     * addressing come from the catalogue product, while every other field comes from the input.
     */
    private fun resolveProduct(guid: String, input: Input): ProductHolder {
        val product  = realm!!.where(Product::class.java)
            .equalTo("code", input.code)
            .findFirst()!!

        return ProductHolder(
            item = PairHolder(product.code, product.name),
            task = normalizedTaskForInput(input),
            guid = guid ,
            operation = input.operation ,
            sequence = input.sequence,
            keyTask = input.keyTask,
            keyCode = input.keyCode,
            taskSequence = input.taskSequence,
            amount = input.amount!!,
            date = DateTimeHolder.fromProtheusDate(input.startDate!!),
            destiny = input.destiny,
            warehouse = input.warehouse,
            isDone = input.isDone,
            unity = input.unity,
            note = input.note,
            tracking = product.tracking,
            addressing = product.addressing,
            lot = input.lot,
            sublot = input.sublot,
            location = input.location,
            serialNumber = input.serialNumber,
            warehouseRequest = input.warehouseRequest,
            warehouseItem = input.warehouseItem,
            quotation = input.quotation,
            occurrences = convertOccurrences(input.occurrences),
            saNum = input.saNum,
            saItem = input.saItem,
            scNum = input.scNum,
            scItem = input.scItem)
    }

    /**
     * Unlike the other resolvers, a missing worker yields null instead of throwing, and
     * loadValueIntoListHolder then adds nothing; amount, startDate and endDate must still be
     * non-null once the worker is found.
     */
    private fun resolveLabor(guid: String, input: Input): LaborHolder? {
        val worker  = realm!!.where(Worker::class.java)
            .equalTo("code", input.code)
            .findFirst()
            ?: return null

        return LaborHolder(
            item = PairHolder(worker.code, worker.name),
            task = normalizedTaskForInput(input),
            guid = guid ,
            operation = input.operation ,
            sequence = input.sequence,
            keyTask = input.keyTask,
            keyCode = input.keyCode,
            taskSequence = input.taskSequence,
            amount = input.amount!!,
            startDate = DateTimeHolder.fromProtheusDate(input.startDate!!),
            endDate = DateTimeHolder.fromProtheusDate(input.endDate!!),
            isDone = input.isDone,
            percent = input.percent,
            note = input.note,
            occurrences = convertOccurrences(input.occurrences),
            useCalendar = input.useCalendar)
    }

    /**
     * Maps each occurrence one to one, keeping their order; the problem code is mandatory while
     * cause and solution are optional, so a null code gives a null type holder. Each lookup builds
     * a new OccurrenceTypeRepository.
     */
    private fun convertOccurrences(occurrences : List<Occurrence>) : List<OccurrenceHolder> {
        return occurrences.map {
            // The as cast throws if the query result is null or not an OccurrenceType.
            val problem = OccurrenceTypeRepository().query(OccurrenceByCode(it.problem)) as OccurrenceType
            val cause = it.cause?.let { code -> OccurrenceTypeRepository().query(OccurrenceByCode(code)) as OccurrenceType }
            val solution =  it.solution?.let { code -> OccurrenceTypeRepository().query(OccurrenceByCode(code)) as OccurrenceType }

            // Arguments are passed by position, so their order here must follow OccurrenceHolder's
            // constructor.
            OccurrenceHolder(it.operation,
                OccurrenceTypeHolder.from(problem),
                cause?.run { OccurrenceTypeHolder.from(cause) },
                it.keyCause,
                solution?.run { OccurrenceTypeHolder.from(solution) },
                it.keySolution,
                it.note,
                it.recno,
                it.sequence) }
    }

    private fun resolveThirdPart(guid: String, input: Input): ThirdPartHolder {

        // With store support the lookup must match both code and store; without it, code alone is
        // used, so the first third party with that code is taken whatever its store. Either way a
        // missing match throws.
        val thirdPart = if (FeatureSupportService.hasStoreSupport()) {
            dbThirdPart(input)
        } else {
            dbThirdPartOld(input)
        }

        // store is copied from the input even when the lookup ignored it; unlike product, labor
        // and tool, no occurrences are attached.
        return ThirdPartHolder(
            item = PairHolder(thirdPart.code, thirdPart.name),
            operation = input.operation,
            guid = guid,
            task = normalizedTaskForInput(input),
            keyTask = input.keyTask,
            keyCode = input.keyCode,
            sequence = input.sequence,
            taskSequence = input.taskSequence,
            amount = input.amount!!,
            startDate = DateTimeHolder.fromProtheusDate(input.startDate!!),
            endDate = DateTimeHolder.fromProtheusDate(input.endDate!!),
            isDone = input.isDone,
            note = input.note,
            warehouseRequest = input.warehouseRequest,
            warehouseItem = input.warehouseItem,
            quotation = input.quotation,
            saNum = input.saNum,
            saItem = input.saItem,
            scNum = input.scNum,
            scItem = input.scItem,
            store = input.store
        )
    }

    private fun dbThirdPart(input: Input): ThirdPart {
        return  realm!!.where(ThirdPart::class.java)
            .equalTo("code", input.code)
            .equalTo("store", input.store)
            .findFirst()!!
    }

    private fun dbThirdPartOld(input: Input): ThirdPart {
        return  realm!!.where(ThirdPart::class.java)
            .equalTo("code", input.code)
            .findFirst()!!
    }

    /**
     * Requires resourceAmount as well as amount, startDate and endDate; specialities carry no
     * occurrences.
     */
    private fun resolveSpeciality(guid: String, input: Input): SpecialityHolder {
        val speciality  = realm!!.where(Speciality::class.java)
            .equalTo("code", input.code)
            .findFirst()!!

        return SpecialityHolder(
            item = PairHolder(speciality.code, speciality.name),
            operation = input.operation ,
            guid = guid,
            task = normalizedTaskForInput(input),
            sequence = input.sequence,
            taskSequence = input.taskSequence,
            keyTask = input.keyTask,
            keyCode = input.keyCode,
            amount = input.amount!!,
            resourceAmount = input.resourceAmount!!,
            startDate = DateTimeHolder.fromProtheusDate(input.startDate!!),
            endDate = DateTimeHolder.fromProtheusDate(input.endDate!!),
            isDone = input.isDone,
            note = input.note)
    }

    /**
     * Same required fields as a speciality, plus occurrences converted as for products and labor.
     */
    private fun resolveTool(guid: String, input: Input): ToolHolder {
        val tool  = realm!!.where(Tool::class.java)
            .equalTo("code", input.code)
            .findFirst()!!

        return ToolHolder(
            item = PairHolder(tool.code, tool.name),
            operation = input.operation ,
            guid = guid,
            task = normalizedTaskForInput(input),
            sequence = input.sequence,
            taskSequence = input.taskSequence,
            keyTask = input.keyTask,
            keyCode = input.keyCode,
            amount = input.amount!!,
            resourceAmount = input.resourceAmount!!,
            startDate = DateTimeHolder.fromProtheusDate(input.startDate!!),
            endDate = DateTimeHolder.fromProtheusDate(input.endDate!!),
            isDone = input.isDone,
            note = input.note,
            occurrences = convertOccurrences(input.occurrences)
           )
    }

    protected fun loadValueIntoListHolder(input: Input, inputs: InputListHolder) {
        // A new random id per call is both the map key and the holder's guid, so loading the same
        // input twice yields two separate entries.
        val guid = UUID.randomUUID().toString()

        // Type codes: P product, T third part, M labor, E speciality, F tool
        when (input.type) {
            "P" -> inputs.products[guid] = resolveProduct(guid, input)
            "T" -> inputs.thirdParts[guid] = resolveThirdPart(guid, input)
            "M" -> { resolveLabor(guid, input)
                ?.also { inputs.labors[guid] = it } }
            "E" -> inputs.specialities[guid] = resolveSpeciality(guid, input)
            "F" -> inputs.tools[guid] = resolveTool(guid, input)
        }
    }

    /**
     * Called once by each resolver to build the holder's task pair from the input.
     */
    protected abstract fun normalizedTaskForInput(input: Input): PairHolder
}
