/*
 * Animates an experience bar from an earlier value up to a new one and shows a level-up message
 * once the bar fills. updateExp stores the level maximum, the target and a start value, works out
 * a per-tick step and posts the first message to the handler. The handler then advances currentExp
 * every 50 ms and refreshes the hint text and the ProgressBar until it reaches the target or the
 * maximum. maxLevel, targetExp, currentExp and expStep are shared between updateExp and the
 * handler. showProgress sets the bar and labels at once with no animation, and stopAnimation
 * cancels the pending tick.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ExpProgressBar extends LinearLayout {
    private Context context;
    private ProgressBar progressBar;
    private TextView addExpText, hintText, levelUpText;
    private int progressDrawableRes;
    private float addExpTextSize;
    private int addExpPadding;
    private int addExpColorRes;
    private float hintTextSize;
    private int hintPadding;
    private int hintColorRes;

    /**
     * Progress maximum that updateExp sets on the bar; reaching it during the animation switches
     * to the level-up display.
     */
    private int maxLevel;
    private float targetExp;
    /**
     * Value shown by the bar and hint. It starts at targetExp minus the gain and rises by expStep
     * each tick, never past targetExp or maxLevel.
     */
    private float currentExp;
    private float expStep;
    /**
     * Number of ticks a gain is spread over, before the step is rounded.
     */
    private int animationSteps = 40;

    /**
     * Drives the animation, with each message 0 being one tick. While currentExp is below both
     * maxLevel and targetExp, it adds expStep, clamps to both limits, redraws and posts the next
     * tick 50 ms later. Once currentExp equals targetExp, no tick is posted and the loop ends.
     * Example: maxLevel 100, currentExp 90, targetExp 105, step 0.4. The ticks climb to 100
     * through the clamp, and the next tick finds currentExp not below maxLevel, so it shows the
     * level-up text.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 0) {
                if (maxLevel > currentExp) {
                    if (targetExp > currentExp) {
                        currentExp = currentExp + expStep;
                        if (currentExp > maxLevel) {
                            currentExp = maxLevel;
                        }
                        if (currentExp > targetExp) {
                            currentExp = targetExp;
                        }
                        // Whole values are shown without decimals and others with one decimal, so
                        // 12.0 is shown as 12 and 12.4 as 12.4.
                        DecimalFormat format = new DecimalFormat(".0");
                        hintText.setText(UiUtils.formatString(R.string.level_exp_progress_bar,
                                currentExp % (int) currentExp == 0 ? (int) currentExp : format.format(currentExp),
                                maxLevel));
                        progressBar.setProgress((int) currentExp);
                        handler.sendEmptyMessageDelayed(0, 50);
                    }
                } else {
                    // Level-up state: hides the hint and gain labels, shows levelUpText with a
                    // scale animation and posts message 1 after 800 ms. This branch posts no
                    // further tick.
                    levelUpText.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);
                    addExpText.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(context, com.torleto.jtycore.R.anim.anim_big_small);
                    levelUpText.startAnimation(animation);
                    handler.sendEmptyMessageDelayed(1, 800);
                }
            }
        }

        ;
    };


    /**
     * No attributes are given here, so sizes, paddings and colors take the attribute defaults.
     */
    public ExpProgressBar(Context context) {
        this(context, null, 0);
    }


    /**
     * Reads the styled attributes, by index within R.styleable.ExpProgressBar, into fields first,
     * because initViews applies them to the inflated children.
     */
    public ExpProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.ExpProgressBar, defStyle, 0);
        progressDrawableRes = typedArray.getResourceId(3, R.drawable.shape_exp_progressbar);
        // getDimension returns pixels, so the 6sp defaults are converted to pixels here and later
        // applied with COMPLEX_UNIT_PX.
        addExpTextSize = typedArray.getDimension(2, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, context.getResources().getDisplayMetrics()));
        // Paddings are read as plain integers and treated as dp in initViews.
        addExpPadding = typedArray.getInt(1, 6);
        addExpColorRes = typedArray.getResourceId(0, R.color.white);
        hintTextSize = typedArray.getDimension(6, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, context.getResources().getDisplayMetrics()));
        hintPadding = typedArray.getInt(5, 6);
        hintColorRes = typedArray.getResourceId(4, R.color.DCTextGrayColor);
        initViews(context);
    }

    public ExpProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews(Context context) {
        this.context = context;
        // Inflates with this view as parent, so the bar and labels become its children. The three
        // views looked up below must exist in that layout.
        View rootView = View.inflate(context, R.layout.widget_exp_progress_bar, this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(UiUtils.getDrawable(progressDrawableRes));

        addExpText = (TextView) rootView.findViewById(R.id.tv_add_exp);
        addExpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, addExpTextSize);
        addExpText.setTextColor(UiUtils.getColor(addExpColorRes));
        addExpText.setPadding(ScreenAdapter.dpToPxInt(addExpPadding), 0, 0, 0);

        hintText = (TextView) rootView.findViewById(R.id.tv_pb_hint);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
        hintText.setTextColor(UiUtils.getColor(hintColorRes));
        hintText.setPadding(0, 0, ScreenAdapter.dpToPxInt(hintPadding), 0);

        levelUpText = (TextView) rootView.findViewById(R.id.tv_pb_levelup_hint);
    }

    /**
     * Shows a static state with no animation: bar maximum maxExp and progress addExp, the hint
     * showing maxExp and the gain label showing addExp. levelUpText is left as it is.
     */
    public void showProgress(int addExp, int maxExp) {
        hintText.setVisibility(VISIBLE);
        hintText.setText(maxExp + "");
        addExpText.setVisibility(VISIBLE);
        addExpText.setText(addExp + "");
        progressBar.setMax(maxExp);
        progressBar.setProgress(addExp);
    }

    /**
     * Starts an animation that runs from targetExp minus expGain up to targetExp, measured against
     * maxLevel.
     */
    public void updateExp(int maxLevel, float targetExp, float expGain) {
        this.maxLevel = maxLevel;
        this.targetExp = targetExp;
        this.currentExp = targetExp - expGain;
        // The gain label drops the fraction when the gain is whole, so 20.0 gives +20 and 2.5
        // gives +2.5.
        addExpText.setText("+" + (expGain % (float) ((int) expGain) == 0 ? (int) expGain : expGain));
        hintText.setText(UiUtils.formatString(R.string.level_exp_progress_bar,
                currentExp % (int) currentExp == 0 ? (int) currentExp : currentExp,
                maxLevel));
        // Spread the gain over animationSteps ticks. A gain of 20 gives 0.5 per tick: 40 ticks at
        // 50 ms, about 2 seconds. The step is then rounded to one decimal, unless that makes it zero.
        expStep = (targetExp - currentExp) / animationSteps;
        // Locale.US fixes the decimal point as a dot, so the formatted string parses back to a
        // number. For a gain of 7, 7/40 = 0.175 becomes 0.2, and the bar reaches the target in 35
        // ticks. The clamp in the handler absorbs any overshoot on the last tick.
        DecimalFormat fnum = new DecimalFormat(".0", DecimalFormatSymbols.getInstance(Locale.US));
        float roundedStep = StringUtils.parseFloat(fnum.format(expStep));
        if (roundedStep != 0) {
            expStep = roundedStep;
        }
        progressBar.setMax(maxLevel);
        // Posts the first tick at once; the handler schedules the rest.
        handler.sendMessage(handler.obtainMessage(0));
    }

    /**
     * Removes only pending tick messages, which freezes the bar at its current value.
     */
    public void stopAnimation() {
        handler.removeMessages(0);
    }
}
