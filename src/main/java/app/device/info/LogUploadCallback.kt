/*
 * Reports log-upload progress. Unless the upload is silent, a loading dialog is shown at start and
 * stored in the shared ref. Either outcome sends an upload result to Unity and cancels whatever
 * dialog the ref holds. In silent mode this class never writes the ref, so cancel acts only on a
 * dialog set elsewhere, and does nothing when the ref is null.
 */
package app.device.info

import com.quavatro.ingkee.log.upload.manager.LogUploadListener
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.verse.GamesActivity
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd
import com.pridalin.lovetigresse.verse.model.UploadLogResult
import com.vincent.loveselected.loveverse.R
import kotlin.jvm.internal.Ref

internal class LogUploadCallback(
    private val isSilent: Boolean,
    private val dialogRef: Ref.ObjectRef<LoadingDialog>,
    private val activity: GamesActivity
) : LogUploadListener {


    override fun onStart() {
        IKLog.i("GamesActivity_LOG", "onStart")
        if (!isSilent) {
            dialogRef.element = LoadingDialog(activity, 0, 0).apply {
                setContentView(R.layout.dialog_loading)
                window?.setBackgroundDrawable(null)
                setCancelable(true)
                show()
            }
        }
    }

    override fun onProgress(totalSize: Long, currentSize: Long) {
        IKLog.i("GamesActivity_LOG", "onProgress...totalSize: $totalSize, currentSize: $currentSize")
    }

    override fun onSuccess(url: String?) {
        IKLog.i("GamesActivity_LOG", "onSuccess, url: $url")
        LinksUnity.getInstance()
            .sendMessageToUnity(UnityCmd.ON_UPLOAD_LOG_RESULT, UploadLogResult(true, url))
        dialogRef.element?.cancel()
    }

    override fun onFailure(errorCode: Int, errMsg: String?) {
        IKLog.i("GamesActivity_LOG", "onFailure, errorCode: $errorCode, errMsg: $errMsg")
        LinksUnity.getInstance()
            .sendMessageToUnity(UnityCmd.ON_UPLOAD_LOG_RESULT, UploadLogResult(false, ""))
        dialogRef.element?.cancel()
    }
}
