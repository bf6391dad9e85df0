/*
 * Static helpers that start animations on a view. The fade-in and fade-out helpers load resource
 * animations, and fadeFromAndToAlpha builds a 100 ms alpha fade. rotateImage rotates an image with
 * a decelerating curve. Each helper starts its animation on the given view at once. The fades also
 * change the view's visibility right away, so the animation plays over the view's final state. The
 * nested listener lets rotateImage run a caller's Runnable when the rotation ends.
 */
package com.dranenor.adslzonespeedtest;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class AnimationFactory
{


    /**
     * A simple AnimationListener that runs optional Runnables when the
     * animation starts, repeats or completes.
     */
    public static class LocalAnimationListener implements Animation.AnimationListener
    {
        /**
         * A null Runnable means the matching callback does nothing.
         */
        private Runnable mRunWhenComplete = null;
        private Runnable mRunWhenRepeating = null;
        private Runnable mRunWhenStarting = null;

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (mRunWhenComplete != null)
            {
                mRunWhenComplete.run();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
            if (mRunWhenRepeating != null)
            {
                mRunWhenRepeating.run();
            }
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            if (mRunWhenStarting != null)
            {
                mRunWhenStarting.run();
            }
        }

        public void setRunWhenComplete(Runnable r)
        {
            mRunWhenComplete = r;
        }

        public Runnable getRunWhenComplete()
        {
            return mRunWhenComplete;
        }
    }

    public static void fadeInView(View v)
    {
        // A view that is already VISIBLE is left alone, so repeated calls do not restart the fade.
        if (v.getVisibility() != View.VISIBLE)
        {
            Context c = v.getContext().getApplicationContext();
            Animation fadeInAnimation = AnimationUtils.loadAnimation(c, R.anim.fade_in);
            v.startAnimation(fadeInAnimation);
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void fadeOutView(View v)
    {

        // The check is against INVISIBLE, not GONE, so a GONE view is still animated and ends up
        // INVISIBLE rather than GONE.
        if (v.getVisibility() != View.INVISIBLE)
        {
            Context c = v.getContext().getApplicationContext();
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(c, R.anim.fade_out);
            v.startAnimation(fadeOutAnimation);
            v.setVisibility(View.INVISIBLE);
        }
    }

    public static void fadeFromAndToAlpha(View v, float fromAlpha, float toAlpha)
    {
        Animation fadeFromAndToAlphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        fadeFromAndToAlphaAnimation.setDuration(100);
        v.startAnimation(fadeFromAndToAlphaAnimation);
        // Visibility is only ever raised here, never lowered. With no fill-after set,
        // fadeFromAndToAlpha(v, 1, 0) on a visible view plays the fade and then shows the view at
        // full alpha again.
        if (toAlpha > 0)
        {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void rotateImage(ImageView imgView, float fromDegrees, float toDegrees, float pivotX, float pivotY, int duration,
            Runnable runnableWhenComplete)
    {
        // Passing true makes the children share the set's DecelerateInterpolator, so the rotation
        // slows toward its end.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new DecelerateInterpolator());
        // The listener sits on the set rather than on the rotation, so the Runnable fires when the
        // whole set ends.
        if (runnableWhenComplete != null)
        {
            LocalAnimationListener listener = new LocalAnimationListener();
            listener.setRunWhenComplete(runnableWhenComplete);
            animationSet.setAnimationListener(listener);
        }
        // This constructor takes absolute pivot values, which are pixels measured from the view's
        // left and top edges.
        Animation r = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        r.setDuration(duration);
        r.setFillAfter(true); // keeps final rotation position
        animationSet.addAnimation(r);
        // The set's own fill-after decides whether the final transform is kept, so it is set here
        // as well as on the child.
        animationSet.setFillAfter(true);
        imgView.startAnimation(animationSet);
    }

}
