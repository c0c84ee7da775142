/*
 * Base fragment giving subclasses a back-press hook that by default does not consume the press,
 * plus a class name for ClassNameProvider.
 */
package app.agent.web;

import androidx.fragment.app.Fragment;

import trace.behavior.ClassNameProvider;

public abstract class BaseFragment extends Fragment implements ClassNameProvider {

    /**
     * Subclasses return true when they handled the back press themselves.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public String getClassName() {
        return new String(new char[]{'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e',
                't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e', 'r', 's', 'e', '.', 'a', 'g', 'e', 'n', 't', 'w',
                'e', 'b', '.', 'B', 'a', 's', 'e', 'F', 'r', 'a', 'g', 'm', 'e', 'n', 't'});
    }
}
