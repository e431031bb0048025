package br.com.lorratia.mnt.sync.wendy.tasks.equipment

import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.synchronizer.PictureUploader
import br.com.lorratia.mnt.sync.wendy.tasks.BaseTask
import com.google.gson.Gson
import com.levibostian.wendy.service.Wendy
import com.levibostian.wendy.types.PendingTaskResult
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Uploads the photo taken of an equipment, the file "<equipment code>.png" that the camera wrote;
 * dataId is the equipment code. A newer photo overwrites that file, so the tasks need no group.
 */
class EquipmentPhotoPendingTask(equipmentCode: String) : BaseTask(
        dataId = equipmentCode,
        groupId = null,
        identifier = IDENTIFIER,
        requiresNetwork = true
) {

    override fun runTask(): PendingTaskResult {
        val equipmentCode = dataId!!
        val filesUtil = FilesUtil.shared()
        val done = CountDownLatch(1)
        var result = PendingTaskResult.FAILED

        // Blocks this thread while Glide decodes the file.
        val bitmap = filesUtil.makeBitmapBuffer(equipmentCode, filesUtil.getImageUri(equipmentCode))

        // The uploader calls back on the main looper; this thread waits for it.
        PictureUploader()
                .filename("$equipmentCode.png")
                .id(equipmentCode)
                .method(PictureUploader.Method.Equipment)
                .image(bitmap)
                .resolve {
                    result = PendingTaskResult.SUCCESSFUL
                    done.countDown()
                }
                .reject {
                    Timber.e(it, "Equipment photo upload failed")
                    done.countDown()
                }
                .go()

        done.await(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return result
    }

    fun schedule() {
        Wendy.shared.addTask(this)
    }

    companion object {
        const val IDENTIFIER = "Uploads an equipment photo"
        val TAG: String = EquipmentPhotoPendingTask::class.java.simpleName
        private const val UPLOAD_TIMEOUT_SECONDS = 120L

        /**
         * Built with equipment code "0"; Wendy sets the real code before running it. The task
         * needs none of the request tasks' dependencies.
         */
        @Suppress("UNUSED_PARAMETER")
        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI) =
                EquipmentPhotoPendingTask("0")
    }
}
