package com.renvivex.swstclient.transport;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Fragment transactions the screens share. Commits allow state loss, since connection events can
 * arrive after the activity saved its state.
 */
public final class FragmentUtil {

    private FragmentUtil() {
    }

    /**
     * Adds the first fragment of a container, with no back-stack entry.
     */
    public static void addFragment(int containerId, FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().add(containerId, fragment, tag(fragment)).commitAllowingStateLoss();
    }

    /**
     * Opens a page over the container's current one, which it hides, as a back-stack entry: back
     * shows the page below again. An already added fragment is only shown. Pending transactions,
     * such as a pop just asked for, run first so the current page is the right one.
     */
    public static void showFragment(int containerId, FragmentManager manager, Fragment fragment) {
        manager.executePendingTransactions();
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            Fragment current = manager.findFragmentById(containerId);
            if (current != null) {
                transaction.hide(current);
            }
            transaction.add(containerId, fragment, tag(fragment)).addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * showFragment with one string argument for the new page.
     */
    public static void showFragmentWithArgument(int containerId, FragmentManager manager, Fragment fragment,
                                                String key, String value) {
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putString(key, value);
        showFragment(containerId, manager, fragment);
    }

    public static void replaceFragment(int containerId, FragmentManager manager, Fragment fragment, String tag) {
        manager.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Puts the fragment in the container if it is not there yet, or re-attaches it; no back stack.
     * It is tagged with its class name, so an activity can find it again after recreation.
     */
    public static void attachFragment(int containerId, FragmentManager manager, Fragment fragment) {
        if (!fragment.isAdded()) {
            manager.beginTransaction().add(containerId, fragment, tag(fragment)).commitAllowingStateLoss();
        } else if (fragment.isDetached()) {
            manager.beginTransaction().attach(fragment).commitAllowingStateLoss();
        }
    }

    public static void showFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().show(fragment).commitAllowingStateLoss();
    }

    public static void hideFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    /**
     * Adds the fragment to the container or shows it when it is there already; no back stack.
     */
    public static void showFragmentInContainer(int containerId, FragmentManager manager, Fragment fragment) {
        addOrShow(manager.beginTransaction(), containerId, fragment).commitAllowingStateLoss();
    }

    public static void showFragmentWithAnim(int containerId, FragmentManager manager, Fragment fragment,
                                            int enterAnimator, int exitAnimator) {
        FragmentTransaction transaction = manager.beginTransaction().setCustomAnimations(enterAnimator, exitAnimator);
        addOrShow(transaction, containerId, fragment).commitAllowingStateLoss();
    }

    public static void hideFragmentWithAnim(FragmentManager manager, Fragment fragment,
                                            int enterAnimator, int exitAnimator) {
        manager.beginTransaction().setCustomAnimations(enterAnimator, exitAnimator).hide(fragment)
                .commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager manager, Fragment fragment) {
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private static FragmentTransaction addOrShow(FragmentTransaction transaction, int containerId, Fragment fragment) {
        return fragment.isAdded() ? transaction.show(fragment) : transaction.add(containerId, fragment, tag(fragment));
    }

    private static String tag(Fragment fragment) {
        return fragment.getClass().getName();
    }
}
