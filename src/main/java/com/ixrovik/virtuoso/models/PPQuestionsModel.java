package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * One question of a bot instance as the server answers it, or a section heading row
 * (isSection, sectionTitle) that QuestionsManager puts before each run of questions of one section.
 * The view is chosen by responseType and displayType; answerStatus 4 means the user answered it.
 */
public class PPQuestionsModel {
	public int id;
	public String question;
	public String answer;
	public int answerStatus;
	public String defaultAnswer;
	public int responseType;
	public int displayType;
	public String icon;
	public String placeholder;
	public int sliderMin;
	public int sliderMax;
	public int sliderInc;
	public boolean isSection;
	public String sectionTitle;
	public ArrayList<PPQuestionResponseOption> options = new ArrayList<PPQuestionResponseOption>();

	/** One choice of a radio or multi-select question; its id is also its bit in a mask answer. */
	public static class PPQuestionResponseOption {
		public int id;
		public String text;
	}
}
