/*
 * Runs HTTP probe tasks taken from a shared queue, times each phase of the request and queues a
 * report of the timings. startNextTask picks the task, applyHttpTask copies its fields into
 * object-level state, and startRequestAndTrace chooses a one-shot, wait-until-start or periodic
 * path, launching a coroutine on an IO scope. executeHttpDiagnosis builds a fresh OkHttp client
 * per request whose DiagnosisEventListener records phase durations, and DiagnosisCallback turns
 * them into JSON. A periodic result goes through the success callback, which queues the report and
 * calls startNextTask again, so each response schedules the next round until reset cancels the job
 * and clears the queue.
 */
package com.galleza.common.apm.apmdiagnosis

import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.reportnetwork.Http
import com.galleza.common.apm.apmcore.utils.toEpochSeconds
import com.quavatro.ingkee.logger.IKLog
import app.diagnosis.DiagnosisReportTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton holding the state of one active task at a time; the coroutine, the interceptor and the
 * callback all read the same fields.
 */
object HttpDiagnosis {

  /**
   * Both values are in seconds; they are multiplied by 1000 before being passed to delay.
   */
  private var delay: Long = 0            // 诊断任务延时时间
  private var schedule: Long = 0      // 诊断任务周期时间

  /**
   * Epoch seconds, compared against toEpochSeconds of the current time; zero means unset.
   */
  private var startTime: Long = 0       // 任务开始时间
  private var endTime: Long = 0         // 任务结束时间

  private var diagnosisId: String = ""        // 诊断任务的Id
  private var tp: String = ""                    // 诊断上报的类型

  private var url: String = ""

  private var body: String = ""

  private var method: String = ""

  /**
   * Stays set across periodic rounds and is cleared only by reset.
   */
  private var currentTask: Http? = null

  private var headers: Map<String, String>? = null

  private var currentJob: Job? = null

  /**
   * Callers add tasks here; startNextTask consumes them with poll.
   */
  @JvmField
  var taskQueue = ConcurrentLinkedQueue<Http>()      // 任务队列

  /**
   * Decides whether the next wait uses the initial delay (true) or the schedule period (false).
   */
  private var firstRun = AtomicBoolean(true)  // 是否为第一次运行任务

  /**
   * Set only by the expiry branch, so the next startNextTask drops the current task and polls a
   * new one.
   */
  private var running = AtomicBoolean(false)  // 当前任务已过期，需要切换到下一个任务

  private val exceptionHandler = CoroutineExceptionHandler { _, ex ->
    IKLog.d("APM", "Http诊断发生了异常,message=${ex.message}")
  }

  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others; their exceptions are only
   * logged.
   */
  private val ioScope by lazy {
    CoroutineScope(exceptionHandler + SupervisorJob() + Dispatchers.IO)
  }

  /**
   * Three cases: after expiry it takes the next queued task or resets if none remain; with no
   * current task it polls the first one; otherwise it reruns the current task.
   */
  fun startNextTask() {

    if (running.get()) {
      running.set(false)
      IKLog.d("APM", "需要开启下一个Task")
      if (taskQueue.size <= 0) {
        // 任务队列空了
        reset()
        IKLog.d("APM", "没有任务在进行 ")
        return
      }
      taskQueue.poll()?.let { currentTask = it }
    } else if (currentTask==null && taskQueue.size > 0) {
      // 第一次启动，从队列中取，开启新任务
      taskQueue.poll()?.let { currentTask = it }
      IKLog.d("APM", "第一次诊断")
    } else {
      IKLog.d("APM", "不是第一次诊断 ")
    }

    // 将数据赋值给全局，以供后续使用
    currentTask?.let { applyHttpTask(it) } ?: return

    startRequestAndTrace({

    }, { diagnosisId, tp, act, msg ->
      IKApm.ioExecutor.execute(DiagnosisReportTask(msg, diagnosisId, tp, act))
      // Because running is false here, this re-entry reruns the same task after a schedule wait.
      startNextTask()
    })
  }

  private fun executeHttpDiagnosis(
    emptyAction: (String) -> Unit,
    successCallback: (String, String, String, String) -> Unit,
    once: Boolean
  ) {

    val eventListener = DiagnosisEventListener()
    val httpUrl = if (url.startsWith("https://", true) || url.startsWith("http://", true)) {
      url
    } else {
      "https://$url"
    }
    val requestBody = body.toRequestBody("application/json".toMediaType())
    // Matching is a case-insensitive prefix, so "post" also sends POST; any other method sends GET
    // without the body.
    val request = if (method.startsWith("POST", true)) Request.Builder().url(httpUrl).post(requestBody).build()
    else Request.Builder().url(httpUrl).get().build()
    val headersSize = headers?.size!!
    // A new client per call means the listener's timings belong to this request alone; the header
    // interceptor is added only when headers are non-empty.
    val httpClient = OkHttpClient.Builder().eventListener(eventListener).apply {
      if (headersSize > 0)
        addInterceptor(DiagnosisHeaderInterceptor())
    }.build()
    val call = httpClient.newCall(request)
    // Runs asynchronously; the callback fires on an OkHttp thread, not in the coroutine.
    call.enqueue(DiagnosisCallback(emptyAction, eventListener, once, successCallback))
  }

  /**
   * Restores the first-run state so the next startNextTask polls a fresh task.
   */
  fun reset() {
    currentJob?.cancel()
    currentTask = null
    firstRun.set(true)
    running.set(false)
    taskQueue.clear()
  }

  /**
   * The interceptor and callback read these fields when they run, not when the request was built.
   */
  private fun applyHttpTask(http: Http) {
    delay = http.delay
    schedule = http.schedule
    startTime = http.startTime
    endTime = http.endTime
    diagnosisId = http.diagnosisId
    tp = http.tp
    method = http.data.method
    url = http.data.url
    body = http.data.body
    headers = http.data.headers
    IKLog.d("APM", "http数据为:$http")
  }

  private fun startRequestAndTrace(emptyAction: (String) -> Unit, successCallback: (diagnosisId: String, tp: String, act: String, msg: String) -> Unit) {
    val nowTime = toEpochSeconds(Date())

    // All three zero marks a one-shot task, e.g. delay 5 waits 5000 ms and then runs once.
    if (endTime == 0L && startTime == 0L && schedule == 0L) {
      IKLog.d("APM", "这是一次性Http任务，需要等待的时间为:$delay 秒 ")
      currentJob = ioScope.launch {
        if (delay > 0) {
          delay(delay * 1000L)
        }
        executeHttpDiagnosis(emptyAction, successCallback, true)
      }
      currentJob?.start()
      return
    }

    // 任务已过期，走空操作
    if ((endTime in 1..(nowTime - 1))) {
      running.set(true)
      IKLog.d("APM", "当次任务已经完成, 开启下一个任务")
      emptyAction("the time is expired")
      // 如果队列中还有任务，启动下一个任务
      if (taskQueue.size > 0) {
        // A new task must wait its own initial delay, not the previous task's schedule.
        firstRun.set(true)
        startNextTask()
      } else {
        IKLog.d("APM", "没有新的任务了，停止即可")
        reset()
      }
      return
    }


    // Example: startTime 1000, now 990 and delay 5 give a wait of 15 seconds before the first
    // request.
    if (nowTime < startTime) {
      // 任务尚未开始，等待到开始时间
      val waitTime = startTime - nowTime
      IKLog.d("APM", "需要等待waitTime+delay时间,需要等待的时候为:${waitTime}")
      currentJob = ioScope.launch {
        // Later rounds of this task then wait the schedule period.
        firstRun.set(false)
        delay((waitTime + delay) * 1000L)
        executeHttpDiagnosis(emptyAction, successCallback, false)
      }
      currentJob?.start()
    } else {
      currentJob = ioScope.launch {
        // After the first round, e.g. schedule 60 waits 60000 ms between requests.
        if (!firstRun.get()) {
          IKLog.d("APM", "第二次以后等待 ，时间为:${schedule * 1000} ")
          delay(schedule * 1000)
        } else {
          IKLog.d("APM", "第一次等待 ")
          delay(delay * 1000)
          firstRun.set(false)
        }

        val currentDate = Date()
        // endTime is checked again after sleeping, because the wait may have crossed it; a
        // passed endTime goes through the expiry branch above.
        if (endTime > 0L && toEpochSeconds(currentDate) > endTime) {
          startRequestAndTrace(emptyAction, successCallback)
        } else {
          executeHttpDiagnosis(emptyAction, successCallback, false)
        }
      }
      currentJob?.start()
    }
  }

  /**
   * Each phase is the gap between its start and end events in milliseconds; a phase that never
   * happens keeps 0, e.g. sslTime for plain HTTP.
   */
  private class DiagnosisEventListener : EventListener() {
    private var dnsStart = 0L
    var dnsTime = 0L

    private var sslStart = 0L
    var sslTime = 0L

    private var connectStart = 0L
    var tcpTime = 0L

    private var requestStart = 0L
    var requestTime = 0L

    private var responseStart = 0L
    var responseTime = 0L

    private var callStart = 0L
    var totalTime = 0L

    override fun callEnd(call: Call) {
      totalTime = System.currentTimeMillis() - callStart
      IKLog.d("APM", "callEnd")
    }

    override fun callFailed(call: Call, ioe: IOException) {
      super.callFailed(call, ioe)
      totalTime = System.currentTimeMillis() - callStart
      IKLog.d("APM", "callFailed")
    }

    override fun callStart(call: Call) {
      IKLog.d("APM", "callStart")
      callStart = System.currentTimeMillis()
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
      super.connectEnd(call, inetSocketAddress, proxy, protocol)
      IKLog.d("APM", "connectEnd")
      tcpTime = System.currentTimeMillis() - connectStart
    }

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
      super.connectFailed(call, inetSocketAddress, proxy, null, ioe)
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
      super.connectStart(call, inetSocketAddress, proxy)
      IKLog.d("APM", "connectStart")
      connectStart = System.currentTimeMillis()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
      super.dnsEnd(call, domainName, inetAddressList)
      IKLog.d("APM", "dnsEnd")
      dnsTime = System.currentTimeMillis() - dnsStart
    }

    override fun dnsStart(call: Call, domainName: String) {
      super.dnsStart(call, domainName)
      IKLog.d("APM", "dnsStart")
      dnsStart = System.currentTimeMillis()
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
      // Measured from the start of the request headers; a GET has no body, so requestTime stays 0.
      requestTime = System.currentTimeMillis() - requestStart
      IKLog.d("APM", "requestBodyEnd")
    }

    override fun requestBodyStart(call: Call) {
      IKLog.d("APM", "requestBodyStart")
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
      super.requestHeadersEnd(call, request)
      IKLog.d("APM", "requestHeadersEnd")
    }

    override fun requestHeadersStart(call: Call) {
      IKLog.d("APM", "requestHeadersStart")
      requestStart = System.currentTimeMillis()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
      IKLog.d("APM", "responseBodyEnd")
      responseTime = System.currentTimeMillis() - responseStart
    }

    override fun responseBodyStart(call: Call) {
      IKLog.d("APM", "responseBodyStart")
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
      super.responseHeadersEnd(call, response)
      IKLog.d("APM", "responseHeadersEnd")
    }

    override fun responseHeadersStart(call: Call) {
      IKLog.d("APM", "responseHeadersStart")
      responseStart = System.currentTimeMillis()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
      IKLog.d("APM", "secureConnectEnd")
      sslTime = System.currentTimeMillis() - sslStart
    }

    override fun secureConnectStart(call: Call) {
      IKLog.d("APM", "secureConnectStart")
      sslStart = System.currentTimeMillis()
    }
  }

  /**
   * Copies every stored header onto the request, replacing any header with the same name.
   */
  private class DiagnosisHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
      chain as RealInterceptorChain
      val originRequest = chain.request()
      val requestBuilder = originRequest.newBuilder()
      for (key in headers!!.keys) {
        val value = headers!![key].toString()
        requestBuilder.header(key, value)
      }
      return chain.proceed(requestBuilder.build())
    }
  }

  /**
   * once selects between resetting and reporting directly, or handing the result to
   * successCallback for the next round.
   */
  private class DiagnosisCallback(
    private val emptyAction: (String) -> Unit,
    private val listener: DiagnosisEventListener,
    private val once: Boolean,
    private val successCallback: (diagnosisId: String, tp: String, act: String, msg: String) -> Unit
  ) : Callback {

    override fun onResponse(call: Call, response: Response) {
      // Closing the body ends the call, so the body-end and call-end timings are recorded before
      // they are read below.
      response.body?.close()
      IKLog.d("APM", "Http拨测成功,tcpTime=${listener.tcpTime}, dnsTime=${listener.dnsTime}, " + "sslTime=${listener.sslTime}, requestTime=${listener.requestTime}, " + "responseTime=${listener.responseTime}, totalTime=${listener.totalTime}")
      val json = JSONObject().apply {
        put("tcpTime", listener.tcpTime)
        put("dnsTime", listener.dnsTime)
        put("sslTime", listener.sslTime)
        put("requestTime", listener.requestTime)
        put("responseTime", listener.responseTime)
        put("totalTime", listener.totalTime)
      }
      // A one-shot task clears all state, including the queue, and queues its report itself.
      if (once) {
        IKLog.d("APM", "这是一次性任务，需要停止掉")
        reset()
        IKApm.ioExecutor.execute(DiagnosisReportTask(json.toString(), diagnosisId, tp, "Http"))
      } else {
        successCallback(diagnosisId, tp, "Http", json.toString())
      }
    }

    /**
     * Only emptyAction runs here; no report is queued and successCallback is not called.
     */
    override fun onFailure(call: Call, e: IOException) {
      IKLog.d("APM", "Http拨测失败 ")
      emptyAction("request onFailure")
    }
  }
}
