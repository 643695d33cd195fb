/*
 * Loading indicator that, when constructed, inflates the loading layout into itself, clears the
 * caption and starts the loading animation on the image, so it spins as soon as it exists. Callers
 * change the caption through the public string overload of setTitleView.
 */
package com.obrerix.hicamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrerix.hicamera.R;

public class WaitView extends LinearLayout
{

    private TextView titleView;
    private ImageView spaceshipImage;
    Animation hyperspaceJumpAnimation;

    public WaitView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.loading_dialog, this);
        titleView = (TextView) findViewById(R.id.tipTextView);
        titleView.setText("");
        spaceshipImage = (ImageView) findViewById(R.id.img);
        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
    }


    public void setTitleView(String sTitle)
    {
        titleView.setText(sTitle);
    }
    /**
     * Resource-id overload, callable only from within this class.
     */
    private void setTitleView(int titleResId)
    {
        titleView.setText(titleResId);
    }

}
