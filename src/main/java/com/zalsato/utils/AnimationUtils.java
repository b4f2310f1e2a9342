/*
 * Builds one AnimationSet that runs a rotation about the view's centre, a move up and to the left,
 * and a fade from opaque to transparent together, each lasting 500 ms.
 */
package com.zalsato.utils;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

	public static AnimationSet getAnimationSet(Context context){
		
		// The arguments are fromX, toX, fromY, toY in pixels, so the view moves from (0.1, 0.1) to
		// (-100, -200).
		Animation myAnimation_Translate = new TranslateAnimation(0.1f, -100f,
				0.1f, -200f);

		RotateAnimation myAnimation_Rotate = new RotateAnimation(0, 350,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		myAnimation_Rotate.setDuration(500);

		AlphaAnimation myAnimation_Alpha = new AlphaAnimation(1.0f, 0.0f);

		myAnimation_Alpha.setDuration(500);

		AnimationSet animationSet = new AnimationSet(context, null); 

		animationSet.addAnimation(myAnimation_Rotate);
		animationSet.addAnimation(myAnimation_Translate);
		animationSet.addAnimation(myAnimation_Alpha);
		// The set's starting transformation applies before it begins.
		animationSet.setFillBefore(true);

		myAnimation_Translate.setDuration(500);
		
		return animationSet;
		
	}
	
}
