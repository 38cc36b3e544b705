/*
 * Wraps a list adapter in an AnimationAdapter that adds no animators of its own, only timings that
 * grow with each call.
 */
package com.belnonor.agile.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;

public class TaskListAnimatorAdapter extends AnimationAdapter {
    private static final int initialAnimationDelay = 45;
    private static final int initialAnimationDuration = 150;
    private int loads;
    private int duration = 0;

    public static final String TAG = "TaskListAnimatorAdapter";

    public TaskListAnimatorAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    @Override
    public Animator[] getAnimators(final ViewGroup parent, final View view) {
        return new Animator[0];
    }

    @Override
    protected long getAnimationDelayMillis() {
        // loads is never reset, so the delay grows 1.3 ms per call: the first call gives 46 ms
        // (46.3 truncated), the tenth 58 ms.
        loads++;
        long millis = (long) (initialAnimationDelay + 1.3 * loads);

        return millis;
    }

    @Override
    protected long getAnimationDurationMillis() {
        duration++;
        // Same pattern at 0.5 ms per call: the first call gives 150 ms (150.5 truncated), the
        // tenth 155 ms.
        long millis = (long) (initialAnimationDuration + 0.5 * duration);
        return millis;
    }

    @Override
    protected long getInitialDelayMillis() {
        return 5;
    }

}
