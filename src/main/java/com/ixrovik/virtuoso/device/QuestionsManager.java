package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPQuestionsModel;

import java.util.ArrayList;

/**
 * Singleton for a bot instance's questions: 192 reads them, 193 saves changed answers. The list it
 * keeps has a section heading row before each run of questions with a new section title.
 */
public class QuestionsManager extends BaseRequestManager implements ResponseListener {

	private static QuestionsManager instance = null;

	private final ArrayList<PPQuestionsModel> questions = new ArrayList<PPQuestionsModel>();
	/** The instance of the last requestQuestions; the answers are saved to it. */
	private String appInstanceId = null;

	private QuestionsManager() {
		initialize(this);
	}

	public static QuestionsManager getInstance() {
		synchronized (QuestionsManager.class) {
			if (instance == null) {
				instance = new QuestionsManager();
			}
		}
		return instance;
	}

	/** Releases the instance; the next getInstance() makes a fresh one. */
	public static void destroy() {
		synchronized (QuestionsManager.class) {
			if (instance != null) {
				instance.release();
				instance = null;
			}
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (reqid == 192) {
			addSectionRows();
		}
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}

	/** Asks for the questions of the bot instance (192). */
	public void requestQuestions(String tag, String appInstanceId) {
		this.appInstanceId = appInstanceId;
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("appInstanceId", appInstanceId);
		jsonObj.put("TAG", tag);
		dispatcher.getRequest(192, jsonObj, questions);
	}

	/** Saves the answers, {"questions": [{"id": 3, "answer": "yes"}]}, to the last asked instance (193). */
	public void saveAnswers(String tag, String answersJson) {
		JSONObject jsonObj = JSON.parseObject(answersJson);
		jsonObj.put("appInstanceId", appInstanceId);
		jsonObj.put("TAG", tag);
		dispatcher.putRequest(193, jsonObj);
	}

	public ArrayList<PPQuestionsModel> getQuestions() {
		return questions;
	}

	private void addSectionRows() {
		String current = null;
		for (int i = 0; i < questions.size(); i++) {
			PPQuestionsModel question = questions.get(i);
			if (question.sectionTitle != null && !question.sectionTitle.isEmpty() && !question.sectionTitle.equals(current)) {
				PPQuestionsModel section = new PPQuestionsModel();
				section.isSection = true;
				section.sectionTitle = question.sectionTitle;
				questions.add(i++, section);
			}
			current = question.sectionTitle;
		}
	}
}
