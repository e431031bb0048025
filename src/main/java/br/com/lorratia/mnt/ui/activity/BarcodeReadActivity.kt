/*
 * Shows a ZXing camera scanner and hands the first decoded text back to the caller as the "value"
 * extra with RESULT_OK, or returns RESULT_CANCELED when the user leaves with back or up. The
 * camera is started in onResume and stopped in onPause. A background thread waits until the
 * scanner view is visible and then frees the screen orientation on the UI thread. Extension
 * functions on ZXingScannerView store whether the camera is running in the view's tag.
 */
package br.com.lorratia.mnt.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import br.com.lorratia.mnt.R
import com.google.zxing.Result
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_barcode_read.*
import me.dm7.barcodescanner.core.CameraUtils
import me.dm7.barcodescanner.zxing.ZXingScannerView

class BarcodeReadActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_barcode_read)

    this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

  override fun onResume() {
    super.onResume()

    scannerBarCode.setResultHandler(this)
    // Applies the colour and focus settings before starting the camera, then marks the tag true.
    scannerBarCode.startCameraForAllDevices()

      // The callback runs on the polling thread, so the orientation change has to be posted back
      // with runOnUiThread.
      scannerBarCode.threadCallWhenCameraIsWorking {
          runOnUiThread {
              requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
          }
      }
  }

  override fun onPause() {
    super.onPause()
    // Matches the start in onResume: stops the camera, releases the CameraUtils instance and sets
    // the tag back to false.
    scannerBarCode.stopCameraForAllDevices()
  }

  override fun onBackPressed() {
    canceled()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        canceled()
      }
    }
    return true
  }

  /**
   * A null result only shows a toast and leaves the activity open. A non-null result finishes it
   * straight away with the decoded text.
   */
  override fun handleResult(rawResult: Result?) {
    rawResult?.let {
      val retorno = Intent()
      retorno.putExtra("value", it.text)

      setResult(Activity.RESULT_OK, retorno)
      finish()
    } ?: run {
      Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT).show()
    }
  }

  private fun canceled() {
    scannerBarCode.stopCameraPreview()
    setResult(Activity.RESULT_CANCELED, Intent())

    finish()
  }

  // The view's id is used as tag key to remember whether the camera is running.
  fun ZXingScannerView.startCameraForAllDevices() {
    configCameraForAllDevices()
    startCamera()
    setTag(id, true)
  }

  private fun ZXingScannerView.configCameraForAllDevices() {
    setBorderColor(Color.RED)
    setLaserColor(Color.YELLOW)
    setAutoFocus(true)
    setRotation(0f)
    // Only Huawei devices get an aspect tolerance of 0.5f. Other devices keep the view's default.
    if (Build.MANUFACTURER.equals("HUAWEI", true)) setAspectTolerance(0.5f)
  }

  fun ZXingScannerView.stopCameraForAllDevices() {
    stopCamera()
    releaseForAllDevices()
    setTag(id, false)
  }

  private fun releaseForAllDevices() {
    CameraUtils.getCameraInstance()?.release()
  }

  fun ZXingScannerView.isCameraStarted() : Boolean {
    // If no tag was ever set this returns false. Otherwise the stored flag is cast to Boolean.
    return (getTag(id) ?: return false) as Boolean
  }

  fun isFlashSupported(context: Context) : Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
  }

  fun ZXingScannerView.enableFlash(context: Context, status: Boolean) {
    // On devices without a flash, the request is ignored with no error.
    if (isFlashSupported(context)) setFlash(status)
  }

  // Waits on a background thread until the view is shown, then runs the callback there.
  fun ZXingScannerView.threadCallWhenCameraIsWorking(callback: () -> Unit) {
    thread {
      // Checks once per second, so the callback may run up to a second after the view appears. The
      // loop ends only when isShown becomes true.
      while (!isShown) SystemClock.sleep(1000.toLong())
      callback()
    }
  }
}
