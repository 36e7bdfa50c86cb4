/*
 * Animates a TextView's LinearLayout weight toward a target, rewriting its layout params each
 * frame and requesting layout so the parent redistributes space.
 */
package com.calsaro.islyamapp.helper;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WeightAnimation extends Animation {
    
    private TextView view;
    private float targetWeight;
    
    public WeightAnimation(TextView view, float targetWeight) {
        this.view = view;
        this.targetWeight = targetWeight;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Moves the current weight by interpolatedTime of the remaining gap, reaching the target
        // at time 1; e.g. weight 1, target 3, time 0.5 gives 2.
        if (targetWeight >= params.weight) {
            params.weight = params.weight + (interpolatedTime * (targetWeight - params.weight));
        } else {
            params.weight = params.weight - (interpolatedTime * (params.weight - targetWeight));
        }
        view.requestLayout();
    }
    
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
