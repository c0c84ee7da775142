/*
 * Static entry points that receive UI callback arguments: view clicks, list item clicks, check
 * changes, menu items and tab switches. They decide whether each event is reported. Fragment and
 * dialog lifecycle hooks just forward to FragmentTracker or DialogTracker. Most click hooks apply
 * the same filters in order. First they drop a view that AopUtil marks as ignored, then a repeat
 * click caught by InkeAutoTrackUtils.isDoubleClick, and only then call track. track passes the
 * view to the click interceptor manager of the TrackIntegrator singleton. Because of this order,
 * ignored views never reach the double-click check.
 */
package com.quavatro.ingkee.autotrack;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.quavatro.ingkee.autotrack.monitor.biz.TrackIntegrator;
import com.quavatro.ingkee.autotrack.utils.AopUtil;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.autotrack.utils.ViewUtil;
import com.quavatro.ingkee.autotrack.utils.WindowHelper;

@SuppressWarnings("unused")
public class ASMTracker {

    private static final String TAG = "ASMTracker";

    /**
     * fragment 视图创建回调
     */
    public static void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        // Lifecycle hooks like this one apply no filters here and leave every decision to the
        // tracker they call.
        FragmentTracker.onFragmentViewCreated(fragment, view, savedInstanceState);
    }

    /**
     * Every reported event, whatever hook fired, ends up as a View handed to handleOnClick.
     */
    private static void track(View view) {
        AutoTrackLogger.i(TAG, "track:" + view);

        TrackIntegrator.getInstance()
                .getClickInterceptorManager()
                .handleOnClick(view);

    }

    public static void trackDialog(DialogInterface dialogInterface, int index) {
        AutoTrackLogger.i(TAG, "-------trackDialog dialogInterface 埋点------" + dialogInterface);
    }

    public static void trackDialogDismiss(Object dialog) {
        DialogTracker.trackDialogDismiss(dialog);
    }

    public static void trackDialogFragmentDismiss(Object dialogFragment) {
        DialogTracker.trackDialogFragmentDismiss(dialogFragment);
    }

    public static void trackDialogFragmentShow(Object dialogFragment) {
        DialogTracker.trackDialogFragmentShow(dialogFragment);
    }

    public static void trackDialogShow(Object dialog) {
        DialogTracker.trackDialogShow(dialog);
    }

    public static void trackDrawerClosed(View drawerView) {
        AutoTrackLogger.i(TAG, "---trackDrawerClosed--，not implement" + drawerView.getClass().getName());
    }

    public static void trackDrawerOpened(View drawerView) {
        AutoTrackLogger.i(TAG, "---trackDrawerOpened-- not implement" + drawerView.getClass().getName());
    }

    /**
     * Both the list and the clicked child must be present, and the list must have a context. The
     * ignore check looks at the list, so ignoring it silences every child, while the double-click
     * check uses the child view.
     */
    public static void trackExpandableListViewOnChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition) {
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
        if (null == expandableListView || null == view) {
            return;
        }

        if (null == expandableListView.getContext()) {
            return;
        }
        //屏蔽ignored标志的view
        if (AopUtil.isViewIgnored(expandableListView)) {
            return;
        }
        // 容错处理，防止多次点击
        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        track(view);
    }

    /**
     * Same filters as the child-click hook, except that no context check is made.
     */
    public static void trackExpandableListViewOnGroupClick(ExpandableListView expandableListView, View view, int childPosition) {
        if (null == expandableListView || null == view) {
            return;
        }
        //屏蔽ignored标志的view
        if (AopUtil.isViewIgnored(expandableListView)) {
            return;
        }
        // 容错处理，防止多次点击
        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
        track(view);
    }

    /**
     * fragment 中使用检测实现
     */
    public static void trackFragmentPause(Object fragment) {
        FragmentTracker.trackFragmentPause(fragment);
    }

    /**
     * fragment 中使用检测实现
     */
    public static void trackFragmentResume(Object fragment) {
        FragmentTracker.trackFragmentResume(fragment);
    }

    //listView和gridView的点击回调
    public static void trackListView(AdapterView<?> parent, View view, int position){

        //屏蔽ignored标志的view
        if (AopUtil.isViewIgnored(parent)) {
            return;
        }
        // 容错处理，防止多次点击
        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        track(view);
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
    }

    public static void trackMenuItem(MenuItem item) {
        // Passes null for object, which the two-argument form never reads.
        trackMenuItem(null, item);
    }

    /**
     * A menu item is debounced with isDeBounceTrack on the item itself. It is tracked only if
     * WindowHelper can map it to a View. Any exception on this path is logged and swallowed, so
     * the menu callback carries on.
     */
    public static void trackMenuItem(Object object, MenuItem item) {
        AutoTrackLogger.i(TAG, "-------trackMenuItem menuItem 埋点------" + item);
        if(item == null){
            return;
        }
        try {
            if (InkeAutoTrackUtils.isDeBounceTrack(item)) {
                return;
            }
            View view = WindowHelper.getClickView(item);
            if (view != null) {
                track(view);
            }
        } catch (Exception e) {
            AutoTrackLogger.printStackTrace(e);

        }
    }

    /**
     * 统计 Fragment Show 和 Hide 状态
     *
     * @param hidden hidden
     */
    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        FragmentTracker.trackOnHiddenChanged(fragment, hidden);
    }

    //setOnCheckedChange 有这个函数的都可以从这个方法里
    public static void trackRadioButton(CompoundButton compoundButton, boolean checked) {
        AutoTrackLogger.i(TAG, "-------trackRadioButton onCheckedChange埋点------" + checked);
        // Only a change to checked is reported, so unchecking a button is never tracked.
        if (null != compoundButton && checked) {

            //屏蔽ignored标志的view
            if (AopUtil.isViewIgnored(compoundButton)) {
                return;
            }

            // 容错处理，防止多次点击
            if (InkeAutoTrackUtils.isDoubleClick(compoundButton)) {
                return;
            }
            track(compoundButton);
        }
    }

    public static void trackRadioGroup(RadioGroup radioGroup, int checkedId) {
        // The checked child is found by id and must be pressed, so a check change made while the
        // child is not pressed is not reported. The filters run on that child, but the view passed
        // to track is the RadioGroup itself.
        View tmpView = radioGroup.findViewById(checkedId);
        if (null != tmpView && tmpView.isPressed()) {
            //屏蔽ignored标志的view
            if (AopUtil.isViewIgnored(tmpView)) {
                return;
            }
            // 容错处理，防止多次点击
            if (InkeAutoTrackUtils.isDoubleClick(tmpView)) {
                return;
            }
            AutoTrackLogger.i(TAG, ("-------trackRadioGroup onCheckedChange埋点------" + tmpView.isPressed()));
            track(radioGroup);
        }
    }

    /**
     * 统计 Fragment 曝光状态
     *
     * @param isVisibleToUser  isVisibleToUser
     */
    public static void trackSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        FragmentTracker.trackSetUserVisibleHint(fragment, isVisibleToUser);
    }

    public static void trackTabHost(String tag) {
        AutoTrackLogger.i(TAG, "-------trackTabHost tabName 埋点------" + tag);
        // The tab tag is resolved to a View by WindowHelper; if no view is found, nothing is
        // tracked.
        View view = WindowHelper.getClickView(tag);
        if (null == view) {
            return;
        }
        //屏蔽ignored标志的view
        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        // 容错处理，防止多次点击
        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        track(view);
    }

    // TabLayout 选中回调，未实现
    public static void trackTabLayoutSelected(Object tab, Object tabLayout) {
    }

    public static void trackViewOnClick(View v) {
        // Uses the view's current pressed state as the isPressed argument of the two-argument
        // form.
        trackViewOnClick(v, v.isPressed());
    }

    /**
     * The only hook with a third filter. After the ignore and double-click checks,
     * ViewUtil.isTrackEvent decides from the view and isPressed whether this click is reported.
     */
    public static void trackViewOnClick(View v, boolean isPressed) {
        if (v == null) {
            return;
        }
        //屏蔽ignored标志的view
        if (AopUtil.isViewIgnored(v)) {
            return;
        }

        // 容错处理，防止多次点击
        if (InkeAutoTrackUtils.isDoubleClick(v)) {
            return;
        }

        // 判断该view 有被注册点击事件埋点 (过滤)
        if (!ViewUtil.isTrackEvent(v, isPressed)) {
            return;
        }

        track(v);
    }

    /**
     * Long clicks pass through the same ignore and double-click filters and the same track call as
     * ordinary clicks. Past this point the two kinds are not told apart.
     */
    public static void trackViewOnLongClick(View view) {
        if (view == null) {
            return;
        }
        //屏蔽ignored标志的view
        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        // 容错处理，防止多次点击
        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }

        track(view);
    }
}
