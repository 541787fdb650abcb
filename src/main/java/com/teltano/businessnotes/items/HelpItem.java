/*
 * Pairs a question with its answer and tracks whether the answer is expanded, which starts false.
 */
package com.teltano.businessnotes.items;

public class HelpItem {

    public String quest;
    public String answer;
    public boolean answer_is_expand;

    public HelpItem(String _quest, String _answer) {

        quest = _quest;
        answer = _answer;
        answer_is_expand = false;
    }
}
