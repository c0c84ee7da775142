/*
 * Turns a View into a path-like string for auto-tracking. The string is made of the Context class
 * name, one class-and-index segment per ancestor, and a trailing segment for the view itself.
 * getXpath and getXpathFull each collect the ancestor chain, nearest parent first. They then walk
 * that chain from its far end so the segments come out outermost first, and finally append the
 * view's own segment. getViewResName supplies the resource name of a view's id, with "/" replaced
 * by "^" so that it cannot be confused with a path separator.
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helper; all members are static and no instance state is shared.
 */
public class XPathFinder {
    public static String ANDROID_CONTENT_ID = "android:id/content";
    public static final String TAG = "XPathFinder";

    /**
     * Builds "//ContextClass/Node[i]/.../ViewClass|text|listIndex@resName", walking up to android:id/content.
     */
    public static String getXpath(View view) {
        if (view == null) {
            return null;
        }
        // The chain excludes android:id/content and everything above it. If the view's direct
        // parent is that content view, the chain is empty and the method returns null.
        List<ViewParent> nodeChain = collectViews(view);
        if (nodeChain == null || nodeChain.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilderRes = new StringBuilder();
        int length = nodeChain.size() - 1;
        // Holds the position of the view's row in a list. An ancestor nearer the view overwrites
        // the value set by an outer one, the view's own parent gets the final say, and -1 remains
        // when there is no list ancestor.
        int indexInList = -1;
        while (length >= 0) {
            ViewParent node = nodeChain.get(length);
            ViewParent parent = node.getParent();
            int indexInParent = 0;
            if (parent != null && (parent instanceof ViewGroup)) {
                indexInParent = ((ViewGroup) parent).indexOfChild((View) node);
            }
            // List children get no "[i]" suffix because their child index changes on scroll. For
            // an AdapterView, the first visible position plus the child index gives the adapter
            // position; for example, 10 + 3 = 13.
            if (parent != null && (parent instanceof AdapterView)) {
                indexInList = ((AdapterView) parent).getFirstVisiblePosition() + indexInParent;
                stringBuilderRes.append("/");
                stringBuilderRes.append(node.getClass().getSimpleName());
            } else if (parent == null || !(parent instanceof RecyclerView)) {
                stringBuilderRes.append("/");
                stringBuilderRes.append(node.getClass().getSimpleName() + "[" + indexInParent + "]");
            } else {
                if (node instanceof View) {
                    try {
                        // For a RecyclerView, the adapter position comes from the view holder
                        // instead. Any exception is only logged, so indexInList keeps its earlier
                        // value.
                        RecyclerView.ViewHolder holder = ((RecyclerView) parent).getChildViewHolder((View) node);
                        indexInList = holder != null ? holder.getAdapterPosition() : -1;
                    } catch (Throwable e) {
                        AutoTrackLogger.e(e.toString());
                    }
                } else {
                    AutoTrackLogger.i("node is not view");
                }
                stringBuilderRes.append("/");
                stringBuilderRes.append(node.getClass().getSimpleName());
            }
            length--;
        }
        // The view's own segment follows the same three cases as the ancestor loop, but it is
        // computed from the view rather than from a chain entry.
        ViewParent parent2 = view.getParent();
        if (parent2 != null && (parent2 instanceof ViewGroup)) {
            int indexInParent2 = ((ViewGroup) parent2).indexOfChild(view);
            if (parent2 instanceof AdapterView) {
                indexInList = ((AdapterView) parent2).getFirstVisiblePosition() + indexInParent2;
                stringBuilderRes.append("/");
                stringBuilderRes.append(view.getClass().getSimpleName());
            } else if (parent2 instanceof RecyclerView) {
                try {
                    RecyclerView.ViewHolder holder2 = ((RecyclerView) parent2).getChildViewHolder(view);
                    indexInList = holder2 != null ? holder2.getAdapterPosition() : -1;
                } catch (Throwable e2) {
                    AutoTrackLogger.e(e2.toString());
                }
                stringBuilderRes.append("/");
                stringBuilderRes.append(view.getClass().getSimpleName());
            } else {
                stringBuilderRes.append("/");
                stringBuilderRes.append(view.getClass().getSimpleName() + "[" + indexInParent2 + "]");
            }
        } else {
            stringBuilderRes.append("/");
            stringBuilderRes.append(view.getClass().getSimpleName());
        }
        // The text segment is always empty here, so it is written as "-"
        String textRes = "";
        boolean isEmptyText = TextUtils.isEmpty(textRes);
        stringBuilderRes.append("|");
        if (!isEmptyText) {
            textRes = textRes.replace("/", "^");
        } else {
            textRes = "-";
        }
        stringBuilderRes.append(textRes);
        stringBuilderRes.append("|");
        stringBuilderRes.append(indexInList);
        String viewResName = getViewResName(view);
        if (!TextUtils.isEmpty(viewResName)) {
            stringBuilderRes.append("@" + viewResName);
        } else {
            stringBuilderRes.append("@-");
        }
        Context context = view.getContext();
        // The prefix is inserted last, so it ends up ahead of all the segments. It is the fully
        // qualified class name of whatever Context the view holds.
        stringBuilderRes.insert(0, "//" + context.getClass().getName());
        return stringBuilderRes.toString();
    }

    /**
     * Returns the ancestors nearest first and stops before the one whose resource name is
     * android:id/content. Views with id -1 are never looked up, and a failed lookup leaves the
     * name null, so that node is kept in the chain.
     */
    private static List<ViewParent> collectViews(View v) {
        if (v == null) {
            return null;
        }
        List<ViewParent> chain = new ArrayList();
        for (ViewParent node = v.getParent(); node != null; node = node.getParent()) {
            if (node instanceof View) {
                View nodeView = (View) node;
                int nid = nodeView.getId();
                if (nid != -1) {
                    String nodeResName = null;
                    try {
                        nodeResName = nodeView.getResources().getResourceName(nid);
                    } catch (Throwable e) {
                        AutoTrackLogger.e(e.toString());
                    }
                    if (ANDROID_CONTENT_ID.equals(nodeResName)) {
                        break;
                    }
                }
            }
            chain.add(node);
        }
        return chain;
    }

    /**
     * Same walk as collectViews, but it runs all the way to the top of the hierarchy with no
     * content cutoff.
     */
    private static List<ViewParent> collectViewsFull(View v) {
        if (v == null) {
            return null;
        }
        List<ViewParent> chain = new ArrayList();
        for (ViewParent node = v.getParent(); node != null; node = node.getParent()) {
            chain.add(node);
        }
        return chain;
    }

    /**
     * Returns "" when the id is -1 or the lookup throws, and callers turn "" into "-". For
     * example, "com.app:id/ok" becomes "com.app:id^ok".
     */
    private static String getViewResName(View v) {
        String resName = "";
        try {
            int id = v.getId();
            if (id != -1) {
                resName = v.getResources().getResourceName(id);
                if (!TextUtils.isEmpty(resName)) {
                    resName = resName.replace("/", "^");
                }
            }
        } catch (Throwable e) {
            AutoTrackLogger.e(e.toString());
        }
        return resName;
    }

    /**
     * Full-hierarchy variant. Every segment carries an index, and each ancestor segment is
     * followed by "|-1|" plus its resource name or "-". The view's own segment ends with its
     * numeric id and its resource name, and no list position is recorded. A view without a parent
     * still returns null.
     */
    public static String getXpathFull(View view) {
        if (view == null) {
            return null;
        }
        List<ViewParent> nodeChain = collectViewsFull(view);
        if (nodeChain == null || nodeChain.isEmpty()) {
            return null;
        }
        StringBuilder stringBuilderRes = new StringBuilder();
        int length = nodeChain.size() - 1;
        while (length >= 0) {
            ViewParent node = nodeChain.get(length);
            ViewParent parent = node.getParent();
            int indexInParent = 0;
            if (parent != null && (parent instanceof ViewGroup)) {
                indexInParent = ((ViewGroup) parent).indexOfChild((View) node);
            }
            String nodeRes = null;
            if (node instanceof View) {
                nodeRes = getViewResName((View) node);
            }
            stringBuilderRes.append("/");
            stringBuilderRes.append(node.getClass().getSimpleName() + "[" + indexInParent + "]");
            // Ancestor segments always record -1 here, whatever id the ancestor has.
            stringBuilderRes.append("|" + -1);
            stringBuilderRes.append(!TextUtils.isEmpty(nodeRes) ? "|" + nodeRes : "|-");
            length--;
        }
        ViewParent parent2 = view.getParent();
        if (parent2 == null || !(parent2 instanceof ViewGroup)) {
            stringBuilderRes.append("/");
            stringBuilderRes.append(view.getClass().getSimpleName());
        } else {
            int indexInParent2 = ((ViewGroup) parent2).indexOfChild(view);
            stringBuilderRes.append("/");
            stringBuilderRes.append(view.getClass().getSimpleName() + "[" + indexInParent2 + "]");
        }
        // Unlike in getXpath, the view's raw integer id is written before its resource name.
        stringBuilderRes.append("|" + view.getId());
        Context context = view.getContext();
        String viewResName = getViewResName(view);
        if (!TextUtils.isEmpty(viewResName)) {
            stringBuilderRes.append("|" + viewResName);
        } else {
            stringBuilderRes.append("|-");
        }
        stringBuilderRes.insert(0, "//" + context.getClass().getName());
        return stringBuilderRes.toString();
    }
}
