package com.vellabex.app

import io.flutter.plugin.common.MethodChannel

/** ينقل نتيجة أمر التشغيل من الواجهة إلى onResult؛ الخطأ وعدم التنفيذ يُعدّان طلب إيقاف. */
class ResultCallback(private val callback: ((Boolean) -> Unit)?) : MethodChannel.Result {
    override fun success(result: Any?) {
        // Only an explicit false means "don't stop". Null or any other value requests a stop.
        callback?.invoke(result != false)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback?.invoke(true) // فشل/خطأ => أوقف
    }

    override fun notImplemented() {
        callback?.invoke(true)
    }
}
