/*
 * Asks for a four-digit PIN on an on-screen keypad and reports the outcome to the caller as an
 * activity result. Digit and back presses edit the pin list, and each press calls checkPin.
 * checkPin repaints the four dot indicators and, once four digits are held, compares the hash of
 * the entry with the stored "pinhash" preference. A match turns the dots green and finishes with
 * RESULT_OK after 300 ms. A mismatch turns them red, vibrates and runs the chained shake in
 * animationError, which clears the entry when done; pressing Back finishes with RESULT_CANCELED.
 */
package com.teltano.businessnotes.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;
import com.andexert.library.RippleView;

import java.util.ArrayList;

public class PINCodeActivity extends AppCompatActivity {

    RelativeLayout rlPin;
    /**
     * Entered digits as Integers, in the order pressed; numClick never lets it grow past four.
     */
    ArrayList pin = new ArrayList();
    ImageView[] ivNum = new ImageView[4];
    /**
     * Slots 0 to 9 hold the digit keys and slot 10 holds the delete key.
     */
    RippleView[] rvBtn = new RippleView[11];
    Vibrator vibrator;
    public SharedPreferences sPref;
    /**
     * Vibrator pattern: no delay, buzz 150 ms, pause 80 ms, buzz 150 ms.
     */
    long[] pattern = {0,150,80,150};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        sPref = getSharedPreferences("pref", MODE_PRIVATE);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        initView();
    }

    void initView() {
        rlPin = (RelativeLayout)findViewById(R.id.rl_pin);

        ivNum[0] = (ImageView)findViewById(R.id.iv_num_1);
        ivNum[1] = (ImageView)findViewById(R.id.iv_num_2);
        ivNum[2] = (ImageView)findViewById(R.id.iv_num_3);
        ivNum[3] = (ImageView)findViewById(R.id.iv_num_4);

        rvBtn[0] = (RippleView)findViewById(R.id.rv_0);
        rvBtn[1] = (RippleView)findViewById(R.id.rv_1);
        rvBtn[2] = (RippleView)findViewById(R.id.rv_2);
        rvBtn[3] = (RippleView)findViewById(R.id.rv_3);
        rvBtn[4] = (RippleView)findViewById(R.id.rv_4);
        rvBtn[5] = (RippleView)findViewById(R.id.rv_5);
        rvBtn[6] = (RippleView)findViewById(R.id.rv_6);
        rvBtn[7] = (RippleView)findViewById(R.id.rv_7);
        rvBtn[8] = (RippleView)findViewById(R.id.rv_8);
        rvBtn[9] = (RippleView)findViewById(R.id.rv_9);

        rvBtn[10] = (RippleView)findViewById(R.id.rv_back);

        for (int i = 0; i < 10; i++) {
            rvBtn[i].setOnClickListener(numClick);
        }
        rvBtn[10].setOnClickListener(backClick);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    View.OnClickListener numClick = new View.OnClickListener() {
        public void onClick(View view) {
            vibrator.vibrate(30);
            int num = 0;
            // The digit comes from the pressed view's id, not from its slot in rvBtn.
            switch (view.getId()){
                case R.id.rv_1: num=1; break;
                case R.id.rv_4: num=4; break;
                case R.id.rv_7: num=7; break;
                case R.id.rv_2: num=2; break;
                case R.id.rv_5: num=5; break;
                case R.id.rv_8: num=8; break;
                case R.id.rv_3: num=3; break;
                case R.id.rv_6: num=6; break;
                case R.id.rv_9: num=9; break;
                case R.id.rv_0: num=0; break;
            }
            // Presses beyond four digits are dropped, yet checkPin still runs, so a full entry is
            // compared again.
            if(pin.size()<4) pin.add(num);
            checkPin();
        }
    };

    View.OnClickListener backClick = new View.OnClickListener() {
        public void onClick(View view) {
            vibrator.vibrate(30);
            if (pin.size() > 0) pin.remove(pin.size()-1);
            checkPin();
        }
    };

    void checkPin() {
        int colorCheck = ContextCompat.getColor(this, R.color.colorPrimary);
        int colorUnCheck = ContextCompat.getColor(this, R.color.pin_color);

        int pinSize = pin.size();
        StringBuilder pin_tmp = new StringBuilder();

        // Every dot is reset first and then the first pinSize dots are marked, so a deletion
        // unlights the dot it leaves. Digits join in order, so 1,2,3,4 becomes "1234".
        for (int i = 0; i < 4; i++) { // Всегда 4 элемента
            ivNum[i].setColorFilter(colorUnCheck);
        }

        for (int i = 0; i < pinSize; i++) {
            ivNum[i].setColorFilter(colorCheck);
            pin_tmp.append(String.valueOf(pin.get(i)));
        }

        if(pinSize == 4) {
            String pin_old = sPref.getString("pinhash", "");
            String pin_current = Utils.getHash(pin_tmp.toString(),"SHA-256");
            if (pin_old.equals(pin_current)){
                for (int i = 0; i < 4; i++) {
                    ivNum[i].setColorFilter(ContextCompat.getColor(this, R.color.green));
                }
                // The short delay keeps the green dots visible before this screen closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 300);
            } else {
                for (int i = 0; i < 4; i++) {
                    ivNum[i].setColorFilter(ContextCompat.getColor(this, R.color.red));
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Repeat index -1 plays the pattern once. animCount is reset so the shake
                        // starts from its first step.
                        vibrator.vibrate(pattern,-1);
                        animCount = -1;
                        animationError();
                    }
                }, 100);
            }
        }
    }

    int animCount = -1;
    void animationError() {
        float dX = 0f, dX2 = .03f;

        // Each step moves the layout between two offsets given as fractions of its own width, 3%
        // to either side. At animCount -1 it moves .03 to 0, and at 0 it moves 0 to .03. Steps 1
        // to 8 go .03→0, 0→-.03, -.03→0, 0→.03 twice over, and steps 9 and 10 go .03 to 0. dX2
        // keeps its start value of .03 only for step 0.
        dX = (animCount==0)?0f:(animCount==1)?.03f:(animCount==2)?0f:(animCount==3)?-.03f:
                (animCount==4)?0f:(animCount==5)?.03f:(animCount==6)?0f:(animCount==7)?-.03f:
                    (animCount==8)?0f:.03f;
        if (animCount!=0) dX2 = (animCount==1)?0f:(animCount==2)?-.03f:(animCount==3)?0f:
                (animCount==4)?.03f:(animCount==5)?0f:(animCount==6)?-.03f:(animCount==7)?0f:
                    (animCount==8)?.03f:0f;

        Animation animTrans = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, dX,
                TranslateAnimation.RELATIVE_TO_SELF, dX2,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        // Steps of 10 ms chain through onAnimationEnd, so steps -1 to 10 make twelve moves. After
        // the last one the entry is cleared and checkPin redraws all dots unchecked.
        animTrans.setDuration(10);
        animTrans.setFillAfter(false);
        animTrans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animCount<10) {
                    animCount++;
                    animationError();
                } else {
                    rlPin.clearAnimation();
                    pin.clear();
                    checkPin();
                }
            }
        });
        rlPin.startAnimation(animTrans);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
