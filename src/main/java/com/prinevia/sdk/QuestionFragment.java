package com.prinevia.sdk;

/**
 * The user centre's FAQ page.
 */
public class QuestionFragment extends PrineviaServiceFragment {
	public QuestionFragment() {
		page = "question";
	}
}
