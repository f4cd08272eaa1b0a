/*
 * An abstract base for tab pages built on the platform Fragment: subclasses supply a tab title and
 * inherit two lookup helpers. Each lifecycle callback is overridden only to log its own name under
 * a tag made from "&&&" and the instance hash code. The log therefore shows the callback order for
 * each fragment instance separately.
 */
package cn.raltalin.skp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class TabPageFragment extends Fragment {
    /**
     * Return the title of the page. This title will be used for naming the tab for this fragment
     *
     * @param c A context instance
     * @return A string
     */
    public abstract String getTitle(Activity c);

    /**
     * Looks up a resource ID by its name and type in this app's package.
     *
     * @param pVariableName The resource name
     * @param pResourcename The resource type
     * @return The resource id, or -1 if the lookup fails
     */
    protected int getResourceId(String pVariableName, String pResourcename) {
        try {
            // getActivity() is null while the fragment is detached, which lands in the catch and
            // yields -1; a name that is simply not found gives 0 from getIdentifier instead.
            return getResources().getIdentifier(pVariableName, pResourcename, getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * This is a depth-first walk that skips the root itself and compares tags with equals, so only
     * tags equal to the String match. A matching group is added after its matching descendants: a
     * root holding group A tagged "x", which holds B tagged "x", returns [B, A].
     */
    protected static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach and onCreate log after calling super, while the later callbacks log before it.
        Log.w("&&&" + hashCode(), "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("&&&" + hashCode(), "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w("&&&" + hashCode(), "onCreateView");
        // The platform Fragment's default returns null here, so a subclass must override this
        // method to show any view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.w("&&&" + hashCode(), "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.w("&&&" + hashCode(), "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.w("&&&" + hashCode(), "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.w("&&&" + hashCode(), "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.w("&&&" + hashCode(), "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.w("&&&" + hashCode(), "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.w("&&&" + hashCode(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.w("&&&" + hashCode(), "onDetach");
        super.onDetach();
    }
}
