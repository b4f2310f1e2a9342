/*
 * Arranges a list of child views as a grid: this layout becomes vertical and gets one horizontal
 * row per group of views, with equal weights and the given margins.
 */
package com.zalsato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class GridBoardLayout extends LinearLayout{
    
    private int count;
    private Context context;
    
    public GridBoardLayout(Context context, AttributeSet attrs){
	super(context, attrs);
	this.context = context;
    }
    
    // Lays the views out in rows of _count views each
    public void setView(List<View> viewList, int _count, int margin){
	LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	// For example, 7 views with _count 3 give rows of 3, 3 and 1. _count must be positive, or i
	// never advances.
	for(int i=0; i<viewList.size(); i+=_count){
	    LinearLayout ll = new LinearLayout(context);
	    for(int j=i; j<i+_count; j++){
		if(viewList.size() <= j){
		    continue;
		}
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.weight=1;
		lp2.leftMargin = margin;
		lp2.rightMargin = margin;
	        // Halved so two stacked rows sum to one margin: margin 10 gives 5 + 5.
	        lp2.topMargin = margin / 2;
	        lp2.bottomMargin = margin / 2;
		ll.addView(viewList.get(j), lp2);
	    }
	    this.setOrientation(LinearLayout.VERTICAL);
	    this.addView(ll, lp);
	}
    }
}
