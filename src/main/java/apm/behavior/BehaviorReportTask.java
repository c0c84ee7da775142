/*
 * Turns one EventBatch taken from an EventQueue into a BehaviorReportRequest and POSTs it as JSON
 * to "/api/behavior/report" on the report domain, then settles the queue's isReporting flag. Each
 * Event becomes a BehaviorReportData: its ids are prefixed with the reporter's sequence timestamp,
 * and it carries a component kind, a visibility phase, an optional visible duration and optional
 * click data. A report succeeds only when the HTTP call succeeds and the body parses with dmError
 * 0; the batch's events are then removed from the queue. Otherwise they stay at the queue head for
 * a later batch. The early-return, success and failure paths each clear isReporting, so another
 * batch can be taken.
 */
package apm.behavior;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.baseplugins.behavior.BehaviorEventsReporter;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.model.NetworkResponseModel;
import com.galleza.common.apm.apmcore.model.reportnetwork.BehaviorClickData;
import com.galleza.common.apm.apmcore.model.reportnetwork.BehaviorReportData;
import com.galleza.common.apm.apmcore.model.reportnetwork.BehaviorReportRequest;
import com.galleza.common.apm.apmcore.utils.HttpUtilsKt;
import com.galleza.common.apm.apmcore.utils.SerializationUtilsKt;
import com.wellara.behaviortrace.models.ActivityCreateEvent;
import com.wellara.behaviortrace.models.ActivityDestroyEvent;
import com.wellara.behaviortrace.models.ActivityPauseEvent;
import com.wellara.behaviortrace.models.ClickEvent;
import com.wellara.behaviortrace.models.CustomCreateEvent;
import com.wellara.behaviortrace.models.CustomDestroyEvent;
import com.wellara.behaviortrace.models.CustomPauseEvent;
import com.wellara.behaviortrace.models.DialogDismissEvent;
import com.wellara.behaviortrace.models.DialogShowEvent;
import com.wellara.behaviortrace.models.Event;
import com.wellara.behaviortrace.models.FragmentCreateEvent;
import com.wellara.behaviortrace.models.FragmentDestroyEvent;
import com.wellara.behaviortrace.models.FragmentPauseEvent;
import com.wellara.behaviortrace.models.PopupWindowDismissEvent;
import com.wellara.behaviortrace.models.PopupWindowShowEvent;
import com.quavatro.ingkee.logger.IKLog;

import apm.core.config.network.ApiResult;
import app.apm.util.ApmUtils;

import com.squareup.moshi.Types;

import kotlin.collections.CollectionsKt;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BehaviorReportTask implements Runnable {
    /**
     * Only its sequence counter is used here, as the timestamp prefix shared by all batches.
     */
    public final BehaviorEventsReporter reporter;
    /**
     * Its events come from the head of the queue and are not removed from it until a report
     * succeeds.
     */
    public final EventQueue.EventBatch batch;

    /**
     * When an object implementing interface {@code Runnable} is used
     * to create a thread, starting the thread causes the object's
     * {@code run} method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method {@code run} is that it may
     * take any action whatsoever.
     */
    @Override
    public void run() {
        // A non-positive sequence is replaced by the startup timestamp and stored, so later
        // batches reuse the same prefix. Example: sequence 0 and startup 1000 give prefix 1000
        // from then on.
        long startTimestamp = reporter.sequence.get();
        if (startTimestamp <= 0L) {
            startTimestamp = IKApm.INSTANCE.getStartupTimestamp();
            reporter.sequence.set(startTimestamp);
        }
        Long sessionId = null;
        // The session id is read from the first event only and applied to every event in the
        // batch.
        Event firstEvent = CollectionsKt.getOrNull(batch.events, 0);
        if (firstEvent != null) {
            sessionId = firstEvent.getSessionId();
        }
        // If the batch is empty, has no session id, or the timestamp is still not positive, the
        // flag is dropped and the task returns without removing anything, so the events stay
        // queued.
        if (!(sessionId != null && startTimestamp > 0L)) {
            batch.getEventQueue().isReporting.compareAndSet(true, false);
            return;
        }
        List<BehaviorReportData> events = new ArrayList<>(batch.events.size());
        for (Event event : batch.events) {
            // Example: prefix 1000 with session 7 gives "1000_7"; scene id 3 gives parentId
            // "1000_3".
            String activityId = startTimestamp + "_" + sessionId;
            String availableTime = String.valueOf(event.getEventTime());
            String parentId = startTimestamp + "_" + event.getSceneId();
            String parentName = event.getSceneName();

            // Checks the event families in order, and the first match names the component kind. An
            // event of any other class leaves content null.
            String content = null;
            boolean isActivityCreate = event instanceof ActivityCreateEvent;
            {
                boolean isStart = isActivityCreate;
                if (!isStart) {
                    isStart = event instanceof ActivityPauseEvent;
                    if (!isStart) {
                        if (event instanceof ActivityDestroyEvent) {
                            isStart = true;
                        }
                    }
                }
                if (isStart) {
                    content = "Activity";
                }
            }

            if (content == null) {
                boolean isStart = event instanceof FragmentCreateEvent;
                if (!isStart) {
                    isStart = event instanceof FragmentPauseEvent;
                    if (!isStart) {
                        if (event instanceof FragmentDestroyEvent) {
                            isStart = true;
                        }
                    }
                }
                if (isStart) {
                    content = "Fragment";
                }
            }

            if (content == null) {
                boolean isStart = event instanceof DialogShowEvent;
                if (!isStart) {
                    if (event instanceof DialogDismissEvent) {
                        isStart = true;
                    }
                }
                if (isStart) {
                    content = "Dialog";
                }
            }

            if (content == null) {
                boolean isStart = event instanceof PopupWindowShowEvent;
                if (!isStart) {
                    if (event instanceof PopupWindowDismissEvent) {
                        isStart = true;
                    }
                }
                if (isStart) {
                    content = "PopupWindow";
                }
            }

            if (content == null) {
                boolean isStart = event instanceof CustomCreateEvent;
                if (!isStart) {
                    isStart = event instanceof CustomPauseEvent;
                    if (!isStart) {
                        if (event instanceof CustomDestroyEvent) {
                            isStart = true;
                        }
                    }
                }
                if (isStart) {
                    content = "Custom";
                }
            }

            if (content == null) {
                if (event instanceof ClickEvent) {
                    content = "Click";
                }
            }

            String visibilityTime = null;
            // Create phase: creation and show events of every kind, plus clicks.
            boolean isStart =
                    (isActivityCreate ? true : event instanceof FragmentCreateEvent) ? true
                            : event instanceof DialogShowEvent
                            ? true : event instanceof PopupWindowShowEvent ? true
                            : event instanceof CustomCreateEvent ? true : event instanceof ClickEvent;
            if (isStart) {
                visibilityTime = "Create";
            }

            // Destroy phase: destroy and dismiss events.
            if (visibilityTime == null) {
                boolean isFinishOrDestroy =
                        (event instanceof ActivityDestroyEvent ? true : event instanceof FragmentDestroyEvent) ? true
                                : event instanceof DialogDismissEvent ? true
                                        : event instanceof PopupWindowDismissEvent ? true
                                                : event instanceof CustomDestroyEvent;
                if (isFinishOrDestroy) {
                    visibilityTime = "Destroy";
                }
            }

            // Visible phase: pause events only. Any other class leaves visibilityTime null.
            if (visibilityTime == null) {
                boolean isStartOrPause =
                        (event instanceof ActivityPauseEvent ? true : event instanceof FragmentPauseEvent) ? true
                                : event instanceof CustomPauseEvent;
                if (isStartOrPause) {
                    visibilityTime = "Visible";
                }
            }

            String parentActivityId = null;
            // A parent id is built only when the event has a parent scene; otherwise it stays
            // null.
            if (event.getParentSceneId() != null) {
                parentActivityId = startTimestamp + "_" + event.getParentSceneId();
            }
            String parentActivityName = event.getParentSceneName();
            // Dialog and popup dismissals read getVisibleDurations, while the others read
            // getVisibleDuration. Create, show and click events have no duration, so dd stays
            // null.
            Long duration = null;
            if (event instanceof ActivityPauseEvent) {
                duration = Long.valueOf(((ActivityPauseEvent) event).getVisibleDuration());
            } else if (event instanceof ActivityDestroyEvent) {
                duration = Long.valueOf(((ActivityDestroyEvent) event).getVisibleDuration());
            } else if (event instanceof FragmentPauseEvent) {
                duration = Long.valueOf(((FragmentPauseEvent) event).getVisibleDuration());
            } else if (event instanceof FragmentDestroyEvent) {
                duration = Long.valueOf(((FragmentDestroyEvent) event).getVisibleDuration());
            } else if (event instanceof DialogDismissEvent) {
                duration = Long.valueOf(((DialogDismissEvent) event).getVisibleDurations());
            } else if (event instanceof PopupWindowDismissEvent) {
                duration = Long.valueOf(((PopupWindowDismissEvent) event).getVisibleDurations());
            } else if (event instanceof CustomPauseEvent) {
                duration = Long.valueOf(((CustomPauseEvent) event).getVisibleDuration());
            } else if (event instanceof CustomDestroyEvent) {
                duration = Long.valueOf(((CustomDestroyEvent) event).getVisibleDuration());
            }
            String dd = duration == null ? null : duration.toString();
            BehaviorClickData clickInfo = null;
            // Click data holds only the clicked view's id name and text.
            if (event instanceof ClickEvent) {
                ClickEvent disscusClick = (ClickEvent) event;
                clickInfo = new BehaviorClickData(disscusClick.getClickInfo().getViewIdName(), disscusClick.getClickInfo().getViewText());
            }
            BehaviorReportData data = new BehaviorReportData(activityId, availableTime, parentId, parentName, content, visibilityTime, parentActivityId, parentActivityName, dd
                    , clickInfo);
            events.add(data);
        }
        BehaviorReportRequest request = new BehaviorReportRequest(events);

        ApiResult<NetworkResponseModel> response;
        // Without a report domain, the result is an ErrorResult and no network call is made.
        final String host = HttpUtilsKt.getReportDomain();
        if (host == null) {
            response = new ApiResult.ErrorResult<NetworkResponseModel>(new Throwable("上报域名为空: " + "/api/behavior/report"));
        } else {
            try {
                String bodyJson;
                try {
                    bodyJson = SerializationUtilsKt.getDefaultMoshi().adapter(BehaviorReportRequest.class).toJson(request);
                } catch (Throwable e) {
                    IKLog.e(request + ", Json parse fail", e);
                    // A serialization failure is logged, and an empty body is still posted.
                    bodyJson = "";
                }
                Response r = HttpUtilsKt.sendRequest("/api/behavior/report", "POST"
                        , host, null, null, RequestBody.create(bodyJson, MediaType.get("application/json")));

                // The body is read once; the raw text is kept so a FailureResult can carry it.
                ResponseBody body = r.body();
                String it = body == null ? null : body.string();
                NetworkResponseModel resultModelBase = null;
                if (it != null) {
                    // The body is parsed as a NetworkResponseModel over a Map. A parse failure
                    // leaves the model null, which makes the result a failure.
                    ParameterizedType type = Types.newParameterizedType(NetworkResponseModel.class, Map.class);
                    try {
                        resultModelBase = (NetworkResponseModel) SerializationUtilsKt.getDefaultMoshi().adapter(type).fromJson(it);
                    } catch (Throwable e) {
                        IKLog.e(it + ", Json parse fail", e);
                    }
                }
                final boolean successful = r.isSuccessful();

                // All three conditions must hold. Example: HTTP 200 with dmError 1 gives a
                // FailureResult.
                if (successful && resultModelBase != null && resultModelBase.dmError == 0) {
                    response = new ApiResult.SuccessResult<NetworkResponseModel>(r.code(), resultModelBase);
                } else {
                    response = new ApiResult.FailureResult<NetworkResponseModel>(r.code(), resultModelBase, it);
                }
            } catch (Throwable e) {
                // Exceptions from sending the request or reading the body become an ErrorResult.
                response = new ApiResult.ErrorResult<NetworkResponseModel>(e);
            }
        }
        if (response instanceof ApiResult.SuccessResult) {
            IKLog.d("APM_BEHAVIOR", "Report behavior events success: " + batch.events);
            ApmUtils.printApmLog(ApmLogPrinterManager.INSTANCE, BehaviorPlugin.logger, "上报" + batch.events.size() + "个用户行为事件成功", false);
            // Events are removed only when this task was the one holding the flag; otherwise it
            // logs and keeps them.
            if (!batch.getEventQueue().isReporting.compareAndSet(true, false)) {
                IKLog.e("APM_BEHAVIOR", "Wrong reporting type", new Object[0]);
            } else {
                // Removes by equality against the batch's events. Events added during the request
                // stay queued, and events already trimmed by maxSize are simply not found.
                batch.getEventQueue().queue.removeAll(CollectionsKt.toSet(batch.events));
            }
        } else {
            IKLog.d("APM_BEHAVIOR", "Report behavior events fail: " + batch.events);
            ApmLogPrinterManager.INSTANCE.printLog(BehaviorPlugin.logger, "上报" + batch.events.size() + "个用户行为事件失败 -> " + response, true);
            // On failure, nothing is removed, so the next takeBatch resends these events from the
            // head of the queue.
            if (!batch.getEventQueue().isReporting.compareAndSet(true, false)) {
                IKLog.e("APM_BEHAVIOR", "Wrong reporting type", new Object[0]);
            }
        }
    }

    public BehaviorReportTask(BehaviorEventsReporter reporter, EventQueue.EventBatch batch) {
        this.reporter = reporter;
        this.batch = batch;
    }
}
