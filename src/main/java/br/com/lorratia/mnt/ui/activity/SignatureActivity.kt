/*
 * Captures a handwritten signature in landscape and writes it as a JPEG into the file of the
 * ServicePictureModel passed in the "picture" extra. The menu offers clear and save. Save checks
 * that the pad is not empty, passes the pad's bitmap through BitmapUtils.drawBitmap and compresses
 * it at quality 80. It then finishes with RESULT_OK only if compression succeeded, and with
 * RESULT_CANCELED otherwise. Any other menu item, including the up arrow, just finishes.
 */
package br.com.lorratia.mnt.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.util.BitmapUtils
import br.com.lorratia.mnt.ui.service.request.view.ServicePictureModel

import com.github.gcacace.signaturepad.views.SignaturePad

import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import net.steamcrafted.materialiconlib.MaterialMenuInflater

class SignatureActivity : AppCompatActivity() {

    private var servicePictureModel: ServicePictureModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        getExtra()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        MaterialMenuInflater.with(this)
            .setDefaultColor(Color.WHITE)
            .inflate(R.menu.menu_signature, menu)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_sign_clear -> {
                findViewById<SignaturePad>(R.id.signaturePad).clear()
                true
            }
            R.id.menu_sign_save -> {
                saveSignature()

                true
            }
            else -> {
                finish()
                true
            }
        }
    }

    /**
     * Without the picture extra there is no file to write to, so the user gets a toast and the
     * activity finishes.
     */
    private fun getExtra() {
        intent.getParcelableExtra<ServicePictureModel>("picture")?.run {
            servicePictureModel = this
        }
        servicePictureModel ?: run {
            Toast.makeText(this, "Não foi possível gerar a assinatura!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun saveSignature(): Boolean {
        // An empty pad shows a toast and keeps the screen open so the user can still sign.
        if (findViewById<SignaturePad>(R.id.signaturePad).isEmpty) {
            Toast.makeText(this, "vazio!", Toast.LENGTH_LONG).show()
            return false
        }
        val signatureBitmap = findViewById<SignaturePad>(R.id.signaturePad).signatureBitmap
        closeScreen(saveBitmapToJPG(signatureBitmap))
        return true
    }

    private fun closeScreen(saveOk: Boolean) {
        // The result intent carries no data; the caller reads the image from the file of the model
        // it passed in.
        setResult(if (saveOk) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Returns false when there is no model, when compress reports failure, or when opening or
     * closing the file throws an IOException. 80 is the JPEG quality on the 0–100 scale.
     */
    private fun saveBitmapToJPG(bitmap: Bitmap): Boolean {
        servicePictureModel?.run {
            try {
                val newBitmap = BitmapUtils.drawBitmap(bitmap)
                val stream: OutputStream = FileOutputStream(this.file)
                val saved = newBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    80,
                    stream
                )
                stream.close()
                return saved
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

}
