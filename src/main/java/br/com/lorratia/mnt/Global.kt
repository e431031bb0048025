package br.com.lorratia.mnt

import android.app.Application
import br.com.lorratia.mnt.base.di.appModule
import br.com.lorratia.mnt.base.di.createRealmConfig
import br.com.lorratia.mnt.base.di.netModule
import br.com.lorratia.mnt.base.di.presentersModule
import br.com.lorratia.mnt.base.di.repositoryModule
import br.com.lorratia.mnt.business.interactor.LoginService
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.NotificationService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.sync.wendy.tasks.equipment.EquipmentPhotoPendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestCreatePendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestDistributePendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestFeedbackPendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestFinishPendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestRemovePendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.edit.RequestEditDistributedPendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.edit.RequestEditInAnalysisPendingTask
import com.levibostian.wendy.service.PendingTask
import com.levibostian.wendy.service.PendingTasksFactory
import com.levibostian.wendy.service.Wendy
import io.intercom.android.sdk.Intercom
import io.realm.Realm
import org.koin.android.ext.android.startKoin
import org.koin.core.Koin
import org.koin.core.parameter.ParameterList
import timber.log.Timber

/**
 * The application: starts, in this order, the database, the preferences, the app's services, the
 * dependency container, logging, the pending-task queue and the support chat.
 */
class Global : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(createRealmConfig())
        AppPreferences.init(this)
        FilesUtil.init(this)
        NotificationService.init(this)
        LoginService.init(this)
        Synchronizer.init(this)
        startKoin(this, listOf(appModule, netModule, presentersModule, repositoryModule))
        Timber.plant(Timber.DebugTree())
        // Queued tasks are rebuilt by tag, with their dependencies resolved when they run.
        Wendy.init(object : PendingTasksFactory {
            override fun getTask(tag: String): PendingTask = when (tag) {
                RequestCreatePendingTask.TAG -> RequestCreatePendingTask.blank(get(), get(), get())
                RequestDistributePendingTask.TAG -> RequestDistributePendingTask.blank(get(), get(), get())
                RequestFeedbackPendingTask.TAG -> RequestFeedbackPendingTask.blank(get(), get(), get())
                RequestFinishPendingTask.TAG -> RequestFinishPendingTask.blank(get(), get(), get())
                RequestRemovePendingTask.TAG -> RequestRemovePendingTask.blank(get(), get(), get())
                RequestEditInAnalysisPendingTask.TAG -> RequestEditInAnalysisPendingTask.blank(get(), get(), get())
                RequestEditDistributedPendingTask.TAG -> RequestEditDistributedPendingTask.blank(get(), get(), get())
                EquipmentPhotoPendingTask.TAG -> EquipmentPhotoPendingTask.blank(get(), get(), get())
                else -> throw IllegalArgumentException("Unknown pending task: $tag")
            }
        })
        Intercom.initialize(this, "INTERCOM_API_KEY", "INTERCOM_APP_ID")
    }

    private inline fun <reified T : Any> get(): T = Koin.current.get(T::class.java, ParameterList())
}
