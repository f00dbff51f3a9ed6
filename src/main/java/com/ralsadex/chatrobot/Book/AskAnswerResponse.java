/*
 * Data holder for the reply to the answer upload, filled through setters or by writing the public
 * fields directly. score, answer, answer_audio, response and response_audio are public. correct,
 * question_id and is_first_answer are package-private and have setters only, so code outside this
 * package can set them but cannot read them.
 */
package com.ralsadex.chatrobot.Book;

/**
 * 回答问题接口（uploadanswer）的返回
 */
public class AskAnswerResponse {
    public int score;
    public String answer;
    public String answer_audio;
    public String response;
    public String response_audio;
    /**
     * An integer flag from the reply; like question_id and is_first_answer it has no getter here.
     */
    int correct;
    String question_id;
    int is_first_answer;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setResponse_audio(String response_audio) {
        this.response_audio = response_audio;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswer_audio() {
        return answer_audio;
    }

    public void setAnswer_audio(String answer_audio) {
        this.answer_audio = answer_audio;
    }

    public void setIs_first_answer(int is_first_answer) {
        this.is_first_answer = is_first_answer;
    }
}
