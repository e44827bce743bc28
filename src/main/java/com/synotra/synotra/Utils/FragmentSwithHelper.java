/*
 * Wraps FragmentManager transactions for showing, stacking and removing fragments. The low-level
 * methods take a FragmentManager and a container id directly. The overloads that take a Fragment
 * or FragmentHost find the host with findFragmentHost, take its manager from getFragmentManager
 * and its container from getContainerID, then delegate. The allowLoss flag picks
 * commitAllowingStateLoss over commit, which throws IllegalStateException once the host's state
 * has been saved. Back-stack entries and tags use the fragment's class name, and throwOut relies
 * on that name to pop back.
 */
package com.synotra.synotra.Utils;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class FragmentSwithHelper {
    public static void showNextFragment(FragmentManager fragmentManager, Fragment fragment, int container_id, boolean allowLoss) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes the fragments currently in the container before adding this one; the
        // back-stack entry lets Back restore them.
        fragmentTransaction.replace(container_id, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        if (!allowLoss) {
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public static void showFragmentAbove(FragmentManager fragmentManager, Fragment fragment, int container_id, boolean allowLoss) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add keeps the existing fragments in the container, so the new one is drawn over them.
        fragmentTransaction.add(container_id, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        if (!allowLoss) {
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, int container_id) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // There is no tag and no back-stack entry, so Back does not undo this and throwOut cannot
        // pop it by name.
        fragmentTransaction.add(container_id, fragment);
        fragmentTransaction.commit();
    }

    public static void correctShowDialogFragment(Fragment container, DialogFragment fragment) {

        FragmentManager fm = container.getChildFragmentManager();
        String tag = fragment.getClass().getName();
        FragmentTransaction ft = fm.beginTransaction();
        // A dialog still held under the same class-name tag is removed in the same transaction, so
        // only one instance is shown.
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // show adds the dialog under this tag and commits the transaction, so no separate commit
        // is needed.
        fragment.show(ft, tag);
    }

    public static void showDialogFragment(Fragment container, Fragment fragment, int container_id) {
        // Fails early when the host is detached, before its child manager is used.
        if (container.isDetached()) {
            throw new IllegalStateException("host fragment is de-attached, it might be a mistake in arguments order.");
        }
        FragmentTransaction fragmentTransaction = container.getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(container_id, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        // Always commits allowing state loss; unlike the other methods, this one has no allowLoss
        // parameter.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment, boolean allowLoss) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        if (!allowLoss) {
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public static void showNextFragment(FragmentHost fragmentHost, Fragment fragment) {

        // Uses a normal commit, since allowLoss is passed as false.
        showNextFragment(getFragmentManager(fragmentHost), fragment, fragmentHost.getContainerID(), false);
    }

    public static void showNextFragment(Fragment currentFragment, Fragment nextFragment, boolean allowLoss) {
        FragmentHost fragmentHost = findFragmentHost(currentFragment);
        showNextFragment(getFragmentManager(fragmentHost), nextFragment, fragmentHost.getContainerID(), allowLoss);
    }

    public static void showNextFragment(Fragment currentFragment, Fragment nextFragment) {
        showNextFragment(currentFragment, nextFragment, false);
    }

    public static void showFragmentAbove(FragmentHost fragmentHost, Fragment fragment) {
        showFragmentAbove(getFragmentManager(fragmentHost), fragment, fragmentHost.getContainerID(), false);
    }

    public static void showFragmentAbove(Fragment currentFragment, Fragment nextFragment, boolean allowLoss) {
        FragmentHost fragmentHost = findFragmentHost(currentFragment);
        showFragmentAbove(getFragmentManager(fragmentHost), nextFragment, fragmentHost.getContainerID(), allowLoss);
    }

    public static void showFragmentAbove(Fragment currentFragment, Fragment nextFragment) {
        showFragmentAbove(currentFragment, nextFragment, false);
    }

    public static void removeFragment(Fragment currentFragment, boolean allowLoss) {
        FragmentHost fragmentHost = findFragmentHost(currentFragment);
        // The fragment is removed through its host's manager, found the same way the show methods
        // find it.
        removeFragment(getFragmentManager(fragmentHost), currentFragment, allowLoss);
    }

    public static void showFragment(FragmentHost fragmentHost, Fragment fragment) {

        showFragment(getFragmentManager(fragmentHost), fragment, fragmentHost.getContainerID());
    }

    public static void throwOut(Fragment currentFragment) {

        // Pops the back-stack entry named after this class together with every entry above it,
        // because POP_BACK_STACK_INCLUSIVE is set. This uses the fragment's own manager rather
        // than the host lookup, and popBackStack runs asynchronously.
        currentFragment.getFragmentManager().popBackStack(currentFragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    public static void popup(final Fragment fragment) {

        if (fragment != null) {
            Handler h = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 2) {
                        Log.d(ContentValues.TAG, "onload finished : handler called. setting the fragment.");
                        fragment.getActivity().getFragmentManager().popBackStack();
                    }
                }
            };
        }
    }
    
    private static FragmentHost findFragmentHost(Fragment currentFragment) {
        FragmentHost fragmentHost;
        // A parent fragment that is a host takes precedence over the activity, so nested fragments
        // switch inside their parent's container.
        if (currentFragment.getParentFragment() instanceof FragmentHost) {
            fragmentHost = (FragmentHost) currentFragment.getParentFragment();
        } else if (currentFragment.getActivity() instanceof FragmentHost) {
            fragmentHost = (FragmentHost) currentFragment.getActivity();
        } else {
            throw new IllegalArgumentException("Can't find FragmentHost for fragment: "
                    + currentFragment + ", Activity: " + currentFragment.getActivity() + ", parent fragment: " + currentFragment.getParentFragment());
        }
        return fragmentHost;
    }

    private static FragmentManager getFragmentManager(FragmentHost fragmentHost) {
        FragmentManager fragmentManager;
        // An activity host uses its support manager and a fragment host uses its child manager;
        // any other host is rejected.
        if (fragmentHost instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) fragmentHost).getSupportFragmentManager();
        } else if (fragmentHost instanceof Fragment) {
            fragmentManager = ((Fragment) fragmentHost).getChildFragmentManager();
        } else {
            throw new IllegalArgumentException("Fragment host has to be a Fragment or FragmentActivity instance");
        }
        return fragmentManager;
    }

    private final static class FragmentSwitchHelperException extends RuntimeException {
        public FragmentSwitchHelperException(String msg) {
            super(msg);
        }
    }

    /**
     * Implemented by the activity or fragment that owns the container; getContainerID returns the
     * id of the view that fragments are placed in.
     */
    public interface FragmentHost {
        int getContainerID();
    }



}
