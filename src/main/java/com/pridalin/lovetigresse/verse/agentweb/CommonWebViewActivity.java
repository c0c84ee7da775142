/*
 * Hosts a SimpleWebFragment in a web activity. onCreate reads the URL, title and two display flags
 * from the launching Intent and passes them to the fragment as the PARAMETER_01 to PARAMETER_04
 * arguments. With the event bus on, a message with the matching code marks the page as closed by
 * event and finishes the activity. Back presses go first to any BaseFragment that handles them,
 * and onDestroy tells Unity whether the close came from that event.
 */
package com.pridalin.lovetigresse.verse.agentweb;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.net.event.MessageEvent;
import app.agent.web.BaseFragment;
import app.agent.web.EventBusWebActivity;
import app.agent.web.SimpleWebFragment;

import com.pridalin.lovetigresse.verse.links.LinksUnity;
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd;
import com.vincent.loveselected.loveverse.R;

import androidx.fragment.app.FragmentManager;

import trace.behavior.ClassNameProvider;

import java.util.Iterator;
import java.util.List;

public final class CommonWebViewActivity extends EventBusWebActivity implements ClassNameProvider {

    public String webUrl;
    public String title;
    public boolean needTitle;
    public boolean needIvBack;
    public boolean eventClosed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_web);

        // read the page settings from the intent
        Intent intent = this.getIntent();
        webUrl = intent.getStringExtra("webUrl");
        title = intent.getStringExtra("title");
        needTitle = intent.getBooleanExtra("isNeedTitle", false);
        needIvBack = intent.getBooleanExtra("isNeedIvBack", false);

        // add the web page fragment
        Fragment fragment = new SimpleWebFragment();
        Bundle arguments = new Bundle();
        arguments.putString("PARAMETER_01", title);
        arguments.putString("PARAMETER_02", webUrl);
        arguments.putBoolean("PARAMETER_03", needTitle);
        arguments.putBoolean("PARAMETER_04", needIvBack);
        fragment.setArguments(arguments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only adds the fragment on a fresh start; after recreation the fragment manager restores
        // the earlier fragment, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.cl_web, fragment).commit();
        }
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void handleEvent(MessageEvent<Object> event) {
        // Only this code closes the page, and the eventClosed flag set here is what onDestroy
        // later sends to Unity as "true".
        if (event.code == 1118483) {
            eventClosed = true;
            finish();
        }
    }

    @Override
    public String getClassName() {
        // Returns a fixed class name string built from a char array rather than from a literal.
        return new String(new char[]{'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e',
                't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e', 'r', 's', 'e', '.', 'a', 'g', 'e', 'n', 't', 'w',
                'e', 'b', '.', 'C', 'o', 'm', 'm', 'o', 'n', 'W', 'e', 'b', 'V', 'i', 'e', 'w', 'A', 'c', 't', 'i', 'v',
                'i', 't', 'y'});
    }

    @Override
    public void onBackPressed() {
        boolean flag = false;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Iterator iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = (Fragment) iterator.next();
            // The first BaseFragment that consumes the back press stops the loop; if none does,
            // the default dispatcher handles it.
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).handleBackPressed()) {
                flag = true;
                break;
            }
        }

        if (!flag) {
            getOnBackPressedDispatcher().onBackPressed();
        }

    }

    /**
     * Tells Unity that the web view has been closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // eventClosed stays false unless handleEvent saw the closing code, so a close by back
        // press reports "false".
        LinksUnity.Companion.getInstance().sendMessageToUnity(UnityCmd.WEB_VIEW_DESTROY, String.valueOf(eventClosed));
    }
}
