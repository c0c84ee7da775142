package app.sla;

import com.galleza.common.apm.apmhts.HtsInterceptor;
import com.galleza.common.apm.apmsla.SlaInterceptor;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class InterceptorUtils {

    // Moves the SLA interceptor to the end of the list, keeping HtsInterceptor behind it when present
    public static final void addSlaInterceptor(OkHttpClient.Builder builder) {
        // builder.interceptors() is OkHttp's mutable list, so these edits change the order in the
        // built client.
        List<Interceptor> interceptors = builder.interceptors();
        boolean hadHtsInterceptor = false;
        if (isHtsAvailable()) {
            hadHtsInterceptor = interceptors.contains(HtsInterceptor.INSTANCE);
            interceptors.remove(HtsInterceptor.INSTANCE);
        }
        SlaInterceptor slaInterceptor = SlaInterceptor.INSTANCE;
        // Removing before adding avoids duplicates, so repeated calls leave the same order.
        interceptors.remove(slaInterceptor);
        interceptors.add(slaInterceptor);
        if (hadHtsInterceptor) {
            interceptors.add(HtsInterceptor.INSTANCE);
        }
    }

    // Probes whether the HTS module is present at runtime
    public static final boolean isHtsAvailable() {
        try {
            // Touching INSTANCE loads the class. If the class is absent, the resulting error is
            // caught as Throwable and returns false.
            HtsInterceptor htsInterceptor = HtsInterceptor.INSTANCE;
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }
}
