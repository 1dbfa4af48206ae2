/*
 * Loads the questions for the instance id passed as BOT_QUESTION_INSTANCE_ID, shows them in a
 * RecyclerView through QuestionsAdapter and saves the answers. onCreate sends requestQuestions.
 * Reply 192 builds answersByQuestionId from questions whose answerStatus is 4 and gives the
 * questions and that map to the adapter. onSaveClicked drops entries whose answer equals the
 * question's current answer, builds a JSON body by hand and sends it with saveAnswers, and reply
 * 193 closes the screen. A touch listener and a scroll listener together hide the keyboard after a
 * vertical drag of more than 100 px.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.views.monitor.adapter.QuestionsAdapter;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.QuestionsManager;
import com.ixrovik.virtuoso.models.PPQuestionsModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.HashMap;
import java.util.Locale;

public class PPMonitorQuestionsActivity extends Activity implements ResponseListener {
    private static final String logTag = PPMonitorQuestionsActivity.class.getSimpleName();

    private RecyclerView questionsList;
    private ResponseHandler requestListener = new ResponseHandler(this);
    private QuestionsAdapter questionsAdapter;
    /**
     * Maps a question id to a map with the keys answer and originalAnswer; each id still in it at
     * save time is sent.
     */
    private HashMap<Integer, HashMap<String, String>> answersByQuestionId;
    private QuestionsManager questionsManager = QuestionsManager.getInstance();
    /**
     * Y of the last ACTION_DOWN; 0 means no drag is tracked, and it is also the value the scroll
     * listener resets it to.
     */
    private float touchStartY;
    private boolean swipeDetected = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_monitory_questions);

        String appInstanceId = getIntent().getStringExtra("BOT_QUESTION_INSTANCE_ID");
        answersByQuestionId = new HashMap<>();

        questionsList = findViewById(R.id.questionsRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());

        questionsList.setLayoutManager(layoutManager);
        questionsList.addItemDecoration(itemDecoration);

        questionsAdapter = new QuestionsAdapter(this);
        questionsList.setAdapter(questionsAdapter);

        questionsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartY = event.getY();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchStartY > 0) {
                    float moveY = event.getY();
                    // Down at y 400 and a move to 520 gives 120, more than 100, so the next scroll
                    // change hides the keyboard; the flag is recomputed on every move, so drifting
                    // back within 100 px clears it.
                    swipeDetected = Math.abs(moveY - touchStartY) > 100.0F;
                }

                // Returns false so the RecyclerView still handles the touch and scrolls.
                return false;
            }
        });

        questionsList.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (swipeDetected) {
                    hideKeyboard();
                    swipeDetected = false;
                    touchStartY = 0;
                }
            }
        });

        // The dialog is hidden by either reply callback.
        showLoading();
        // Sent from onCreate, before onResume registers the response handler.
        questionsManager.requestQuestions(logTag, appInstanceId);
    }


    @Override
    protected void onResume() {
        super.onResume();
        questionsManager.registerHandler(requestListener, logTag);
    }


    @Override
    protected void onPause() {
        super.onPause();
        questionsManager.unregisterHandler(logTag);
    }


    public void onMonitorBehaviorsBackClicked(View view) {
        finish();
    }


    public void onSaveClicked(View view) {

        // Removes entries whose answer text equals the question's current answer, so only changed
        // answers are sent; an entry where either answer is null is kept.
        for (PPQuestionsModel item : questionsManager.getQuestions()) {
            if (answersByQuestionId.get(item.id) != null) {
                String answer = answersByQuestionId.get(item.id).get("answer");

                if (item.answer != null && answer != null) {
                    if (item.answer.equals(answer)) {
                        answersByQuestionId.remove(item.id);
                    }
                }
            }
        }


        StringBuilder jsonString = new StringBuilder();
        // Body shape, for example {"questions": [{"id": 5,"answer": "yes"}]}; with no entries left
        // it is {"questions": []}, and entries follow HashMap iteration order.
        jsonString.append("{\"questions\": [");

        int i = 0;
        for (Integer key : answersByQuestionId.keySet()) {

            // Puts a comma before every entry except the first.
            if (i++ > 0) {
                jsonString.append(",");
            }

            jsonString.append("{");
            // Locale.US keeps the id digits ASCII whatever the device locale.
            jsonString.append(String.format(Locale.US, "\"id\": %d", key));

            HashMap<String, String> datas = answersByQuestionId.get(key);

            if (datas.get("answer") != null) {
                // the answer is quoted and escaped as a JSON string
                jsonString.append(",\"answer\": ").append(JSON.toJSONString(datas.get("answer")));
            }

            if (datas.get("answerStatus") != null) {
            }

            jsonString.append("}");
        }

        jsonString.append("]}");

        questionsManager.saveAnswers(logTag, jsonString.toString());
        showLoading();
    }


    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String target) {
        hideLoading();

        switch (reqid) {
            case 192:
                // The answer map is built before the adapter receives it, so the adapter gets the
                // questions and their answers together.
                populateAnswers();
                questionsAdapter.setItemsAndAnswers(questionsManager.getQuestions(), answersByQuestionId);
                questionsAdapter.notifyDataSetChanged();
                break;

            // 193 closes the screen; any other id only hides the dialog.
            case 193:
                finish();
                break;
        }
    }


    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String target) {
        hideLoading();
    }


    private void populateAnswers() {
        for (PPQuestionsModel question : questionsManager.getQuestions()) {
            // Only questions with answerStatus 4 get an entry, and both keys start as the stored
            // answer: an answer of yes gives {answer=yes, originalAnswer=yes}.
            if (question.answerStatus == 4) {
                HashMap<String, String> datas = new HashMap<>();
                datas.put("answer", question.answer);
                datas.put("originalAnswer", question.answer);
                answersByQuestionId.put(question.id, datas);
            }
        }
    }



    private void showLoading() {
        if(CommonDialogs.isProgressShowing()) { CommonDialogs.hideProgressDialog(); }
        CommonDialogs.showProgressDialog(this, false);
    }

    private void hideLoading() {
        if(CommonDialogs.isProgressShowing()) { CommonDialogs.hideProgressDialog(); }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
