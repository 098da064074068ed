package com.garretix.corassist.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.garretix.corassist.App.AssistManager;

import java.util.ArrayList;

/**
 * The static list holds every instance from onCreate to onDestroy and is shared across subclasses.
 * AssistManager gets the activity on resume and loses it on pause, so it tracks only the
 * foreground one.
 */
public class BaseActivity extends Activity {
    //当前栈中的activity
    protected static ArrayList<Activity> activityStack = new ArrayList<Activity>();

    protected void initContent(){

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStack.add(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        activityStack.remove(this);
    }

    protected void onPause() {
        super.onPause();
        AssistManager.getInstance().removeActivity(this);
    }

    protected void onResume(){
        super.onResume();
        //记录当前activity到sdk中
        AssistManager.getInstance().setActivity(this);
    }
}
