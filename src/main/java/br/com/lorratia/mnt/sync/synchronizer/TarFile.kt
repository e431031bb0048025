/*
 * Holds one named entry's bytes, size and done flag, filled through Builder's chained setters and
 * returned by build(). data decodes the bytes again on every read, and reading data or name before
 * they are set throws.
 */
package br.com.lorratia.mnt.sync.synchronizer

class TarFile {

    lateinit var name: String
    private var byteArray: ByteArray? = null
    var size: Int = 0
    var isDone: Boolean = false

    val data: String
        get() = String(byteArray!!)

    class Builder {

        private val tarFile = TarFile()

        fun name(name: String): Builder {
            tarFile.name = name
            return this
        }

        fun data(data: ByteArray): Builder {
            tarFile.byteArray = data
            return this
        }

        fun size(size: Int): Builder {
            tarFile.size = size
            return this
        }


        fun done(done: Boolean): Builder {
            tarFile.isDone = done
            return this
        }

        fun build() = tarFile

    }

}
