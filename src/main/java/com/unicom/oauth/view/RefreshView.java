/*
 * Shows a loading dialog whose image slides back and forth over a translucent background. One
 * instance is kept per Context in a static field: getInstance reuses it while the same Context is
 * passed, and clear() drops it.
 */
package com.unicom.oauth.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unicom.oauth.util.MResource;
import com.unicom.oauth.util.ResourceUtil;

public class RefreshView extends Dialog {
	private View view;
	private LayoutInflater	mInflater;
	private ImageView iv;
	private RelativeLayout rl;
	private RelativeLayout home_rl;
	RefreshView dialog;
	private static RefreshView instance = null;
	
	public static RefreshView getInstance(Context context,int theme){       
        // Contexts are compared by reference, and the theme is used only for a new instance, so a
        // later call with another theme for the same Context keeps the old theme.
        if(instance==null || instance.context!=context)     
        {     
             instance=new RefreshView(context,theme);    
        }     
        return instance;   
  } 
	
	private Context context;
	private RefreshView(Context context,int theme) {
		super(context,theme);
		this.context=context;
		init(context);
	}
	
	private RefreshView(Context context) {
		super(context);
		this.context=context;
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View _dialogView = inflater.inflate(ResourceUtil.getLayoutId(context, "dialog"), null);
		iv=_dialogView.findViewById(MResource.getIdByName(context, "id", "animation_top_left"));
		rl=_dialogView.findViewById(MResource.getIdByName(context, "id", "rl"));
		home_rl=_dialogView.findViewById(MResource.getIdByName(context, "id", "home_rl"));
		// An alpha of 80 out of 255 makes the background mostly transparent.
		rl.getBackground().setAlpha(80);
		AnimationSet	set = new AnimationSet(true);

        // Moves the image horizontally from half its width to the left to half its width to the
        // right over 1000 ms; the cycle interpolator plays this as a sine wave, so it swings both
        // ways.
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        translate.setDuration(1000);
        translate.setRepeatCount(500);
        translate.setFillAfter(true);//动画结束后停在最后一帧
        translate.setFillEnabled(true);//如果不添加setFillEnabled和setFillAfter则动画执行结束后会直接跳转到最初位置
        translate.setInterpolator(context, android.R.anim.cycle_interpolator);
        // Overrides the earlier repeat count of 500, so the animation never stops on its own.
        translate.setRepeatCount(Animation.INFINITE);
        set.addAnimation(translate);

		iv.startAnimation(set);
		
		getWindow().setGravity(Gravity.CENTER_VERTICAL);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //设置无标题  
		setContentView(_dialogView);
	}	

	/**
	 * Only resets the static reference and does not dismiss this dialog, so callers cancel it
	 * first.
	 */
	public void clear(){
		instance = null;
	}
}
