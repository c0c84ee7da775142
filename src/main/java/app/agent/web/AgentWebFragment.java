package app.agent.web;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.vincent.loveselected.loveverse.R;

import app.web.c1;
import app.web.d0;
import app.web.e0;
import app.web.e1;
import app.web.h0;
import app.web.k_2;
import app.web.m0;
import app.web.u0;
import app.web.v0;
import app.web.x0;
import app.web.y0;

import trace.behavior.ClassNameProvider;

import java.util.Map;
import java.util.Objects;

public abstract class AgentWebFragment extends BaseFragment implements ClassNameProvider {

    public static final int DEFAULT_FLAGS = 0;

    public final int indicatorType = 2;
    public final int progressColor = e.i.c.a.b(x0.b_3, R.color.purple_200);
    public final int errorLayoutId = R.layout.nn_layout_common_net_error;
    public final int refreshViewId = R.id.tv_refresh;
    public final int webBackgroundColor = e.i.c.a.b(x0.b_3, R.color.color_4D5254);

    public AgentWeb agentWeb;
    public ViewGroup contentLayout;
    public View titleLayout;
    public View backButton;
    public View leftLayout;
    public TextView titleView;
    public View rootView;

    @Override
    public void onDestroy() {
        if (agentWeb != null) {
            e1 webLifeCycle = agentWeb.r;
            if (webLifeCycle != null) {
                e0 defaultLifeCycle = (e0) webLifeCycle;
                WebView webView = defaultLifeCycle.a;
                if (webView != null) {
                    webView.resumeTimers();
                }
                WebView destroyedView = defaultLifeCycle.a;
                // the WebView is only torn down on the main thread
                if (destroyedView != null && Looper.myLooper() == Looper.getMainLooper()) {
                    destroyedView.loadUrl("about:blank");
                    destroyedView.stopLoading();
                    if (destroyedView.getHandler() != null) {
                        destroyedView.getHandler().removeCallbacksAndMessages(null);
                    }
                    destroyedView.removeAllViews();
                    ViewGroup parent = (ViewGroup) destroyedView.getParent();
                    if (parent != null) {
                        parent.removeView(destroyedView);
                    }
                    destroyedView.setWebChromeClient(null);
                    destroyedView.setWebViewClient(null);
                    destroyedView.setTag(null);
                    destroyedView.clearHistory();
                    destroyedView.destroy();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (agentWeb != null) {
            e1 webLifeCycle = agentWeb.r;
            if (webLifeCycle != null) {
                e0 defaultLifeCycle = (e0) webLifeCycle;
                WebView webView = defaultLifeCycle.a;
                if (webView != null) {
                    webView.onPause();
                    defaultLifeCycle.a.pauseTimers();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (agentWeb != null) {
            e1 webLifeCycle = agentWeb.r;
            if (webLifeCycle != null) {
                e0 defaultLifeCycle = (e0) webLifeCycle;
                WebView webView = defaultLifeCycle.a;
                if (webView != null) {
                    webView.onResume();
                    defaultLifeCycle.a.resumeTimers();
                }
            }
        }
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_agent_web, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            contentLayout = rootView.findViewById(R.id.fl_content);
            titleLayout = rootView.findViewById(R.id.fl_title);
            backButton = rootView.findViewById(R.id.iv_back);
            leftLayout = rootView.findViewById(R.id.ll_left);
            titleView = rootView.findViewById(R.id.tv_title);
        }
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity, "activity can not be null .");
        AgentWeb.b builder = new AgentWeb.b(activity, this);
        builder.b = Objects.requireNonNull(contentLayout);
        builder.c = new ViewGroup.LayoutParams(-1, -1);
        builder.f = progressColor;
        builder.i = indicatorType;
        builder.m = PermissionInterceptor.INSTANCE;
        builder.g = new DefaultChromeClient();
        builder.d = new WebSettingsHelper();
        builder.e = new WebViewClientImpl2();
        builder.k = new WebView(x0.b_3);
        builder.o = DefaultWebClient.OpenOtherPageWays.ASK;
        builder.j = AgentWeb.SecurityType.STRICT_CHECK;
        builder.n = new LoggingWebClient();
        builder.u = errorLayoutId;
        builder.v = refreshViewId;

        // append to the chrome client middleware chain
        WebChromeClientImpl chromeClient = new WebChromeClientImpl(AgentWebFragment.this);
        if (builder.q == null) {
            builder.r = chromeClient;
            builder.q = chromeClient;
        } else {
            v0 chromeTail = builder.r;
            chromeTail.a_4 = chromeClient;
            chromeTail.b = chromeClient;
            builder.r = chromeClient;
        }

        // append to the web view client middleware chain
        WebViewClientImpl viewClient = new WebViewClientImpl(AgentWebFragment.this);
        if (builder.s == null) {
            builder.t = viewClient;
            builder.s = viewClient;
        } else {
            u0 clientTail = builder.t;
            clientTail.a_4 = viewClient;
            clientTail.b = viewClient;
            builder.t = viewClient;
        }

        String headerUrl = getUrl();
        if (builder.h == null) {
            builder.h = new h0();
        }
        h0 headers = builder.h;
        if (headerUrl != null) {
            String headerKey = headers.a(headerUrl);
            Map<String, Map<String, String>> headerMaps = headers.a_4;
            Map<String, String> headerValues = headerMaps.get(headers.a(headerKey));
            if (headerValues == null) {
                headerValues = new e.f.a<>();
            }
            headerValues.put("device", "android");
            headerMaps.put(headerKey, headerValues);
        }
        if (builder.w == 1) {
            Objects.requireNonNull(builder.b, "ViewGroup is null,Please check your parameters .");
        }

        AgentWeb.d_2 preAgentWeb = new AgentWeb.d_2(new AgentWeb(builder, null));
        preAgentWeb.a();
        String url = getUrl();
        if (!preAgentWeb.b) {
            preAgentWeb.a();
        }
        AgentWeb createdAgentWeb = preAgentWeb.a_4;
        y0 urlLoader = (y0) createdAgentWeb.q;
        h0 loaderHeaders = urlLoader.b;
        String urlKey = loaderHeaders.a(url);
        Map<String, String> urlHeaders;
        if (loaderHeaders.a_4.get(urlKey) == null) {
            urlHeaders = new e.f.a<>();
            loaderHeaders.a_4.put(urlKey, urlHeaders);
        } else {
            urlHeaders = loaderHeaders.a_4.get(urlKey);
        }
        urlLoader.a(url, urlHeaders);
        if (!TextUtils.isEmpty(url)) {
            m0 indicatorController = createdAgentWeb.f_4;
            if (indicatorController != null) {
                k_2 indicator = indicatorController.a;
                if (indicator != null) {
                    indicator.a();
                }
            }
        }
        agentWeb = createdAgentWeb;

        c1 webCreator = createdAgentWeb.c;
        if (webCreator != null) {
            WebView webView = ((d0) webCreator).l;
            if (webView != null) {
                webView.addJavascriptInterface(new JsBridge(webView), "kiss");
                webView.setBackgroundColor(webBackgroundColor);
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        return agentWeb != null && agentWeb.a();
    }

    public abstract String getUrl();

    public void onPageFinished(WebView view, String url) {}

    public void onReceivedTitle(WebView view, String title) {}

    @Override
    public String getClassName() {
        return new String(new char[]{'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e',
                't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e', 'r', 's', 'e', '.', 'a', 'g', 'e', 'n', 't', 'w',
                'e', 'b', '.', 'B', 'a', 's', 'e', 'A', 'g', 'e', 'n', 't', 'W', 'e', 'b', 'F', 'r', 'a', 'g', 'm', 'e',
                'n', 't'});
    }
}
