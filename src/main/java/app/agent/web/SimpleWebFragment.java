/*
 * Web fragment configured by its arguments bundle: onCreate reads the title, address and title-bar
 * flags, and onViewCreated sets title bar and back button visibility after the base class has
 * built the web view. A title passed in the arguments wins. Otherwise the page's own title from
 * onReceivedTitle is kept and written to the title view once loading finishes.
 */
package app.agent.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import trace.behavior.ClassNameProvider;

public final class SimpleWebFragment extends AgentWebFragment implements ClassNameProvider {

    public static final int DEFAULT_FLAGS = 0;

    public String title;
    public String url;
    public boolean showTitleBar;
    public boolean showBackButton = true;
    public boolean hasTitle;

    @Override
    public String getUrl() {
        // Returns an empty string for a missing address so the base builder never receives null.
        return url == null ? "" : url;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Example: arguments with PARAMETER_01 "Help" set hasTitle, so a page title "Home" is
        // ignored and "Help" is shown.
        if (!hasTitle) {
            this.title = title;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!TextUtils.isEmpty(this.title) && showTitleBar && titleView != null) {
            titleView.setText(this.title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("PARAMETER_01");
            url = bundle.getString("PARAMETER_02");
            showTitleBar = bundle.getBoolean("PARAMETER_03");
            // getBoolean gives false for a missing key, so any arguments bundle replaces the field
            // default of true.
            showBackButton = bundle.getBoolean("PARAMETER_04");
            hasTitle = !TextUtils.isEmpty(title);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Must run first, because the base call assigns titleLayout, backButton and leftLayout;
        // before it they are null and every block below is skipped.
        super.onViewCreated(view, savedInstanceState);
        // With the title bar shown the back button is hidden; without it, showBackButton decides.
        if (showTitleBar) {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
            if (backButton != null) {
                backButton.setVisibility(View.GONE);
            }
        } else {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.GONE);
            }
            if (backButton != null) {
                backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
            }
        }

        if (backButton != null) {
            backButton.setOnClickListener(new FinishOnClickListener(this));
        }
        if (leftLayout != null) {
            leftLayout.setOnClickListener(new BackOrFinishClickListener(this));
        }
    }

    @Override
    public String getClassName() {
        return new String(new char[]{'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e',
                't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e', 'r', 's', 'e', '.', 'a', 'g', 'e', 'n', 't', 'w',
                'e', 'b', '.', 'C', 'o', 'm', 'm', 'o', 'n', 'W', 'e', 'b', 'F'});
    }
}
