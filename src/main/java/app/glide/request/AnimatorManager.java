/*
 * Keeps, per view, a map from each animated property to the ObjectAnimator that currently drives
 * it, so that starting a new animation on a property first cancels the one already running on it.
 * getManager creates one AnimatorManager on first use and stores it in the view's keyed tags.
 * animate and animateTogether fetch that manager, cancel the affected properties, build an
 * animator, register it in the map and hand it back unstarted. A listener on each animator drops
 * its entries when it is cancelled or ends, and cancel drops them directly as well.
 */
package app.glide.request;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import androidx.annotation.NonNull;

import com.talrerel.quadenix.core.tools.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AnimatorManager implements Serializable {

    /**
     * Each constant carries the View property name given to ObjectAnimator, which drives it
     * through the matching setter on the view, for example alpha through setAlpha.
     */
    public enum AnimatedProperty {
        ALPHA("alpha"),
        TRANSLATION_X("translationX"),
        TRANSLATION_Y("translationY"),
        SCALE_X("scaleX"),
        SCALE_Y("scaleY");

        public final String propertyName;

        AnimatedProperty(String propertyName) {
            this.propertyName = propertyName;
        }
    }

    /**
     * Shared by every animate call on the same view. A property maps to at most one animator, but
     * after animateTogether several keys point to one animator, so cancelling any one of them
     * stops all of its properties.
     */
    public final Map<AnimatedProperty, ObjectAnimator> animations = new HashMap<>();

    /**
     * Pairs one property with its float values, read as first and second by animateTogether.
     */
    public static class PropertyValues extends Pair<AnimatedProperty, float[]> {

        public PropertyValues(AnimatedProperty first, float[] second) {
            super(first, second);
        }
    }

    /**
     * The returned animator is not started; the caller starts it. With one value the property runs
     * from its current value to that value; with two or more it runs through them in order.
     */
    public static ObjectAnimator animate(@NonNull View view,
                                         @NonNull AnimatedProperty property,
                                         float... values) {
        final AnimatorManager manager = getManager(view);
        // Cancelling first keeps one animator per property; without it an old and a new animator
        // would both write the same property on this view.
        manager.cancel(property);

        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, property.propertyName, values);

        // Either callback detaches the listener and drops the property's entry, so a finished or
        // cancelled animator no longer counts as running.
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                objectAnimator.removeListener(this);
                manager.animations.remove(property);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimator.removeListener(this);
                manager.animations.remove(property);
            }
        });

        // From here the map holds this animator until it ends, is cancelled or is replaced by a
        // later call.
        manager.animations.put(property, objectAnimator);

        return objectAnimator;
    }

    /**
     * Drives several properties with one animator. Example: ALPHA with {0f, 1f} and SCALE_X with
     * {0.5f, 1f} give one animator with two holders, stored under both ALPHA and SCALE_X.
     */
    public static ObjectAnimator animateTogether(@NonNull View view, PropertyValues... values) {
        final AnimatorManager manager = getManager(view);
        // A running animator on a listed property is cancelled even if it also drives properties
        // not listed here, since cancel stops the whole animator.
        for (PropertyValues value : values) {
            manager.cancel(value.first);
        }

        // One holder per pair, in the same order as the arguments.
        PropertyValuesHolder valuesHolders[] = new PropertyValuesHolder[values.length];
        for (int i = 0; i < values.length; i++) {
            valuesHolders[i] = PropertyValuesHolder.ofFloat(values[i].first.propertyName, values[i].second);
        }

        final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, valuesHolders);

        for (PropertyValues value : values) {
            manager.animations.put(value.first, objectAnimator);
        }

        // Ending or cancelling clears every key this call registered, because they all share the
        // one animator.
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                objectAnimator.removeListener(this);
                for (PropertyValues value : values) {
                    manager.animations.remove(value.first);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimator.removeListener(this);
                for (PropertyValues value : values) {
                    manager.animations.remove(value.first);
                }
            }
        });

        return objectAnimator;
    }

    // With no arguments, every property's running animation is cancelled
    public final void cancel(AnimatedProperty... properties) {
        // Empty arguments expand to all five properties and recurse once; values() is never empty,
        // so the recursion stops. Example: cancel() becomes cancel(ALPHA, TRANSLATION_X,
        // TRANSLATION_Y, SCALE_X, SCALE_Y).
        if (properties.length <= 0) {
            cancel(AnimatedProperty.values());
            return;
        }

        for (AnimatedProperty property : properties) {
            final ObjectAnimator animator = animations.get(property);
            if (animator != null) {
                animator.cancel();
                // The animator's own listener may already have dropped the entry; removing it
                // again then has no effect.
                animations.remove(property);
            }
        }
    }

    /**
     * Creates the manager on the first call for a view and stores it under a keyed tag, so every
     * later call for that view gets the same instance and map.
     */
    public static AnimatorManager getManager(View view) {
        AnimatorManager manager = (AnimatorManager) view.getTag("AnimatorManagerTag".hashCode());
        if (manager == null) {
            manager = new AnimatorManager();
            view.setTag("AnimatorManagerTag".hashCode(), manager);
        }
        return manager;
    }
}
