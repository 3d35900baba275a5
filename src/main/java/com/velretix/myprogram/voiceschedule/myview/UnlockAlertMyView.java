/*
 * Full-screen alarm for one stored schedule. doOnCreate loads the schedule whose id arrives in the
 * launching intent's extras, shows its title, starts its voice recording, turns the screen on and
 * disables the lock screen. Each doOnResume reshuffles which physical button carries which number
 * label and resets progress, so the user must tap the labels in numeric order on a fresh layout
 * every time the screen returns. The last correct tap stops playback, opens MainActivity on
 * MainMyView with the original extras and finishes the alarm. Two wake locks are shared across
 * lifecycle methods: the full one is held from creation until the first resume, and the partial
 * one from each pause until the next resume or destroy.
 */
package com.velretix.myprogram.voiceschedule.myview;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velretix.myprogram.voiceschedule.BaseActivity;
import com.velretix.myprogram.voiceschedule.MainActivity;
import com.velretix.myprogram.voiceschedule.R;
import com.velretix.myprogram.voiceschedule.db.DbUnit;
import com.velretix.myprogram.voiceschedule.model.ScheduleModel;
import com.velretix.myprogram.voiceschedule.util.PlayVoiceUtil;

/**
 * This is the view shown when a schedule alert goes off;
 * it is dismissed by pressing the four buttons in order.
 *
 */
public class UnlockAlertMyView extends MyView implements View.OnClickListener{
    
    Button one;
    Button two;
    Button three;
    Button four;
    
    TextView alertTitle;
    
    PowerManager.WakeLock fullWakeLock;
    PowerManager.WakeLock partialWakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    
    DbUnit dbUnit;
    
    /**
     * Tap order: orderButton[0] must be tapped first. userCurrent is the index of the next
     * expected button and runs from 0 to 4.
     */
    Button[] orderButton = new Button[4];
    int userCurrent = 0;

    /**
     * Extras of the launching intent. This can be null, and it is reused, with view_name added, as
     * the extras for MainActivity once the alert is dismissed.
     */
    Bundle bundle;
    
    public UnlockAlertMyView(BaseActivity baseActivity) {
        super(baseActivity);
        this.dbUnit = DbUnit.getInstance(baseActivity);
    }

    @Override
    public void doOnDestroy() {
        // The alert is gone: the partial lock taken at the last pause is released and the lock
        // screen comes back.
        if (partialWakeLock.isHeld()){
            partialWakeLock.release();
        }
        keyguardLock.reenableKeyguard();
    }

    @Override
    public void doOnCreate(Bundle savedInstanceState) {
        Intent intent = baseActivity.getIntent();
        this.bundle = intent.getExtras();
        this.createWakeLocks();
        
        // Stays null when there are no extras, which leads to the default title and no voice.
        ScheduleModel scheduleModel = null;
        
        if(bundle !=null){
            // A missing schedule_id key reads as 0 from Bundle.getInt.
            scheduleModel = this.dbUnit.getScheduleById(bundle.getInt("schedule_id"));
        }
        
        setViewByLayoutId(R.layout.unlock_alert);
        
        one = view.findViewById(R.id.one);
        one.setOnClickListener(this);
        two = view.findViewById(R.id.two);
        two.setOnClickListener(this);
        three = view.findViewById(R.id.three);
        three.setOnClickListener(this);
        four = view.findViewById(R.id.four);
        four.setOnClickListener(this);
        
        alertTitle = view.findViewById(R.id.alert_title);
        
        if(scheduleModel!=null && scheduleModel.getTitle()!=null && !"".equals(scheduleModel.getTitle())){
            alertTitle.setText(scheduleModel.getTitle());
        }else{
            alertTitle.setText(R.string.default_title);
        }
        
        // Playback keeps running after doOnCreate; onClick stops it through
        // PlayVoiceUtil.getBeforePlayVoiceUtil, not through this local variable.
        PlayVoiceUtil playVoiceUtil = new PlayVoiceUtil(baseActivity, null);
        
        if(scheduleModel!=null && scheduleModel.getVoicePath()!=null){
            playVoiceUtil.startPlaying(scheduleModel.getVoicePath(),true);
        }
        
        // Must come after createWakeLocks, since it acquires the full wake lock created there.
        this.wakeDevice();
    }

    @Override
    public void doOnStart() {

    }

    @Override
    public void doOnResume() {
        Log.d(TAG, "doOnResume");
        
        // Releasing the full lock here limits the forced screen-on to the time before the alert
        // first becomes visible.
        if (fullWakeLock.isHeld()){
            fullWakeLock.release();
        }
        if (partialWakeLock.isHeld()){
            partialWakeLock.release();
        }
        
        int[] btnClick = new int[4];
        
        for(int i = 0; i < btnClick.length ; i++){
            btnClick[i] = -1;
        }
        
        int count = 0;
        
        // give each button a random, distinct position in the unlock order
        while(count<btnClick.length){
            // btnClick[i] becomes the number of the button placed in slot i. A slot n is drawn at
            // random and filled with count only if it is still empty, so draws of taken slots
            // repeat until all four are used. Example: draws 2, 0, 0, 3, 1 give btnClick = {1, 3,
            // 0, 2}, because the second draw of 0 is skipped.
            int n = (int) (Math.random()*4);
            if(btnClick[n]==-1){
                btnClick[n] = count;
                count++;
            }
        }
        
        // Turns slot numbers into buttons: with btnClick = {1, 3, 0, 2}, orderButton becomes {two,
        // four, one, three}.
        for(int i = 0; i< btnClick.length ;i++){
            switch (btnClick[i]) {
                case 0:
                    orderButton[i] = one;
                break;
                case 1:
                    orderButton[i] = two;
                break;
                case 2:
                    orderButton[i] = three;
                break;
                case 3:
                    orderButton[i] = four;
                break;
                default:
                break;
            }
        }
        
        // Re-enables buttons disabled by taps before the last pause, since progress restarts at 0
        // below.
        for(Button btn : orderButton){
            btn.setEnabled(true);
        }
        
        userCurrent =0;
        
        // Labels follow tap order, not button names. Continuing the example, button two shows the
        // "one" text and must be tapped first, followed by four, then one, then three.
        for(int i = 0 ; i< this.orderButton.length;i++){
            switch (i) {
                case 0:
                    orderButton[i].setText(R.string.one);
                break;
                case 1:
                    orderButton[i].setText(R.string.two);
                break;
                case 2:
                    orderButton[i].setText(R.string.three);
                break;
                case 3:
                    orderButton[i].setText(R.string.four);
                break;
                default:
                break;
            }
        }
    }

    @Override
    public void doOnPause() {
        // Keeps the CPU running while the view is in the background. The lock is released at the
        // next doOnResume, or at doOnDestroy.
        partialWakeLock.acquire();
    }

    @Override
    public void onClick(View v) {
        
        // A wrong tap is ignored and does not reset progress; only the expected button is disabled
        // and advances the index.
        if(v==orderButton[userCurrent]){
            v.setEnabled(false);
            userCurrent++;
            if(userCurrent == orderButton.length){
                PlayVoiceUtil beforePlayVoiceUtil = PlayVoiceUtil.getBeforePlayVoiceUtil();
                
                if(beforePlayVoiceUtil!=null){
                    beforePlayVoiceUtil.stopPlaying();
                }
                
                // The original extras, including schedule_id, go on to MainActivity with view_name
                // set to MainMyView, and finish then closes the alert.
                Intent intent = new Intent(baseActivity,MainActivity.class);
                intent.setAction("com.velretix.myprogram.voiceschedule.FROM_UNLOCK_ALERT");
                if(this.bundle==null){
                    this.bundle = new Bundle();
                }
                this.bundle.putString("view_name", "MainMyView");
                intent.putExtras(bundle);
                baseActivity.startActivity(intent);
                baseActivity.finish();
            }
        }
        
    }
    
    @SuppressWarnings("deprecation")
    protected void createWakeLocks(){
        PowerManager pm = ((PowerManager)baseActivity.getSystemService(android.content.Context.POWER_SERVICE));
        
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on instead of only
        // keeping it on, while the partial lock keeps the CPU running without the screen.
        fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG + " - FULL WAKE LOCK");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + " - PARTIAL WAKE LOCK");
    }

    @SuppressWarnings("deprecation")
    public void wakeDevice(){
        fullWakeLock.acquire();
        KeyguardManager km = (KeyguardManager)baseActivity.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        // The keyguard lock is created only here, so doOnDestroy depends on doOnCreate having
        // reached wakeDevice.
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
    }
    
    @Override
    public boolean doOnBackKeyPress() {
        //disable back key
        return true;
    }
}
